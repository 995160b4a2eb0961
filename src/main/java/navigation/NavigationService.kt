package navigation

import android.content.Context
import android.content.Intent

/** Opens the app's screens for the screens that only know a user or a result. */
object NavigationService {

    /** The profile of [userId] (MyProfileActivity), with whatever else is known of the user. */
    @JvmStatic
    fun openProfile(
        context: Context, name: String?, age: String?, gender: String?, status: String?, imageUrl: String?,
        userId: String
    ) {
        context.startActivity(
            Intent().setClassName(context, "com.quaribex.video.livechat.lite.activities.MyProfileActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("id", userId)
                .putExtra("name", name)
                .putExtra("age", age)
                .putExtra("sex", gender)
                .putExtra("imgurl", imageUrl)
        )
    }
}
