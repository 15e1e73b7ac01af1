/*
 * Lite message with a boolean flag, two ints and a NestedOptions submessage. Its single default
 * instance is created and registered with LiteMessageBase when the class initializes. The base
 * class reaches schema info, new instances, builders and the default through invokeMethod, and the
 * schema entries it receives include OptionVerifier.INSTANCE.
 */
package unnamed;

public final class FlagSampleMessage extends LiteMessageBase implements LiteMessageAccessor {
    private static final FlagSampleMessage DEFAULT_INSTANCE;
    private boolean enabled_;
    private int intValueA_;
    private NestedOptions nestedMessage_;
    private int intValueB_;

    static {
        DEFAULT_INSTANCE = new FlagSampleMessage();
        // Must run after the assignment above, because it hands over that instance; lookups by
        // class then return this same object.
        LiteMessageBase.registerDefaultInstance(FlagSampleMessage.class, DEFAULT_INSTANCE);
    }

    public static FlagSampleMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Dispatches on the requested operation: init check, message info, new instance, builder, default instance.
    @Override
    public final Object invokeMethod(int methodToInvoke, Object p1, Object p2) {
        switch (methodToInvoke) {
            case 1:
                return (byte) 1;
            case 3:
                Object[] objects = {"", "", OptionVerifier.INSTANCE, "", ""};
                return LiteMessageBase.newMessageInfo(DEFAULT_INSTANCE, "",
                        objects);
            case 4:
                return new FlagSampleMessage();
            case 5:
                return new FlagSampleMessageBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }

    }

}
