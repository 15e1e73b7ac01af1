/*
 * Message class whose behaviour is supplied through dynamicMethod, which the base class calls with
 * a numeric operation code. One default instance is created when the class loads and is registered
 * with the base class. The dispatcher hands out that instance, or builds new instances and
 * builders on request.
 */
package unnamed;

public final class ProtoMessage extends GeneratedMessageBase implements MessageLiteOrBuilder {
    private static final ProtoMessage DEFAULT_INSTANCE = new ProtoMessage();
    private int bitField0_;
    private Object value_;
    private int id_;
    private long longValue_;
    private int intValue_;
    private int valueCase_ = 0;
    private String name_ = "";
    private RepeatedFieldList values_ = GeneratedMessageBase.emptyRepeatedFieldList();
    private String text_ = "";

    static {
        // Static initializers run in textual order, so this runs after DEFAULT_INSTANCE is
        // assigned and registers a non-null instance.
        GeneratedMessageBase.registerDefaultInstance(ProtoMessage.class, DEFAULT_INSTANCE);
    }

    public static ProtoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Lite runtime dispatch; the operation code is one-based.
    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Code 1 returns 1, code 3 the message info, code 4 a fresh message, code 5 a builder and
        // code 6 the default instance. Code 2 and codes above 6 fall through to null.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                Object[] objects = new Object[]{
                        "",
                        "",
                        "",
                        "",
                        MapFeatureHelper.INSTANCE,
                        "",
                        "",
                        StringFeatureHelper.class,
                        "",
                        ListFieldType.class,
                        MapFieldType.class,
                        EnumFieldType.class,
                        RepeatedFieldType.class,
                        OneofFieldType.class,
                        "",
                        "",
                        DefaultValues.INSTANCE
                };
                return GeneratedMessageBase.newMessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 3: {
                return new ProtoMessage();
            }
            case 4: {
                return new ProtoMessageBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }
        return null;
    }
}
