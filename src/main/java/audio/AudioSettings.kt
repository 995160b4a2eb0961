/*
 * Maps the three modes a call screen uses to AudioManager's constants, which
 * AudioController.setMode applies.
 */
package audio

import android.media.AudioManager

/** The audio modes a call screen sets. */
class AudioSettings {
    enum class AudioMode(val value: Int) {
        NORMAL(AudioManager.MODE_NORMAL),
        RINGTONE(AudioManager.MODE_RINGTONE),
        IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION)
    }
}
