/*
 * Writes a bitmap to a shareable cache file on the IO dispatcher, so main-thread coroutines can
 * call it; the result is a content Uri, or null when writing fails.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageSaver {

    /**
     * Writes the bitmap as a PNG under the app's cache and returns a content Uri for it that other
     * apps may read (through the app's FileProvider), or null when it cannot be written.
     */
    suspend fun save(context: Context, bitmap: Bitmap): Uri? = withContext(Dispatchers.IO) {
        try {
            val dir = File(context.cacheDir, "shared_images")
            dir.mkdirs()
            // The timestamp gives each save its own file; nothing here deletes older ones.
            val file = File(dir, "share_" + System.currentTimeMillis() + ".png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority must match the FileProvider the app declares, and that provider's
            // paths must cover cacheDir/shared_images.
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } catch (e: IOException) {
            null
        }
    }
}
