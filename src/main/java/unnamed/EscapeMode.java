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
            return StringChecks.replace(StringChecks.replace(str, "<", "", false, 4, null), ">", "", false, 4, null);
        }
    };

    public abstract String escape(String str);
}
