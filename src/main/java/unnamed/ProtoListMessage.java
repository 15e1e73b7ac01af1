/*
 * Lite message with one repeated items field and a shared default instance that is passed to wpo.G
 * when the class loads. dynamicMethod answers numbered requests, and its schema request passes
 * v2p.class along with the default instance.
 */
package unnamed;

public final class ProtoListMessage extends wpo implements nro {
    private static final ProtoListMessage DEFAULT_INSTANCE;
    private byte memoizedIsInitialized = 2;
    /**
     * Each new instance starts from the list that wpo.A() returns.
     */
    private eqo items_ = wpo.A();

    static {
        ProtoListMessage protoListMessage = new ProtoListMessage();
        DEFAULT_INSTANCE = protoListMessage;
        wpo.G(ProtoListMessage.class, protoListMessage);
    }

    public static ProtoListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // The selector is one-based; any other selector stores the initialization flag.
    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Selector 2 maps to the absent case 1, so it stores the flag: a null arg0 gives 0,
        // anything else gives 1.
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] objects = {"", v2p.class};
                return wpo.D(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoListMessage();
            case 4:
                return new t2p(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
