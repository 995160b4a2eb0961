/*
 * newInstance stores its four values in the fragment's arguments, which survive recreation.
 * onCreateDialog reads the name and the action back to choose the question and what the positive
 * button does. The negative button only dismisses the dialog.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.activities.MyProfileActivity

/**
 * Asks whether to follow or unfollow a user; "yes" has the profile screen that opened it do it
 * (MyProfileActivity.followUser / unfollowUser).
 */
class FollowDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing name is formatted as an empty string rather than the text "null".
        val name = args.getString(ARG_NAME) ?: ""
        // Only the exact text "follow" asks to follow; any other action, null included, asks to
        // unfollow.
        val follow = args.getString(ARG_ACTION) == "follow"
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(if (follow) R.string.follow_question else R.string.unfollow_question, name))
            .setPositiveButton(R.string.yes) { _, _ ->
                val profile = activity as? MyProfileActivity
                // A host other than MyProfileActivity gives a null profile, so "yes" then only
                // closes the dialog.
                if (follow) profile?.followUser() else profile?.unfollowUser()
            }
            .setNegativeButton(R.string.no, null)
            .create()
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_USER_ID = "user_id"
        private const val ARG_ACTION = "action"
        private const val ARG_SOURCE = "source"

        /** [action] is "follow" or "unfollow"; [source] names the screen that asks ("profile"). */
        @JvmStatic
        fun newInstance(name: String?, userId: String?, action: String?, source: String?) =
            FollowDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_NAME, name)
                    putString(ARG_USER_ID, userId)
                    putString(ARG_ACTION, action)
                    putString(ARG_SOURCE, source)
                }
            }
    }
}
