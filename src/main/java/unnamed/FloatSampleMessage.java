/*
 * Lite message with two floats, two ints and a string, whose shared default instance is created
 * and registered with LiteMessageBase at class initialization. Through invokeMethod the base class
 * gets schema info, new instances, a FloatSampleMessageBuilder or the default; codes without a
 * case, such as 2 or 7, yield null.
 */
package unnamed;

public final class FloatSampleMessage extends LiteMessageBase implements LiteMessageAccessor {
    private static final FloatSampleMessage DEFAULT_INSTANCE;
    private float floatValueA_;
    private float floatValueB_;
    private int intValueA_;
    private int intValueB_;
    /**
     * Initialized so the string is non-null on new and default messages, unlike the other object
     * fields.
     */
    private String stringValue_ = "";

    static {
        DEFAULT_INSTANCE = new FloatSampleMessage();
        LiteMessageBase.registerDefaultInstance(FloatSampleMessage.class,
                DEFAULT_INSTANCE);
    }

    public static FloatSampleMessage getDefaultInstance() {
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
                Object[] objects = {"", "", "", "", "", SampleKindVerifier.INSTANCE};
                return LiteMessageBase.newMessageInfo(
                        DEFAULT_INSTANCE, "",
                        objects);
            case 4:
                return new FloatSampleMessage();
            case 5:
                return new FloatSampleMessageBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }

    }

}
