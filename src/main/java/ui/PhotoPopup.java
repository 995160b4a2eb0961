/*
 * Builds a fullscreen Dialog from a layout the caller passes in. It fills popup_photo either by
 * decoding a URL and loading it or by reusing another view's drawable. It then wires both close
 * taps and shows the dialog.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaribex.video.livechat.lite.R;

import images.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A full-screen popup of a photo, shown as soon as it is made: the image at imageUrl (percent-encoded),
 * or else what the source ImageView shows. The layout holds popup_photo and popup_close; a tap on
 * either closes it.
 */
public class PhotoPopup {
    public final Dialog dialog;

    public PhotoPopup(Activity activity, int layoutRes, ImageView source, String imageUrl, Object extra) {
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layoutRes);
        ImageView photo = dialog.findViewById(R.id.popup_photo);
        if (!TextUtils.isEmpty(imageUrl)) {
            // The address is percent-encoded, as the server sends it.
            try {
                // Decoding turns escapes back into characters before ImageLoader sees the address,
                // e.g. %20 becomes a space, and so does +.
                ImageLoader.loadImage(photo, URLDecoder.decode(imageUrl, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java runtime must support UTF-8, so this branch only rethrows the checked
                // exception as an unchecked one.
                throw new IllegalStateException(e);
            }
        } else if (source != null) {
            // The same Drawable object as the source view is shown. With neither a URL nor a
            // source, the layout's own image stays.
            photo.setImageDrawable(source.getDrawable());
        }
        photo.setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.popup_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
