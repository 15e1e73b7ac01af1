/*
 * Two ways to process text: PLAIN returns it unchanged, and HTML deletes every < and > character
 * rather than turning them into entities.
 */
package unnamed;

public enum EscapeMode {
    PLAIN {
        @Override
        public String escape(String str) {
            return str;
        }
    },
    HTML {
        @Override
        public String escape(String str) {
            // The false argument makes matching case-sensitive, which does not matter for these
            // two symbols.
            return kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace(str, "<", "", false), ">", "", false);
        }
    };

    public abstract String escape(String str);
}
