/*
 * The factory opens the private "consent" preferences file through the application context, so any
 * Context may be passed in; callers read and write through preferences.
 */
package consent

import android.content.Context
import android.content.SharedPreferences

/**
 * Where the user's consent answers are kept: the app's own "consent" preferences file.
 */
class ConsentStore private constructor(val preferences: SharedPreferences) {

    object ConsentStoreFactory {
        @JvmStatic
        fun create(context: Context): ConsentStore {
            return ConsentStore(context.applicationContext.getSharedPreferences("consent", Context.MODE_PRIVATE))
        }
    }
}
