/*
 * The titles and messages stay empty until loadResources runs. Until then getRatingTexts returns
 * null, and the other checks compare only against the constants.
 */
package viewmodel

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import com.quaribex.video.livechat.lite.R
import kotlin.math.ceil

/** The rating screen's rules: 1 to 5 stars, a title and message for each, feedback below 4. */
class RatingViewModel : ViewModel() {

    private var titles: Array<String> = emptyArray()
    private var messages: Array<String> = emptyArray()

    fun loadResources(resources: Resources) {
        titles = resources.getStringArray(R.array.rating_titles)
        messages = resources.getStringArray(R.array.rating_messages)
    }

    /** No star at all goes back to the lowest rating. */
    fun shouldResetRating(rating: Float): Boolean = rating < MIN_RATING

    fun getDefaultRating(): Float = MIN_RATING

    /**
     * Both ends count, so 1 and 5 are valid and 0.5 is not.
     */
    fun isValidRating(rating: Float): Boolean = rating in MIN_RATING..MAX_RATING

    fun getRatingTexts(rating: Float): Pair<CharSequence, CharSequence>? {
        // Rounds up to a star, e.g. 3.5 gives index 3, the fourth entry, and 0 gives -1.
        val index = ceil(rating).toInt() - 1
        // Returns null for an index outside either array, including before loadResources.
        if (index !in titles.indices || index !in messages.indices) return null
        return Pair(titles[index], messages[index])
    }

    /** Low ratings ask what went wrong instead of sending the user to the store. */
    fun needsFeedback(rating: Float): Boolean = rating < FEEDBACK_BELOW

    companion object {
        const val MIN_RATING = 1f
        const val MAX_RATING = 5f
        const val FEEDBACK_BELOW = 4f
    }
}
