/*
 * A singleton ValueEncoder that defines field descriptors for request, result and durationMs, with
 * tags 1, 2 and 3.
 */
package unnamed;

public final class RecordEncoder implements ValueEncoder {
    public static final RecordEncoder INSTANCE = new RecordEncoder();
    public static final FieldInfo REQUEST_DESCRIPTOR;
    public static final FieldInfo RESULT_DESCRIPTOR;
    public static final FieldInfo DURATION_DESCRIPTOR;

    static {
        // Each descriptor pairs a field name with a tag from a fresh RecordTagBuilder, so no tag
        // setting carries over between fields.
        FieldInfo.Builder builder = FieldInfo.of("request");
        RecordTagBuilder tag = new RecordTagBuilder();
        tag.setTag(1);
        REQUEST_DESCRIPTOR = builder.withProperty(tag.build()).build();
        builder = FieldInfo.of("result");
        tag = new RecordTagBuilder();
        tag.setTag(2);
        RESULT_DESCRIPTOR = builder.withProperty(tag.build()).build();
        builder = FieldInfo.of("durationMs");
        tag = new RecordTagBuilder();
        tag.setTag(3);
        DURATION_DESCRIPTOR = builder.withProperty(tag.build()).build();
    }

    @Override
    public final void encode(Object value, Object output) {
        // The casts throw ClassCastException unless value is a RequestRecord and output an
        // EncoderContext.
        RequestRecord record = (RequestRecord) value;
        EncoderContext context = (EncoderContext) output;
        throw null;
    }
}
