/*
 * Contract for a controller that is started, fed frames through submitFrame and stopped. A Factory
 * builds one from a MediaInput, a Looper, an EventListener and Settings2. The listener receives
 * format requests, errors, positions, state changes and track changes.
 */
package unnamed;

import android.os.Looper;

public interface PlaybackController {
    public interface EventListener {
        SampleSink createRequest(TrackFormat format) throws ProcessingException;

        void onError(ProcessingException error);

        void onPosition(long position);

        void onState(int state);

        boolean onTrackChanged(TrackFormat format, int flags);
    }

    public interface Factory {
        PlaybackController create(MediaInput input, Looper looper, EventListener listener, Settings2 settings);
    }

    public class Settings2 {
        public final int retryCount;
        public final boolean enabled;

        /**
         * Stores maxLimit as retryCount and paused as enabled, both unchanged.
         */
        public Settings2(int maxLimit, boolean paused) {
            this.retryCount = maxLimit;
            this.enabled = paused;
        }
    }

    void stop();

    FrozenMap<Integer, String> getLastError();

    int submitFrame(ProgressInfo progress);

    void start();
}
