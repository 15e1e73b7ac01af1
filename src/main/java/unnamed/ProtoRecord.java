/*
 * A message type holding flags, counters, a label and a byte payload, with one shared default
 * instance built when the class loads; dynamicMethod maps a numeric code to a constant, message
 * info, a fresh instance, a builder or that default.
 */
package unnamed;

public final class ProtoRecord
        extends GeneratedMessageBase
        implements MessageView {
    private boolean active;
    private int count;
    private boolean flagged;
    private boolean ready = true;
    private boolean visible = true;
    private boolean enabled;

    private int mode;
    private int limit;
    /**
     * Starts at -1, unlike the other int fields, which start at zero.
     */
    private int index = -1;
    private int offset;

    private String label = "";
    private ImmutableBytes payload = ImmutableBytes.EMPTY;

    private static final ProtoRecord DEFAULT_INSTANCE;

    static {
        // Runs once at class initialisation, so getDefaultInstance and case 5 always return this
        // same object.
        ProtoRecord instance;
        instance = new ProtoRecord();
        DEFAULT_INSTANCE = instance;
        registerDefaultInstance(ProtoRecord.class, instance);
    }

    public static ProtoRecord getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(
            int method, Object a, Object b) {
        // Codes are shifted down by one, so code 1 hits case 0 and returns byte 1, while code 2
        // and any code below 1 or above 6 fall to default and yield null.
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                Object[] values = {
                        "",
                        "",
                        "",
                        "",
                        ProtoTypes.VERIFIER,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        ProtoFieldNames.VERIFIER,
                        "",
                        ProtoFieldNames.VERIFIER,
                        ""
                };
                return newMessageInfo(DEFAULT_INSTANCE,
                        "",
                        values);
            }

            case 3:
                return new ProtoRecord();

            case 4:
                return new ProtoBuilder2(null);

            case 5:
                return DEFAULT_INSTANCE;

            default:
                return null;
        }
    }
}
