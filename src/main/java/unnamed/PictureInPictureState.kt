package unnamed

import android.content.res.Configuration

/**
 * Picture-in-picture mode state of an activity, with the new [Configuration] when one is given.
 *
 * @param isInPictureInPictureMode Whether the activity is in picture-in-picture mode.
 */
public class PictureInPictureState(public val isInPictureInPictureMode: Boolean) {
    /**
     * Stays null when built with the public constructor; only the internal constructor sets it.
     */
    private var configuration: Configuration? = null

    internal constructor(isInPictureInPictureMode: Boolean, newConfig: Configuration) : this(isInPictureInPictureMode) {
        this.configuration = newConfig
    }
}
