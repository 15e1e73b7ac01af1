/*
 * Encoder for ScanSession values. encode casts its two arguments to ScanSession and
 * EncoderContext, then throws null, raising a NullPointerException without writing anything. The
 * static block builds field specs for supportedFormats, durationMs, errorCode and
 * allowManualInput, tagged 1 to 4 with TagBuilder.
 */
package unnamed;

public final class ScanSessionEncoder implements ValueEncoder {
    public static final ScanSessionEncoder INSTANCE = new ScanSessionEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        ScanSession session = (ScanSession) obj;
        EncoderContext context = (EncoderContext) obj2;
        throw null;
    }

    // the field descriptors are built but not kept
    static {
        FieldSpec.Builder formatsField = FieldSpec.builder("supportedFormats");
        TagBuilder formatsTag = new TagBuilder();
        formatsTag.tag(1);
        formatsField.withProperty(formatsTag.build()).build();
        FieldSpec.Builder durationField = FieldSpec.builder("durationMs");
        TagBuilder durationTag = new TagBuilder();
        durationTag.tag(2);
        durationField.withProperty(durationTag.build()).build();
        FieldSpec.Builder errorField = FieldSpec.builder("errorCode");
        TagBuilder errorTag = new TagBuilder();
        errorTag.tag(3);
        errorField.withProperty(errorTag.build()).build();
        FieldSpec.Builder manualInputField = FieldSpec.builder("allowManualInput");
        TagBuilder manualInputTag = new TagBuilder();
        manualInputTag.tag(4);
        manualInputField.withProperty(manualInputTag.build()).build();
    }
}
