/*
 * A singleton ValueEncoder whose static block builds a field description for languageCode with tag
 * 1.
 */
package unnamed;

public final class ConfigEncoder implements ValueEncoder {
    public static final ConfigEncoder INSTANCE = new ConfigEncoder();

    static {
        FieldInfo.Builder builder = FieldInfo.of("languageCode");
        ProtoTagBuilder tag = new ProtoTagBuilder();
        tag.setTag(1);
        builder.withProperty(tag.build()).build();
    }

    @Override
    public final void encode(Object value, Object output) {
        // The casts throw ClassCastException unless value is a LanguageOptions and output an
        // EncoderContext.
        LanguageOptions options = (LanguageOptions) value;
        EncoderContext context = (EncoderContext) output;
        throw null;
    }
}
