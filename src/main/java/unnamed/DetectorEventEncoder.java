/*
 * Encoder for DetectorEvent values. encode casts its two arguments to DetectorEvent and
 * EncoderContext, then throws null, which raises a NullPointerException, so it writes nothing. The
 * static block builds field specs for durationMs, detectorOptions, eventType and errorCode with
 * proto tags 1 to 4 in that order.
 */
package unnamed;

public final class DetectorEventEncoder implements ValueEncoder {
    /**
     * A single shared instance; the class keeps no state of its own.
     */
    public static final DetectorEventEncoder INSTANCE = new DetectorEventEncoder();

    @Override

    public final void encode(Object obj, Object obj2) {
        // Arguments of any other type fail here with ClassCastException.
        DetectorEvent event = (DetectorEvent) obj;
        EncoderContext context = (EncoderContext) obj2;
        throw null;
    }

    // the field descriptors are built but not kept
    static {
        FieldSpec.Builder durationField = FieldSpec.builder("durationMs");
        ProtoTagBuilder durationTag = new ProtoTagBuilder();
        durationTag.tag(1);
        durationField.withProperty(durationTag.build()).build();
        FieldSpec.Builder optionsField = FieldSpec.builder("detectorOptions");
        ProtoTagBuilder optionsTag = new ProtoTagBuilder();
        optionsTag.tag(2);
        optionsField.withProperty(optionsTag.build()).build();
        FieldSpec.Builder eventTypeField = FieldSpec.builder("eventType");
        ProtoTagBuilder eventTypeTag = new ProtoTagBuilder();
        eventTypeTag.tag(3);
        eventTypeField.withProperty(eventTypeTag.build()).build();
        FieldSpec.Builder errorField = FieldSpec.builder("errorCode");
        ProtoTagBuilder errorTag = new ProtoTagBuilder();
        errorTag.tag(4);
        errorField.withProperty(errorTag.build()).build();
    }
}
