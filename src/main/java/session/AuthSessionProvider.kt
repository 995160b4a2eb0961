/*
 * Static lookups that cast the Application to SessionProvider. A null Application, one that does
 * not implement it, or no session gives null all along each chain.
 */
package session

import android.app.Application
import app.call.CallEngine
import auth.AuthSession
import auth.InvitationState

/** Reaches the one call-signalling session that the Application owns, and its parts. */
object AuthSessionProvider {

    @JvmStatic
    fun getSession(app: Application?): AuthSession? = (app as? SessionProvider)?.getSession()

    @JvmStatic
    fun getRtcEngine(app: Application?): CallEngine? = getSession(app)?.callEngine

    @JvmStatic
    fun getInvitationState(app: Application?): InvitationState? = getSession(app)?.invitationState
}
