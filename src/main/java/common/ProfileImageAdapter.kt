/*
 * A RecyclerView adapter that inflates one ImageView per photo URL and hands each URL to
 * ImageLoader on bind.
 */
package common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.video.livechat.lite.R
import images.ImageLoader

/**
 * The profile's photo carousel. With [fullWidth] each photo fills the row's width, so a pager
 * snap shows one photo at a time.
 */
class ProfileImageAdapter(private val context: Context, images: List<String>?, private val fullWidth: Boolean) :
    RecyclerView.Adapter<ProfileImageAdapter.Holder>() {

    /**
     * A null list is treated as empty, so the carousel shows no items instead of failing in
     * getItemCount.
     */
    private val images: List<String> = images ?: emptyList()

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_profile_image, parent, false) as ImageView
        // Without fullWidth the width stays as the item layout defines it; the inflated view must
        // be an ImageView or the cast fails.
        if (fullWidth) view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        ImageLoader.loadImage(holder.image, images[position])
    }

    override fun getItemCount() = images.size
}
