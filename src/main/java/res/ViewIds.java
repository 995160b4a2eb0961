/*
 * Copies R.id values into public constants, so the call, random-call, rating and call-offer code
 * can refer to views through this class. camelCase and snake_case names are separate resources:
 * llGift and ll_gift, for instance, are two different ids, and using the wrong one finds a
 * different view or none.
 */
package res;

import com.quaribex.video.livechat.lite.R;

/** The view ids of the call, random-call, rating and call-offer screens, under their names there. */
public final class ViewIds {
    /**
     * The private constructor keeps the class from being instantiated; it holds only constants.
     */
    private ViewIds() {
    }

    /**
     * Not the same id as ll_gift further down.
     */
    public static final int llGift = R.id.llGift;
    /**
     * Distinct from cl_video_controls below.
     */
    public static final int clVideoControls = R.id.clVideoControls;
    public static final int switchCamera = R.id.switchCamera;
    public static final int localAudioMute = R.id.localAudioMute;
    public static final int localVideoMute = R.id.localVideoMute;
    public static final int speakerphone = R.id.speakerphone;
    public static final int tvTimer = R.id.tvTimer;
    public static final int callEnd = R.id.callEnd;
    public static final int callLocalVideo = R.id.callLocalVideo;
    public static final int rippleBackground = R.id.rippleBackground;
    /**
     * outgoingLocalVideo, callLocalVideo and local_video_view_container are three separate ids.
     */
    public static final int outgoingLocalVideo = R.id.outgoingLocalVideo;
    public static final int remoteVideo = R.id.remoteVideo;
    public static final int outgoingCallView = R.id.outgoingCallView;
    public static final int incomingCallView = R.id.incomingCallView;
    public static final int rlCallView = R.id.rlCallView;
    public static final int ivMyImage = R.id.ivMyImage;
    public static final int ivPeerImage = R.id.ivPeerImage;
    public static final int ivCallerFullImg = R.id.ivCallerFullImg;
    public static final int ivCaller = R.id.ivCaller;
    public static final int tvCallerName = R.id.tvCallerName;
    public static final int ivCalleeFullImg = R.id.ivCalleeFullImg;
    public static final int ivCallee = R.id.ivCallee;
    public static final int tvCalleeName = R.id.tvCalleeName;
    public static final int ll_gift = R.id.ll_gift;
    public static final int ll_next = R.id.ll_next;
    public static final int ll_add_friend = R.id.ll_add_friend;
    public static final int local_video_view_container = R.id.local_video_view_container;
    public static final int remote_video_view_container = R.id.remote_video_view_container;
    public static final int cl_video_controls = R.id.cl_video_controls;
    public static final int rating_bar = R.id.rating_bar;
    public static final int tv_rating_title = R.id.tv_rating_title;
    public static final int tv_rating_message = R.id.tv_rating_message;
    public static final int et_feedback = R.id.et_feedback;
    public static final int backButton = R.id.backButton;
    public static final int callCard = R.id.callCard;
    public static final int redialText = R.id.redialText;
    public static final int nameText = R.id.nameText;
    public static final int msgImg = R.id.msgImg;
    public static final int messageText = R.id.messageText;
}
