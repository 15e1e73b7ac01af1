/*
 * Encoder for CaptureStats values that, when the class initializes, describes five fields and
 * gives each a numeric tag: options 1, latencyMs 2, burstCount 3, estimatedCaptureLatencyMs 4 and
 * errorCode 5. Callers use the shared INSTANCE and pass a CaptureStats and an EncoderContext to
 * encode, which casts both arguments, so other types raise ClassCastException.
 */
package unnamed;

public final class CaptureEventEncoder implements ValueEncoder {
    /**
     * Shared instance; the encoder declares no fields, so one object can be reused across calls.
     */
    public static final CaptureEventEncoder INSTANCE = new CaptureEventEncoder();

    static {
        EncodedField.Builder a = EncodedField.builder("options");
        FieldTagBuilder b = new FieldTagBuilder();
        b.tag(1);
        a.withProperty(b.build()).build();
        EncodedField.Builder b2 = EncodedField.builder("latencyMs");
        FieldTagBuilder c = new FieldTagBuilder();
        c.tag(2);
        b2.withProperty(c.build()).build();
        EncodedField.Builder b3 = EncodedField.builder("burstCount");
        FieldTagBuilder d = new FieldTagBuilder();
        d.tag(3);
        b3.withProperty(d.build()).build();
        EncodedField.Builder b4 = EncodedField.builder("estimatedCaptureLatencyMs");
        FieldTagBuilder e = new FieldTagBuilder();
        e.tag(4);
        b4.withProperty(e.build()).build();
        EncodedField.Builder b5 = EncodedField.builder("errorCode");
        FieldTagBuilder f = new FieldTagBuilder();
        f.tag(5);
        b5.withProperty(f.build()).build();
    }

    @Override
    public final void encode(Object p1,
            Object p2) {
        CaptureStats capture = (CaptureStats) p1;
        EncoderContext c = (EncoderContext) p2;
        throw null;
    }

}
