/*
 * Message holding two doubles and an int, whose single default instance is built and registered
 * with GeneratedMessageBase during class initialization. invokeMethod lets the base class get
 * schema info, fresh instances, a FlagsMessageBuilder or the default, and returns null for any
 * code without a case, such as 2 or 7.
 */
package unnamed;

public final class FlagsMessage extends GeneratedMessageBase implements MessageAccessor {
    private static final FlagsMessage DEFAULT_INSTANCE;
    /**
     * Unset fields keep Java defaults: 0.0 for both doubles and 0 for the int.
     */
    private double doubleValueA_;
    private int intValue_;
    private double doubleValueB_;

    static {
        DEFAULT_INSTANCE = new FlagsMessage();
        GeneratedMessageBase.registerDefaultInstance(FlagsMessage.class,
                DEFAULT_INSTANCE);
    }

    public static FlagsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Dispatches on the requested operation: init check, message info, new instance, builder, default instance.
    @Override
    public final Object invokeMethod(int methodToInvoke,
                                Object p1, Object p2) {
        switch (methodToInvoke) {
            case 1:
                return (byte) 1;
            case 3:
                Object[] objects = {"", "", ""};
                return GeneratedMessageBase.newMessageInfo(
                        DEFAULT_INSTANCE, "",
                        objects);
            case 4:
                return new FlagsMessage();
            case 5:
                return new FlagsMessageBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
