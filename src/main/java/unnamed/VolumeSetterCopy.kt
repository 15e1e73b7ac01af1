/*
 * Same adapter as VolumeSetter: each level goes to setVolume with the AudioManager, maximum volume
 * and volume holder given at construction.
 */
package unnamed

import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState

class VolumeSetterCopy(private val audioManager: AudioManager,
                   private val maxVolume:Int,
                   private val volumeHolder:MutableFloatState):(Float)->Unit {
    override fun invoke(level: Float) {
        setVolume(audioManager, maxVolume, volumeHolder, level)
    }
}
