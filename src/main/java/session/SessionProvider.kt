/*
 * Implemented by the Application; AuthSessionProvider casts to it to reach the session.
 */
package session

import auth.AuthSession

/** Hands out the process's one call-signalling session. */
interface SessionProvider {
    fun getSession(): AuthSession?
}
