/*
 * A stateless Kotlin object whose functions are @JvmStatic, so Java calls them as
 * ImageLoader.loadImage(...) without going through INSTANCE.
 */
package images

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.quaribex.video.livechat.lite.R

/**
 * The app's image and view helpers: loads pictures from URLs into image views (Glide), shows and
 * hides views, and lays out the local video preview.
 */
object ImageLoader {

    /** Loads [url] into [view]; a null or empty URL shows the placeholder avatar. */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?) {
        // Null and empty URLs never reach Glide; the placeholder is set directly.
        if (url.isNullOrEmpty()) {
            view.setImageResource(R.drawable.guy_avatars)
            return
        }
        // Glide.with(view) ties the request to the view's lifecycle; the same avatar shows while
        // loading and when loading fails.
        Glide.with(view).load(url).placeholder(R.drawable.guy_avatars).error(R.drawable.guy_avatars).into(view)
    }

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun show(view: View) = setVisible(view, true)

    @JvmStatic
    fun hide(view: View) = setVisible(view, false)

    /** Marks [view] as busy: dimmed and disabled, until [hideProgress]. */
    @JvmStatic
    fun showProgress(view: View) {
        view.alpha = 0.5f
        view.isEnabled = false
    }

    @JvmStatic
    fun hideProgress(view: View) {
        view.alpha = 1f
        view.isEnabled = true
    }

    @JvmStatic
    fun isEmpty(text: String?): Boolean = TextUtils.isEmpty(text)

    /** True for a missing id: null, empty, or the text "null". */
    @JvmStatic
    fun isEmptyId(id: String?): Boolean = TextUtils.isEmpty(id) || id == "null"

    /** The local preview fills the screen (while searching for a partner). */
    @JvmStatic
    fun applyPreviewLayout(container: FrameLayout) {
        val params = container.layoutParams
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        // Reassigning layoutParams requests a new layout; changing the fields alone would not
        // resize the view.
        container.layoutParams = params
    }

    /** The local preview becomes a small picture in the corner (once in a call). */
    @JvmStatic
    fun applyCallLayout(container: FrameLayout) {
        val density = container.resources.displayMetrics.density
        val params = container.layoutParams
        // The sizes are in dp: at density 2.0 the preview becomes 240 by 320 pixels, and the cast
        // drops any fraction.
        params.width = (120 * density).toInt()
        params.height = (160 * density).toInt()
        container.layoutParams = params
    }
}
