/*
 * Reads the active network from ConnectivityManager; a missing service or no active network counts
 * as offline.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device is online. */
class NetworkChecker(private val context: Context) {

    fun isConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
