/*
 * Sends text, images and links to other apps through Android share intents and the Facebook share
 * dialog. The WhatsApp image path decodes a drawable resource off the main thread and saves it
 * through ImageSaver to get a Uri. It then hands that Uri to shareOnWhatsApp, which targets the
 * WhatsApp package and falls back to a plain-text system chooser if starting it throws. Analytics
 * events are logged before and after the WhatsApp shares.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.quaribex.video.livechat.lite.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

object ShareUtil {

    fun shareDrawableOnWhatsApp(context: Context, imageRes: Int, shareText: String) {
        // Runs on the main dispatcher in a new scope that no lifecycle cancels, so the work
        // continues after the caller's screen goes away; only decoding moves to
        // Dispatchers.Default.
        CoroutineScope(Dispatchers.Main).launch {
            AnalyticsLogger.logEvent(
                context,
                context.getString(R.string.creating_share_link),
                "WhatsApp Share"
            )

            val bitmap = async(Dispatchers.Default) {
                BitmapFactory.decodeResource(context.resources, imageRes)
            }.await()

            // If the save yields null, shareOnWhatsApp sends a text-only WhatsApp share instead of
            // an image.
            val shareUri = ImageSaver.save(context, bitmap)
            shareOnWhatsApp(context, shareText, shareUri)

            // Recycled only after the intent has been started; the intent carries the saved copy's
            // Uri, not this bitmap.
            bitmap.recycle()

            AnalyticsLogger.logEvent("WhatsApp Share")
        }
    }

    fun shareTextViaChooser(context: Context, shareText: String?) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        val chooserIntent = Intent.createChooser(sendIntent, "Share via")
        // NEW_TASK lets startActivity work from a non-Activity context; any failure to start is
        // swallowed, so the user sees nothing happen.
        chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            context.startActivity(chooserIntent)
        } catch (e: Exception) {
            // ignored
        }
    }

    fun shareLinkViaDialog(activity: Activity, shareUrl: String?) {
        // A null URL does nothing, and no dialog is shown.
        if (shareUrl != null) {
            val builder = ShareLinkContent.Builder().apply {
                setContentUrl(Uri.parse(shareUrl))
                setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag("#QuariBex Lite")
                        .build()
                )
            }

            val content = builder.build()
            val shareDialog = ShareDialog(activity)
            // AUTOMATIC mode lets the Facebook SDK choose between the native app and the web
            // dialog.
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC)
        }
    }

    fun shareOnWhatsApp(context: Context, shareText: String, shareUri: Uri?) {
        AnalyticsLogger.logEvent("WhatsApp Share")
        try {
            // With a Uri the intent carries both text and stream under a wildcard type; without
            // one it carries plain text only.
            if (shareUri != null) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "*/*"
                    setPackage("com.whatsapp")
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    putExtra(Intent.EXTRA_STREAM, shareUri)
                }
                context.startActivity(intent)
            } else {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    setPackage("com.whatsapp")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }

                context.startActivity(shareIntent)
            }
        } catch (e: Exception) {
            // Fall back to the system chooser with all apps
            val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            // Reached on any exception from the WhatsApp attempt, such as no matching activity
            // when WhatsApp is missing; this fallback drops the image Uri, and its own start is
            // not wrapped in a try.
            val chooserIntent = Intent.createChooser(fallbackIntent, "Share via")
            chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(chooserIntent)
        }
    }
}
