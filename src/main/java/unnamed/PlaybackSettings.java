/*
 * Lite generated message with a bit field, flags and a playbackRate. One default instance is
 * created and registered with GeneratedMessageBase at class load, and dynamicMethod answers
 * runtime requests by an operation code.
 */
package unnamed;

public final class PlaybackSettings extends GeneratedMessageBase implements LiteMessageOrBuilder {
    private static final PlaybackSettings DEFAULT_INSTANCE;
    private int bitField0;
    private int flags;
    private float playbackRate;

    static {
        PlaybackSettings defaultInstance = new PlaybackSettings();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageBase.registerDefaultInstance(PlaybackSettings.class, defaultInstance);
    }

    public PlaybackSettings() {
        // playbackRate starts at 1.0 instead of Java's 0, so new and default instances both hold
        // 1.0.
        this.playbackRate = 1.0f;
    }

    public static PlaybackSettings getDefaultInstance() {
        return PlaybackSettings.DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int what, Object obj, Object obj1) {
        // The code is shifted down by one: 1 returns byte 1, 3 the message info, 4 a new instance,
        // 5 a builder and 6 the default instance. 2 and any other code return null.
        switch(what - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                return GeneratedMessageBase.newMessageInfo(PlaybackSettings.DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            }
            case 3: {
                return new PlaybackSettings();
            }
            case 4: {
                return new PlaybackSettingsBuilder(null);
            }
            default: {
                return null;
            }
            case 5: {
                return PlaybackSettings.DEFAULT_INSTANCE;
            }
        }
    }
}
