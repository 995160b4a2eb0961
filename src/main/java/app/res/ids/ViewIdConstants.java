package app.res.ids;

public final class ViewIdConstants {
    /**
     * Resource id of the participant count button.
     */
    public static final int PARTICIPANT_COUNT_BUTTON = com.quaribex.video.livechat.lite.R.id.activity_cc_voc_btn_participant_count;
}
