package unnamed

import java.util.Comparator
import java.util.Locale

/** Sorts locales alphabetically by their lowercased display names in the given locale. */
class LocaleNameComparator(private val locale: Locale) : Comparator<Locale> {
    override fun compare(first: Locale, second: Locale): Int = compareValues(
        first.getDisplayName(locale).lowercase(locale),
        second.getDisplayName(locale).lowercase(locale),
    )
}
