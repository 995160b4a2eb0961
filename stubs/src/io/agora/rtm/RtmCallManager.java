package io.agora.rtm;

/**
 * Stand-in for Agora RTM's call manager: call invitations between clients logged in within this
 * process. Each step reaches both sides' listeners at once, on the calling thread.
 */
public class RtmCallManager {
    public static final int INVITATION_ERR_PEER_OFFLINE = 2;
    public static final int INVITATION_ERR_NOT_LOGGEDIN = 3;

    private final RtmClient client;
    RtmCallEventListener listener;

    RtmCallManager(RtmClient client) {
        this.client = client;
    }

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }

    public LocalInvitation createLocalInvitation(String calleeId) {
        return new LocalInvitation(calleeId);
    }

    public void sendLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        if (client.userId == null) {
            fail(invitation, INVITATION_ERR_NOT_LOGGEDIN, callback);
            return;
        }
        RtmClient callee = RtmClient.ONLINE.get(invitation.getCalleeId());
        RtmCallManager peer = callee == null ? null : callee.callManager;
        if (peer == null || peer.listener == null) {
            fail(invitation, INVITATION_ERR_PEER_OFFLINE, callback);
            return;
        }
        // The stub never sets STATE_SENT_TO_REMOTE: an invitation goes straight from idle to
        // received by the callee.
        invitation.state = LocalInvitation.STATE_RECEIVED_BY_REMOTE;
        invitation.remote = new RemoteInvitation(client.userId, invitation, this);
        if (callback != null) callback.onSuccess(null);
        if (listener != null) listener.onLocalInvitationReceivedByPeer(invitation);
        peer.listener.onRemoteInvitationReceived(invitation.remote);
    }

    private void fail(LocalInvitation invitation, int code, ResultCallback<Void> callback) {
        invitation.state = LocalInvitation.STATE_FAILURE;
        if (callback != null) callback.onFailure(new ErrorInfo(code, "invitation failed"));
        if (listener != null) listener.onLocalInvitationFailure(invitation, code);
    }

    public void acceptRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        if (invitation.state != RemoteInvitation.STATE_INVITATION_RECEIVED) {
            if (callback != null) callback.onFailure(new ErrorInfo(1, "invitation already answered"));
            return;
        }
        invitation.state = RemoteInvitation.STATE_ACCEPTED;
        invitation.local.state = LocalInvitation.STATE_ACCEPTED_BY_REMOTE;
        invitation.local.setResponse(invitation.getResponse());
        if (callback != null) callback.onSuccess(null);
        if (listener != null) listener.onRemoteInvitationAccepted(invitation);
        if (invitation.callerManager.listener != null) {
            invitation.callerManager.listener.onLocalInvitationAccepted(invitation.local, invitation.getResponse());
        }
    }

    public void refuseRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        if (invitation.state != RemoteInvitation.STATE_INVITATION_RECEIVED) {
            if (callback != null) callback.onFailure(new ErrorInfo(1, "invitation already answered"));
            return;
        }
        invitation.state = RemoteInvitation.STATE_REFUSED;
        invitation.local.state = LocalInvitation.STATE_REFUSED_BY_REMOTE;
        invitation.local.setResponse(invitation.getResponse());
        if (callback != null) callback.onSuccess(null);
        if (listener != null) listener.onRemoteInvitationRefused(invitation);
        if (invitation.callerManager.listener != null) {
            invitation.callerManager.listener.onLocalInvitationRefused(invitation.local, invitation.getResponse());
        }
    }

    public void cancelLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        invitation.state = LocalInvitation.STATE_CANCELED;
        RemoteInvitation remote = invitation.remote;
        if (callback != null) callback.onSuccess(null);
        if (remote != null && remote.state == RemoteInvitation.STATE_INVITATION_RECEIVED) {
            remote.state = RemoteInvitation.STATE_CANCELED;
            RtmClient callee = RtmClient.ONLINE.get(invitation.getCalleeId());
            if (callee != null && callee.callManager != null && callee.callManager.listener != null) {
                callee.callManager.listener.onRemoteInvitationCanceled(remote);
            }
        }
        if (listener != null) listener.onLocalInvitationCanceled(invitation);
    }
}
