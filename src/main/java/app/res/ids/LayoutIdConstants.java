package app.res.ids;

public final class LayoutIdConstants {
    /**
     * Resource id of the voice calls activity layout.
     */
    public static final int VOICE_CALLS_LAYOUT = com.quaribex.video.livechat.lite.R.layout.activity_cc_voice_calls_v11;
}
