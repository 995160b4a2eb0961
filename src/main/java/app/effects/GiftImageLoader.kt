/*
 * Adds a centred square ImageView over the Activity's content, loads the gift picture into it and
 * removes it after SHOW_MS milliseconds; each call adds its own view.
 */
package app.effects

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import images.ImageLoader

/** The sent gift's picture shown big over the call screen for a few seconds. */
object GiftImageLoader {

    const val SHOW_MS = 3000L

    fun load(activity: Activity, receiverId: String, imageUrl: String?) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // 160 dp in pixels: with density 3.0 the picture is 480 px square.
        val size = (160 * activity.resources.displayMetrics.density).toInt()
        val image = ImageView(activity)
        image.tag = "gift:$receiverId"
        root.addView(image, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        ImageLoader.loadImage(image, imageUrl)
        root.postDelayed({ root.removeView(image) }, SHOW_MS)
    }
}
