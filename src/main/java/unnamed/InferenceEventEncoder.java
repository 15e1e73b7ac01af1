/*
 * Shared encoder for an event with four named fields. Its static block builds a descriptor for
 * each field but keeps none of them, and encode casts its arguments and then throws.
 */
package unnamed;

public final class InferenceEventEncoder implements i0d {
    public static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();

    // Builds the descriptors of the encoded fields, numbered 1 to 4; the results are not kept
    static {
        // Each chain names the field, sets its number on a bqs tag, and finishes the descriptor;
        // each result is dropped at once.
        g67.b inferenceCommonLogEventBuilder = g67.a("inferenceCommonLogEvent");
        bqs inferenceCommonLogEventTag = new bqs();
        inferenceCommonLogEventTag.a(1);
        inferenceCommonLogEventBuilder.b(inferenceCommonLogEventTag.b()).a();
        g67.b imageInfoBuilder = g67.a("imageInfo");
        bqs imageInfoTag = new bqs();
        imageInfoTag.a(2);
        imageInfoBuilder.b(imageInfoTag.b()).a();
        g67.b errorCodeBuilder = g67.a("errorCode");
        bqs errorCodeTag = new bqs();
        errorCodeTag.a(3);
        errorCodeBuilder.b(errorCodeTag.b()).a();
        g67.b paramsBuilder = g67.a("params");
        bqs paramsTag = new bqs();
        paramsTag.a(4);
        paramsBuilder.b(paramsTag.b()).a();
    }

    @Override
    public final void encode(Object value, Object encoderContext) {
        // Wrong argument types fail here with ClassCastException; correct ones reach throw null,
        // which raises a NullPointerException.
        bbo event = (bbo) value;
        j0d context = (j0d) encoderContext;
        // Always fails once the argument types are checked
        throw null;
    }
}
