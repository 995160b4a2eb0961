package app.res.ids;

public final class StringIdConstants {
    /**
     * Resource id of the tap-to-add-more string, under the generic name resId.
     */
    public static final int resId = com.quaribex.video.livechat.lite.R.string.cc_people_tap_to_add_more;
}
