package unnamed;

public final class ProtoMessage2 extends LiteMessage implements MessageView {
    private static final ProtoMessage2 DEFAULT_INSTANCE = new ProtoMessage2();
    private int bitField;
    private ProtoBytes payload;
    private ProtoList items;
    private boolean flag;
    private byte memoizedIsInitialized = 2;
    private String text = "";

    static {
        LiteMessage.registerDefaultInstance(ProtoMessage2.class, DEFAULT_INSTANCE);
    }

    public static ProtoMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Dispatches on the method id minus one: 0 reads the memoized flag, 2 builds the message info,
    // 3 creates an instance, 4 creates a builder, 5 returns the default instance, any other stores the flag.
    @Override
    public final Object dispatch(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i != 5) {
                            this.memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new ProtoMessage2Builder(null);
                }
                return new ProtoMessage2();
            }
            Object[] fieldNames = {"", "", "", "", ""};
            return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", fieldNames);
        }
        return this.memoizedIsInitialized;
    }
}
