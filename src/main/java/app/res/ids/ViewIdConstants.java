package app.res.ids;

public final class ViewIdConstants {
    /**
     * Resource id of the participant count button, under the generic name resId.
     */
    public static final int resId = com.quaribex.video.livechat.lite.R.id.activity_cc_voc_btn_participant_count;
}
