/*
 * Saves the device audio mode in start(), lets a call screen switch modes and play a ringtone, and
 * restores the saved mode when disabled; call start() before changing modes so the restore has the
 * right value.
 */
package audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

/**
 * A call screen's sound: the audio mode and the ringtone. setEnabled(false) silences it: the
 * ringtone stops and the audio mode goes back to what it was before start().
 */
class AudioController(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * MODE_NORMAL is what setEnabled(false) restores if start() was never called.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    private var player: MediaPlayer? = null

    fun start() {
        savedMode = audioManager.mode
    }

    fun setMode(mode: AudioSettings.AudioMode) {
        audioManager.mode = mode.value
    }

    fun playRingtone(uri: Uri, loop: Boolean) {
        // Any earlier ringtone is stopped and released first, so at most one player exists.
        stopRingtone()
        player = MediaPlayer().apply {
            setDataSource(context, uri)
            isLooping = loop
            prepare()
            start()
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Only false acts; true leaves the mode and the ringtone as they are.
        if (!enabled) {
            stopRingtone()
            audioManager.mode = savedMode
        }
    }

    private fun stopRingtone() {
        player?.let {
            // stop() runs only while playing; release() and the null reset always happen, so a
            // repeated call does nothing.
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
    }
}
