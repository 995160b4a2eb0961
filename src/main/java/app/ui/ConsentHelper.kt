/*
 * Returns a ConsentStore built by its factory for the given context.
 */
package app.ui

import android.content.Context
import consent.ConsentStore

object ConsentHelper {
    fun getConsentStore(context: Context): ConsentStore {
        return ConsentStore.ConsentStoreFactory.create(context)
    }
}
