package app.res.ids;

public final class StringIdConstants {
    /**
     * Resource id of the tap-to-add-more string.
     */
    public static final int TAP_TO_ADD_MORE = com.quaribex.video.livechat.lite.R.string.cc_people_tap_to_add_more;
}
