package io.agora.rtm;

/** Stand-in for Agora RTM's outgoing call invitation. */
public class LocalInvitation {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SENT_TO_REMOTE = 1;
    public static final int STATE_RECEIVED_BY_REMOTE = 2;
    public static final int STATE_ACCEPTED_BY_REMOTE = 3;
    public static final int STATE_REFUSED_BY_REMOTE = 4;
    public static final int STATE_CANCELED = 5;
    public static final int STATE_FAILURE = 6;

    private final String calleeId;
    private String content;
    private String channelId;
    private String response;
    int state = STATE_IDLE;
    /** The callee's side of this invitation, once it has been received. */
    RemoteInvitation remote;

    LocalInvitation(String calleeId) {
        this.calleeId = calleeId;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getResponse() {
        return response;
    }

    void setResponse(String response) {
        this.response = response;
    }

    public int getState() {
        return state;
    }
}
