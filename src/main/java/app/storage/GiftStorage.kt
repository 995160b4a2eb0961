/*
 * Serialises the whole gift list with Gson and writes it to the "gifts" preferences under one key,
 * replacing any earlier list; apply writes to disk in the background.
 */
package app.storage

import android.content.Context
import com.google.gson.Gson
import com.quaribex.gifts.models.Gift

/** Keeps the last gift list the server gave, as JSON in the app's preferences. */
object GiftStorage {

    fun save(context: Context, gifts: List<Gift>) {
        context.getSharedPreferences("gifts", Context.MODE_PRIVATE).edit()
            .putString("gift_list", Gson().toJson(gifts))
            .apply()
    }
}
