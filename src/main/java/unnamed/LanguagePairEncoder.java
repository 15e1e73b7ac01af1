/*
 * Encoder for LanguagePair values whose static setup tags sourceLanguage as field 1 and
 * targetLanguage as field 2 with ProtoTagBuilder; encode casts its two arguments to LanguagePair
 * and EncoderContext, so other types raise ClassCastException.
 */
package unnamed;

public final class LanguagePairEncoder implements ValueEncoder {
    public static final LanguagePairEncoder INSTANCE = new LanguagePairEncoder();

    static {
        EncodedField.Builder a = EncodedField.builder("sourceLanguage");
        ProtoTagBuilder b = new ProtoTagBuilder();
        b.tag(1);
        a.withProperty(b.build()).build();
        EncodedField.Builder b2 = EncodedField.builder("targetLanguage");
        ProtoTagBuilder c = new ProtoTagBuilder();
        c.tag(2);
        b2.withProperty(c.build()).build();
    }

    @Override
    public final void encode(Object p1, Object p2) {
        LanguagePair languagePair = (LanguagePair) p1;
        EncoderContext c = (EncoderContext) p2;
        throw null;
    }
}
