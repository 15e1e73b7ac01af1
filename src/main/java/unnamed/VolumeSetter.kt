/*
 * Wraps setVolume as a (Float) -> Unit callback bound to one AudioManager, its maximum volume and
 * the holder storing the level.
 */
package unnamed

import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState

class VolumeSetter(private val audioManager: AudioManager,
                   private val maxVolume:Int,
                   private val volumeHolder:MutableFloatState):(Float)->Unit {
    override fun invoke(level: Float) {
        setVolume(audioManager, maxVolume, volumeHolder, level)
    }
}
