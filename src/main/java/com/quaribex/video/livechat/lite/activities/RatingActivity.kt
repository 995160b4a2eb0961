/*
 * Shows a rating bar whose changes the view model checks. Some values snap the bar back to the
 * default, while valid ones update the title and message texts and decide whether the feedback
 * field shows. Confirm passes the current rating's feedback need to CallNavigator.rateApp and
 * stores KEY_RATING_SHOWN as true, and Cancel only closes the screen.
 */
package com.quaribex.video.livechat.lite.activities

import android.os.Bundle
import android.view.View
import android.widget.RatingBar
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import app.ui.CallNavigator
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import res.ViewIds
import viewmodel.RatingViewModel
import images.ImageLoader

class RatingActivity : BaseActivity()
{
    /**
     * Starts at 5, so confirming without touching the bar uses 5.
     */
    private var rating: Float = 5f

    private val ratingViewModel: RatingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        ratingViewModel.loadResources(resources)
        setupRatingBar()
    }

    private fun setupRatingBar() {
        findViewById<AppCompatRatingBar>(ViewIds.rating_bar).setOnRatingBarChangeListener(::onRatingChanged)
    }

    private fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
       if (ratingViewModel.shouldResetRating(rating)) {
           // Setting the bar's rating fires this listener again, now with the default value.
           findViewById<AppCompatRatingBar>(ViewIds.rating_bar).rating = ratingViewModel.getDefaultRating()
       } else if (ratingViewModel.isValidRating(rating)) {
           this.rating = rating

           val ratingData = ratingViewModel.getRatingTexts(this.rating)

           if (ratingData != null) {
               findViewById<AppCompatTextView>(ViewIds.tv_rating_title).text = ratingData.first
               findViewById<AppCompatTextView>(ViewIds.tv_rating_message).text = ratingData.second
           }

           // Shown only when the view model says the stored rating needs feedback, and hidden
           // otherwise.
           ImageLoader.setVisible(findViewById(ViewIds.et_feedback), ratingViewModel.needsFeedback(this.rating))
       }
    }

    /**
     * Closes the screen without setting KEY_RATING_SHOWN.
     */
    fun onClickCancel(view: View)
    {
        finish()
    }

    fun onClickConfirm(view: View)
    {
        // The rating and its feedback are posted whatever the rating; the store rating flow opens
        // only for ratings that do not need feedback.
        CallNavigator.rateApp(this, !ratingViewModel.needsFeedback(this.rating))

        CHPreferenceManager.getInstance().putBoolean("KEY_RATING_SHOWN", true)
        finish()
    }
}
