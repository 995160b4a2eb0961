/*
 * Lets shared modules ask the app to show its alert in a given context.
 */
package bridge

import android.content.Context

interface DialogBridge {
    fun showAlert(context: Context)
}
