/*
 * Lite message with a bit field, an int field, a map-typed field and a nested message field, plus
 * a shared default instance passed to wpo.G when the class loads. dynamicMethod keeps no memoized
 * flag: it always reports initialized and turns the set request into a no-op.
 */
package unnamed;

public final class ProtoMessageLite extends wpo implements nro {
    private static final ProtoMessageLite DEFAULT_INSTANCE;
    private int bitField0_;
    private int nestedValue_;
    private ayt nestedMap_;
    /**
     * Starts null; the other fields start at Java defaults.
     */
    private y0t nestedMessage_ = null;

    static {
        ProtoMessageLite protoMessageLite = new ProtoMessageLite();
        DEFAULT_INSTANCE = protoMessageLite;
        wpo.G(ProtoMessageLite.class, protoMessageLite);
    }

    public static ProtoMessageLite getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // The selector is one-based; unknown selectors return null.
    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        switch (method - 1) {
            case 0:
                // Always 1, because no memoized flag is tracked.
                return (byte) 1;
            case 1:
                // Selector 2, the set-flag request, is accepted and ignored.
                return null;
            case 2:
                Object[] objects = {"", "", "", ""};
                ProtoMessageLite protoMessageLite = DEFAULT_INSTANCE;
                return wpo.D(protoMessageLite, "", objects);
            case 3:
                return new ProtoMessageLite();
            case 4:
                return new k0t(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
