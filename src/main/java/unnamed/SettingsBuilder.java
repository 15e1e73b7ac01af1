/*
 * Builder that passes SettingsMessage's default instance to ForwardingOperation as its start.
 */
package unnamed;

public final class SettingsBuilder extends ForwardingOperation implements LiteMessageAccessor {
    public SettingsBuilder(BuilderAccess access) {
        super(SettingsMessage.getDefaultInstance());
    }

}
