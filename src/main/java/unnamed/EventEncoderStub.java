/*
 * Holds a single shared encoder for an event with three named fields. The static block builds one
 * descriptor per field from its name and a tag that carries its field number. encode casts its
 * arguments and then throws, so nothing is written.
 */
package unnamed;

public final class EventEncoderStub implements i0d {
    public static final g67 EVENT_COUNT_KEY;
    public static final g67 INFERENCE_DURATION_STATS_KEY;
    public static final g67 LOG_EVENT_KEY;
    public static final EventEncoderStub INSTANCE = new EventEncoderStub();

    // Builds the descriptors of the encoded fields, numbered 1 to 3
    static {
        // Each descriptor uses the same chain: a builder from the name, a tag given its number, b
        // to attach the tag, and a to finish.
        g67.b logEventKeyBuilder = g67.a("logEventKey");
        y5o logEventKeyTag = new y5o();
        logEventKeyTag.a(1);
        LOG_EVENT_KEY = logEventKeyBuilder.b(logEventKeyTag.b()).a();
        g67.b eventCountBuilder = g67.a("eventCount");
        y5o eventCountTag = new y5o();
        eventCountTag.a(2);
        EVENT_COUNT_KEY = eventCountBuilder.b(eventCountTag.b()).a();
        g67.b inferenceDurationStatsBuilder = g67.a("inferenceDurationStats");
        y5o inferenceDurationStatsTag = new y5o();
        inferenceDurationStatsTag.a(3);
        INFERENCE_DURATION_STATS_KEY = inferenceDurationStatsBuilder.b(inferenceDurationStatsTag.b()).a();
    }

    @Override
    public final void encode(Object value, Object encoderContext) {
        // An argument of the wrong type fails here with ClassCastException, before the throw is
        // reached.
        ahp event = (ahp) value;
        // throw null raises a NullPointerException.
        j0d context = (j0d) encoderContext;
        // Always fails once the argument types are checked
        throw null;
    }
}
