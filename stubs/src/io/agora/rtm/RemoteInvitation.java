package io.agora.rtm;

/** Stand-in for Agora RTM's incoming call invitation. */
public class RemoteInvitation {
    public static final int STATE_INVITATION_RECEIVED = 0;
    /**
     * Value 1, the SDK's accept-sent-to-local state, has no constant in this stub.
     */
    public static final int STATE_ACCEPTED = 2;
    public static final int STATE_REFUSED = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_FAILURE = 5;

    private final String callerId;
    private final String content;
    private final String channelId;
    private String response;
    int state = STATE_INVITATION_RECEIVED;
    final LocalInvitation local;
    final RtmCallManager callerManager;

    RemoteInvitation(String callerId, LocalInvitation local, RtmCallManager callerManager) {
        this.callerId = callerId;
        this.content = local.getContent();
        this.channelId = local.getChannelId();
        this.local = local;
        this.callerManager = callerManager;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getContent() {
        return content;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getState() {
        return state;
    }
}
