/*
 * Platform, server base URL, version and an enabled switch, which the app supplies to shared
 * modules.
 */
package bridge

/** What the app tells its shared modules about itself. */
interface AppBridge {
    fun getPlatform(): String
    fun getBaseUrl(): String
    fun getAppVersion(): String
    fun isEnabled(): Boolean
}
