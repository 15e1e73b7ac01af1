/*
 * Encoder for segmenter events whose class setup builds two field descriptors: errorCode with
 * proto tag 1 and subjectSegmenterOptions with tag 2.
 */
package unnamed;

public final class ProtoEncoderConfig implements ValueEncoder {
    public static final ProtoEncoderConfig INSTANCE = new ProtoEncoderConfig();

    static {
        FieldSpec.Builder errorCodeBuilder = FieldSpec.builder("errorCode");
        ProtoTagBuilder errorCodeTag = new ProtoTagBuilder();
        errorCodeTag.tag(1);
        errorCodeBuilder.withProperty(errorCodeTag.build()).build();
        FieldSpec.Builder optionsBuilder = FieldSpec.builder("subjectSegmenterOptions");
        ProtoTagBuilder optionsTag = new ProtoTagBuilder();
        optionsTag.tag(2);
        optionsBuilder.withProperty(optionsTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // The untyped arguments are cast to the event and the encoding context, so passing any
        // other types fails with ClassCastException.
        SegmenterEvent event = (SegmenterEvent) obj;
        EncoderContext context = (EncoderContext) obj2;
        throw null;
    }
}
