/*
 * Singleton ObjectValueEncoder for ImageInferenceLogEvent values written through an
 * EncoderContext. Class initialization builds three field descriptors named
 * inferenceCommonLogEvent, options and imageInfo, each carrying a FieldTagBuilder property with
 * tag 1, 2 and 3 respectively.
 */
package unnamed;

public final class InferenceCommonLogEncoder implements ObjectValueEncoder {
    public static final InferenceCommonLogEncoder INSTANCE;

    static {
        INSTANCE = new InferenceCommonLogEncoder();
        FieldSpec.Builder field1 = FieldSpec.builder("inferenceCommonLogEvent");
        FieldTagBuilder tag1 = new FieldTagBuilder();
        tag1.tag(1);
        field1.withProperty(tag1.build()).build();
        FieldSpec.Builder field2 = FieldSpec.builder("options");
        FieldTagBuilder tag2 = new FieldTagBuilder();
        tag2.tag(2);
        field2.withProperty(tag2.build()).build();
        FieldSpec.Builder field3 = FieldSpec.builder("imageInfo");
        FieldTagBuilder tag3 = new FieldTagBuilder();
        tag3.tag(3);
        field3.withProperty(tag3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object object1) {
        // Arguments arrive untyped, so a value of another type fails here with ClassCastException.
        ImageInferenceLogEvent event = (ImageInferenceLogEvent) obj;
        EncoderContext context = (EncoderContext) object1;
        throw null;
    }
}
