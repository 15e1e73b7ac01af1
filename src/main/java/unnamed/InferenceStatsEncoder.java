/*
 * Singleton ObjectValueEncoder for AggregatedInferenceLogEvent values written through an
 * EncoderContext. Class initialization builds field descriptors named logEventKey, eventCount and
 * inferenceDurationStats, each carrying a StatsFieldTagBuilder property tagged 1, 2 and 3 in that
 * order.
 */
package unnamed;

public final class InferenceStatsEncoder implements ObjectValueEncoder {
    public static final InferenceStatsEncoder INSTANCE;

    static {
        INSTANCE = new InferenceStatsEncoder();
        FieldSpec.Builder field1 = FieldSpec.builder("logEventKey");
        StatsFieldTagBuilder tag1 = new StatsFieldTagBuilder();
        tag1.tag(1);
        field1.withProperty(tag1.build()).build();
        String s = "eventCount";
        FieldSpec.Builder field2 = FieldSpec.builder(s);
        StatsFieldTagBuilder tag2 = new StatsFieldTagBuilder();
        tag2.tag(2);
        field2.withProperty(tag2.build()).build();
        String s1 = "inferenceDurationStats";
        FieldSpec.Builder field3 = FieldSpec.builder(s1);
        StatsFieldTagBuilder tag3 = new StatsFieldTagBuilder();
        tag3.tag(3);
        field3.withProperty(tag3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object object1) {
        // Both casts run first, so a mismatched event or context type fails with
        // ClassCastException.
        AggregatedInferenceLogEvent event = (AggregatedInferenceLogEvent) obj;
        EncoderContext context = (EncoderContext) object1;
        throw null;
    }
}
