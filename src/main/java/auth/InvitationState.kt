/*
 * A shared slot where AuthSession leaves an incoming invitation for the call screen to read.
 */
package auth

import io.agora.rtm.RemoteInvitation

/** The incoming call invitation that the call screen is ringing for. */
class InvitationState {
    var invitation: RemoteInvitation? = null
}
