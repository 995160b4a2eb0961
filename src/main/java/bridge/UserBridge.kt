/*
 * The token and user id that shared modules read, plus a way to cache a new token.
 */
package bridge

/** The signed-in user, as the shared modules see them. */
interface UserBridge {
    fun getAuthToken(): String
    fun getUserId(): String
    fun setCachedToken(token: String?, rate: Long?)
}
