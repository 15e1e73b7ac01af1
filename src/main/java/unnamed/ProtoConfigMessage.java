/*
 * Protocol-buffer-lite style message with one optional config field and a shared default instance
 * that is passed to z0u.l when the class loads. parseFrom decodes bytes against that default,
 * getConfig never returns null, and dynamicMethod answers numbered requests from the base class.
 */
package unnamed;

public final class ProtoConfigMessage extends z0u implements e5u {
    private static final ProtoConfigMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private ddu config_;
    /**
     * Starts at 2, a value that dynamicMethod never stores; only the default branch sets it, to 0
     * or 1.
     */
    private byte memoizedIsInitialized = 2;

    static {
        ProtoConfigMessage protoConfigMessage = new ProtoConfigMessage();
        DEFAULT_INSTANCE = protoConfigMessage;
        z0u.l(ProtoConfigMessage.class, protoConfigMessage);
    }

    public static ProtoConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ProtoConfigMessage parseFrom(byte[] data, xyt registry) throws s2u {
        return (ProtoConfigMessage) z0u.z(DEFAULT_INSTANCE, data, registry);
    }

    public final ddu getConfig() {
        ddu config = this.config_;
        // An unset field yields ddu.B() instead of null.
        return config == null ? ddu.B() : config;
    }

    // The selector is one-based; any other selector stores the initialization flag.
    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Example: selector 1 becomes case 0 and returns the flag; selector 2 becomes case 1,
        // which has no case, so it falls to default and stores 1 for a non-null arg0.
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] objects = {"", ""};
                return z0u.i(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoConfigMessage();
            case 4:
                return new pxt(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
