package app.res.ids;

public final class LayoutIdConstants {
    /**
     * Resource id of the voice calls activity layout, under the generic name resId.
     */
    public static final int resId = com.quaribex.video.livechat.lite.R.layout.activity_cc_voice_calls_v11;
}
