package unnamed;

import java.util.function.Supplier;
import java.util.regex.Pattern;
import org.apache.commons.lang3.function.Suppliers;

/**
 * Operations on CharSequence values.
 */
public class TextUtils {

    /**
     * A regex pattern matching runs of combining diacritical marks.
     */
    public static final Pattern DIACRITICS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * <p>
     * Returns either the input text, or, if the text is empty or {@code null},
     * the default obtained from the supplier.
     * </p>
     *
     * <pre>
     * TextUtils.orDefault(null, ()-&gt;&quot;NULL&quot;)   = &quot;NULL&quot;
     * TextUtils.orDefault(&quot;&quot;, ()-&gt;&quot;EMPTY&quot;)      = &quot;EMPTY&quot;
     * TextUtils.orDefault(&quot;bat&quot;, ()-&gt;&quot;TEST&quot;)    = &quot;bat&quot;
     * </pre>
     *
     * @param text     the text to check, may be {@code null}
     * @param supplier the supplier to provide the default text if the input text is empty or {@code null}
     * @return the input text if not empty, otherwise
     * the result obtained from the supplier
     */
    public static <T extends CharSequence> T orDefault(final T text, final Supplier<T> supplier) {
        return isEmpty(text) ? Suppliers.get(supplier) : text;
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * TextUtils.isEmpty(null)      = true
     * TextUtils.isEmpty("")        = true
     * TextUtils.isEmpty(" ")       = false
     * TextUtils.isEmpty("bob")     = false
     * TextUtils.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
