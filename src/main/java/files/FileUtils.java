/*
 * getPath delegates to getPathFromUri, which returns a file Uri's path unchanged and copies any
 * other Uri's content into the cache directory under the provider's display name.
 */
package files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Files behind content Uris. */
public class FileUtils {
    /**
     * A file path for a Uri: a file Uri's own path, else a copy of the content in the cache
     * directory; null when it cannot be read.
     */
    public static String getPathFromUri(Uri uri, Context context) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        // The fallback name, "upload_" plus the current milliseconds, is kept when the provider
        // offers no display name or the query fails.
        String name = "upload_" + System.currentTimeMillis() + ".jpg";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col >= 0 && cursor.getString(col) != null) name = cursor.getString(col);
            }
        } catch (Exception ignored) {
        }
        // The display name is used as given, so a second Uri with the same name overwrites the
        // earlier copy.
        File out = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        } catch (Exception e) {
            return null;
        }
        return out.getAbsolutePath();
    }

    public static String getPath(Uri uri, Context context) {
        return getPathFromUri(uri, context);
    }
}
