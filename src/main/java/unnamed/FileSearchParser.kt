/*
 * Turns a typed file-search query into structured filters plus the search words that are left
 * over. parseQuery wraps the lowercased, space-padded query in a QueryText and runs a fixed
 * sequence of extractors over it: size regexes, age regexes, named time windows, figurative size
 * and recency words, source hints, then file-type words. Each extractor deletes the text it
 * claims, so later steps see only what earlier ones left. The phrase tables are sorted longest
 * first so compound phrases are removed before their single-word parts. Private helpers compute
 * byte sizes, durations and local calendar boundaries, and labels are collected per filter kind
 * and concatenated at the end.
 */
package unnamed

import java.util.Calendar
import java.util.Locale

/**
 * Parses a free-text file search query. Modifier phrases (file type, size, source/folder, time
 * window) are pulled out of the query and returned as filters; the words that remain, minus stop
 * words, become the search terms.
 *
 * Extraction only matches whole phrases, so words that are not modifiers stay in the terms.
 */
object FileSearchParser {

    /**
     * A parsed query: the raw text, the remaining search terms, and the filters pulled out of it.
     * Size bounds are in bytes and time bounds are lastModified instants in ms; null means no bound.
     * labels describe each filter for chips, in the order category, source, size, time.
     */
    data class Parsed(
        val raw: String,
        val terms: String,
        val categories: Set<FileCategory> = emptySet(),
        val sourceFragments: List<String> = emptyList(),
        val minSize: Long? = null,
        val maxSize: Long? = null,
        val modifiedAfter: Long? = null,
        val modifiedBefore: Long? = null,
        val labels: List<String> = emptyList(),
    )

    /**
     * now is a parameter so callers can pin the instant, and every age and calendar bound is
     * computed from it. For example, "pdfs larger than 34mb last week" gives minSize 35,651,584
     * (34 × 1,048,576) labelled "Over 34 MB", the calendar window for "last week", category PDF
     * and empty terms.
     */
    fun parseQuery(raw: String, now: Long = System.currentTimeMillis()): Parsed {
        val text = raw.trim()
        /**
         * Blank input yields no filters and empty terms, and raw is kept untrimmed in the result.
         */
        if (text.isEmpty()) return Parsed(raw, "")

        /**
         * Every extraction below mutates q, so the order of the steps decides which step gets a
         * word. Source hints run before file-type words, so "music folder" becomes a source and is
         * no longer there for the "music" category.
         */
        val q = QueryText(text)
        val categoryLabels = mutableListOf<String>()
        val sourceLabels = mutableListOf<String>()
        val sizeLabels = mutableListOf<String>()
        val timeLabels = mutableListOf<String>()

        // --- size: "larger than 34mb", "more than 10 megabytes", "smaller than 1gb" ---
        var minSize: Long? = null
        var maxSize: Long? = null
        /**
         * The regex is applied at most once. If parseBytes rejects the number, as with "0mb", the
         * phrase is still removed from the text but minSize stays null, which lets the figurative
         * size words below apply.
         */
        q.consumeMatch(LARGER_THAN_REGEX)?.let { m ->
            minSize = parseBytes(m.groupValues[1], m.groupValues[2])
            // The label is rebuilt from the parsed byte count, so "34 megabytes" and "34mb" both
            // show "Over 34 MB".
            minSize?.let { sizeLabels += "Over ${formatBytes(it)}" }
        }
        /**
         * Both bounds can come from one query, as in "bigger than 1mb smaller than 1gb".
         */
        q.consumeMatch(SMALLER_THAN_REGEX)?.let { m ->
            maxSize = parseBytes(m.groupValues[1], m.groupValues[2])
            maxSize?.let { sizeLabels += "Under ${formatBytes(it)}" }
        }

        // --- age: "older than 3 months" sets the upper time bound; "last 2 weeks" the lower one ---
        var minAge: Long? = null
        /**
         * Ages are stored as absolute instants, not durations: minAge is the earliest allowed
         * lastModified and becomes modifiedAfter, while maxAge is the latest and becomes
         * modifiedBefore.
         */
        var maxAge: Long? = null
        /**
         * "older than 3 months" gives 3 × 2,592,000,000 = 7,776,000,000 ms, so maxAge = now −
         * 7,776,000,000. Size extraction runs first, so "more than" here only sees text the size
         * regexes left.
         */
        q.consumeMatch(OLDER_THAN_REGEX)?.let { m ->
            durationMillis(m.groupValues[1], m.groupValues[2])?.let {
                maxAge = now - it
                // The count is echoed as typed, so "older than 3 months" is labelled "Older than 3
                // months".
                timeLabels += "Older than ${m.groupValues[1]} ${pluralize(m.groupValues[2], m.groupValues[1])}"
            }
        }
        /**
         * "last 2 weeks" gives minAge = now − 1,209,600,000. Through pluralize, "last 1 days" is
         * labelled "Last 1 day".
         */
        q.consumeMatch(LAST_DURATION_REGEX)?.let { m ->
            durationMillis(m.groupValues[1], m.groupValues[2])?.let {
                minAge = now - it
                timeLabels += "Last ${m.groupValues[1]} ${pluralize(m.groupValues[2], m.groupValues[1])}"
            }
        }
        // "past week" / "this month" / "yesterday" — only when no explicit duration claimed an age edge.
        if (minAge == null && maxAge == null) {
            // TIME_PHRASES is sorted longest first and firstOrNull stops at the first phrase
            // found, so only one named window is consumed. A second one, or any named window in a
            // query that already had an explicit duration, stays behind as a search term.
            TIME_PHRASES.firstOrNull { q.consumePhrase(it.phrase) }?.let { tp ->
                val (lo, hi) = tp.window(now)
                minAge = lo
                maxAge = hi
                timeLabels += tp.label
            }
        }
        // Figurative size/recency phrases only matter when no explicit size/age was given.
        if (minSize == null && maxSize == null) {
            // containsAnyPhrase removes the phrase it finds, so a matched word such as "large"
            // leaves the terms; when an explicit size was given this block is skipped and such
            // words stay as terms. Only the first matching branch applies, so "huge" (over 500 MB)
            // outranks "big" (over 100 MB) and "small" (under 1 MB).
            when {
                q.containsAnyPhrase(listOf("huge", "enormous")) -> { minSize = 524_288_000L; sizeLabels += "Over ${formatBytes(524_288_000L)}" }
                // "very large" is listed before "large" so the two-word phrase is removed whole.
                // Because phrases match on surrounding spaces, "big" does not match inside
                // "biggest".
                q.containsAnyPhrase(listOf("very large", "very big", "large", "big", "biggest", "largest", "heavy")) -> {
                    minSize = 104_857_600L; sizeLabels += "Over ${formatBytes(104_857_600L)}"
                }
                q.containsAnyPhrase(listOf("very small", "tiny", "small")) -> {
                    maxSize = 1_048_576L; sizeLabels += "Under ${formatBytes(1_048_576L)}"
                }
            }
        }
        /**
         * Recency words only set a bound when no step above set one, and then give a lower bound
         * of now − 7 × 86,400,000 ms.
         */
        if (minAge == null && maxAge == null &&
            q.containsAnyPhrase(listOf("most recent", "recently", "recent", "latest", "newest"))
        ) {
            minAge = now - 7 * 86_400_000L
            timeLabels += "Last 7 days"
        }

        // --- source / folder ---
        val srcFragments = mutableListOf<String>()
        /**
         * SOURCE_HINTS is sorted longest first, so "downloads folder" is removed before
         * "downloads" could match and leave "folder" behind for the FOLDER category.
         */
        for (sh in SOURCE_HINTS) {
            // consumePhrase runs first, so every synonym found, as in "screenshot screenshots", is
            // removed from the text, while the shared fragment and label are added once.
            if (q.consumePhrase(sh.phrase) && srcFragments.none { it == sh.fragment }) {
                srcFragments += sh.fragment
                sourceLabels += sh.label
            }
        }

        // --- file type ---
        val categories = LinkedHashSet<FileCategory>()
        /**
         * categories.add returns false for a category already present, which keeps one label per
         * category while still removing every synonym. Set order follows the sorted table, not the
         * order of words in the query.
         */
        for ((phrase, cat) in FOLDER_TYPE_HINTS) {
            if (q.consumePhrase(phrase) && categories.add(cat)) categoryLabels += categoryLabel(cat)
        }

        // Whatever's left is the genuine name/topic hint. Keep its words but drop connectives.
        val terms = q.words().filter { it !in STOP_WORDS }
        /**
         * Stop words are filtered only after extraction, so connectives freed by removed phrases
         * disappear while unrecognised numbers or units stay in terms.
         */
        return Parsed(
            raw, terms.joinToString(" "), categories, srcFragments, minSize, maxSize, minAge, maxAge,
            categoryLabels + sourceLabels + sizeLabels + timeLabels,
        )
    }

    /** Mutable, lowercased, whitespace-normalised working copy of the query used to extract modifier phrases. */
    private class QueryText(text: String) {
        /**
         * Lowercasing with Locale.ROOT keeps matching independent of the device locale, and every
         * phrase table and regex is written in lowercase to match.
         */
        private var text = normalize(text.lowercase(Locale.ROOT))

        /**
         * The result always starts and ends with one space and has single spaces between words,
         * which lets consumePhrase require a space on each side and so match whole words only.
         */
        private fun normalize(value: String): String = " ${WHITESPACE_REGEX.replace(value, " ").trim()} "

        fun words(): List<String> = text.trim().split(' ').filter { it.isNotBlank() }

        /**
         * Only the first match is removed. Its range is replaced by a space and the text
         * renormalised so the neighbouring words stay separated.
         */
        fun consumeMatch(regex: Regex): MatchResult? {
            val match = regex.find(text) ?: return null
            text = normalize(text.replaceRange(match.range, " "))
            return match
        }

        /**
         * For " my pdfs " and phrase "pdfs", the needle " pdfs " is found at index 3 and replaced,
         * both spaces included, by one space, leaving " my ". Only the first occurrence is
         * removed.
         */
        fun consumePhrase(phrase: String): Boolean {
            val needle = " $phrase "
            val index = text.indexOf(needle)
            if (index < 0) return false
            text = normalize(text.replaceRange(index, index + needle.length, " "))
            return true
        }

        /**
         * Despite its name this consumes: any stops at the first phrase found and removes it, so
         * the list order sets precedence.
         */
        fun containsAnyPhrase(phrases: List<String>): Boolean = phrases.any { consumePhrase(it) }
    }

    /** Phrase -> epoch-ms window as a (minAge, maxAge) pair. */
    private class TimePhrase(val phrase: String, val label: String, val window: (Long) -> Pair<Long, Long?>)

    /**
     * window receives now and returns epoch-ms (lower, upper) bounds, with a lower bound in every
     * case. The "past" windows count fixed spans back from now, while "this" and "last" windows
     * use local calendar boundaries.
     */
    private val TIME_PHRASES: List<TimePhrase> = listOf(
        TimePhrase("today", "Today") { now -> startOfDayMillis(now) to null },
        TimePhrase("yesterday", "Yesterday") { now ->
            val today = startOfDayMillis(now)
            (today - 86_400_000L) to today
        },
        TimePhrase("this week", "This week") { now -> startOfWeek(now) to null },
        TimePhrase("last week", "Last week") { now ->
            val thisWeek = startOfWeek(now)
            (thisWeek - 7 * 86_400_000L) to thisWeek
        },
        TimePhrase("past week", "Last 7 days") { now -> (now - 7 * 86_400_000L) to null },
        TimePhrase("this month", "This month") { now -> startOfMonth(now) to null },
        TimePhrase("last month", "Last month") { now -> startOfLastMonth(now) to startOfMonth(now) },
        TimePhrase("past month", "Last 30 days") { now -> (now - 30 * 86_400_000L) to null },
        TimePhrase("this year", "This year") { now -> startOfYear(now) to null },
        TimePhrase("last year", "Last year") { now -> startOfLastYear(now) to startOfYear(now) },
        TimePhrase("past year", "Last 365 days") { now -> (now - 365 * 86_400_000L) to null },
        TimePhrase("this hour", "This hour") { now ->
            Calendar.getInstance().apply {
                // Keeps the current hour and clears the smaller fields, giving the start of the
                // hour in the default time zone.
                timeInMillis = now
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis to null
        },
    ).sortedByDescending { it.phrase.length }

    /**
     * fragment is what the parse result carries in sourceFragments, and several phrases share one
     * fragment and label.
     */
    private class SourceHint(val phrase: String, val fragment: String, val label: String)

    /**
     * Sorting longest first makes multi-word hints such as "camera roll" win over "camera", so
     * "roll" is not left behind as a term.
     */
    private val SOURCE_HINTS: List<SourceHint> = listOf(
        SourceHint("screenshots", "screenshot", "Screenshots"),
        SourceHint("screenshot", "screenshot", "Screenshots"),
        SourceHint("screen shots", "screenshot", "Screenshots"),
        SourceHint("screen shot", "screenshot", "Screenshots"),
        SourceHint("whatsapp", "whatsapp", "WhatsApp"),
        SourceHint("whats app", "whatsapp", "WhatsApp"),
        SourceHint("telegram", "telegram", "Telegram"),
        SourceHint("instagram", "instagram", "Instagram"),
        SourceHint("messenger", "messenger", "Messenger"),
        SourceHint("facebook", "facebook", "Facebook"),
        SourceHint("snapchat", "snapchat", "Snapchat"),
        SourceHint("signal", "signal", "Signal"),
        SourceHint("viber", "viber", "Viber"),
        SourceHint("downloads folder", "/download", "Downloads"),
        SourceHint("download folder", "/download", "Downloads"),
        SourceHint("downloads", "/download", "Downloads"),
        SourceHint("downloaded", "/download", "Downloads"),
        SourceHint("camera roll", "/camera", "Camera"),
        SourceHint("camera", "/camera", "Camera"),
        SourceHint("dcim", "/dcim", "DCIM"),
        SourceHint("bluetooth", "bluetooth", "Bluetooth"),
        SourceHint("voice notes", "record", "Recordings"),
        SourceHint("voice note", "record", "Recordings"),
        SourceHint("recordings", "record", "Recordings"),
        SourceHint("recording", "record", "Recordings"),
        SourceHint("documents folder", "/documents", "Documents folder"),
        SourceHint("music folder", "/music", "Music folder"),
        SourceHint("pictures folder", "/pictures", "Pictures folder"),
    ).sortedByDescending { it.phrase.length }

    /** File-type words → category. Longest first so compound phrases win. */
    private val FOLDER_TYPE_HINTS: List<Pair<String, FileCategory>> = listOf(
        "pdfs" to FileCategory.PDF, "pdf" to FileCategory.PDF,
        "images" to FileCategory.IMAGE, "image" to FileCategory.IMAGE, "photos" to FileCategory.IMAGE,
        "photo" to FileCategory.IMAGE, "pictures" to FileCategory.IMAGE, "picture" to FileCategory.IMAGE,
        "pics" to FileCategory.IMAGE, "pic" to FileCategory.IMAGE, "jpgs" to FileCategory.IMAGE,
        "jpg" to FileCategory.IMAGE, "pngs" to FileCategory.IMAGE, "png" to FileCategory.IMAGE,
        "videos" to FileCategory.VIDEO, "video" to FileCategory.VIDEO, "movies" to FileCategory.VIDEO,
        "movie" to FileCategory.VIDEO, "clips" to FileCategory.VIDEO, "clip" to FileCategory.VIDEO,
        "mp4s" to FileCategory.VIDEO, "mp4" to FileCategory.VIDEO, "audio" to FileCategory.AUDIO,
        "songs" to FileCategory.AUDIO, "song" to FileCategory.AUDIO, "music" to FileCategory.AUDIO,
        "mp3s" to FileCategory.AUDIO, "mp3" to FileCategory.AUDIO, "tracks" to FileCategory.AUDIO,
        "track" to FileCategory.AUDIO,
        "documents" to FileCategory.DOCUMENT, "document" to FileCategory.DOCUMENT,
        "spreadsheets" to FileCategory.DOCUMENT, "spreadsheet" to FileCategory.DOCUMENT,
        "docs" to FileCategory.DOCUMENT, "doc" to FileCategory.DOCUMENT, "word" to FileCategory.DOCUMENT,
        "excel" to FileCategory.DOCUMENT,
        "presentations" to FileCategory.PRESENTATION, "presentation" to FileCategory.PRESENTATION,
        "powerpoint" to FileCategory.PRESENTATION, "slides" to FileCategory.PRESENTATION,
        "slide" to FileCategory.PRESENTATION, "ppts" to FileCategory.PRESENTATION,
        "ppt" to FileCategory.PRESENTATION,
        "archives" to FileCategory.ARCHIVE, "archive" to FileCategory.ARCHIVE,
        "zips" to FileCategory.ARCHIVE, "zip" to FileCategory.ARCHIVE,
        "rars" to FileCategory.ARCHIVE, "rar" to FileCategory.ARCHIVE,
        "applications" to FileCategory.APK, "application" to FileCategory.APK,
        "apks" to FileCategory.APK, "apk" to FileCategory.APK, "apps" to FileCategory.APK,
        "ebooks" to FileCategory.EBOOK, "ebook" to FileCategory.EBOOK, "epubs" to FileCategory.EBOOK,
        "epub" to FileCategory.EBOOK, "books" to FileCategory.EBOOK, "book" to FileCategory.EBOOK,
        "scripts" to FileCategory.CODE, "script" to FileCategory.CODE, "code" to FileCategory.CODE,
        "texts" to FileCategory.TEXT, "text" to FileCategory.TEXT, "notes" to FileCategory.TEXT,
        "note" to FileCategory.TEXT, "txts" to FileCategory.TEXT, "txt" to FileCategory.TEXT,
        "directories" to FileCategory.FOLDER, "directory" to FileCategory.FOLDER,
        "folders" to FileCategory.FOLDER, "folder" to FileCategory.FOLDER,
    ).sortedByDescending { it.first.length }

    /** Words that carry no name/topic signal once the modifiers are stripped. */
    private val STOP_WORDS: Set<String> = setOf(
        "a", "an", "the", "all", "any", "some", "every", "my", "mine", "me", "i", "our",
        "show", "find", "search", "searching", "get", "list", "give", "want", "wants", "need", "needs",
        "please", "for", "look", "looking",
        "file", "files", "item", "items", "stuff", "thing", "things", "data",
        "of", "in", "on", "at", "from", "with", "and", "or", "to", "by",
        "that", "which", "was", "were", "is", "are", "be", "been", "am", "it", "its", "there", "here", "than", "then",
        "modified", "changed", "edited",
        "created", "added", "updated", "saved", "made", "taken", "received", "sent", "shot", "captured", "date", "dated", "size", "sized", "only", "just",
        "message", "messages", "chat", "chats", "conversation", "conversations",
        "ago", "old", "older", "new", "newer", "back", "up", "over",
    )

    /**
     * Collapses runs of any whitespace, including tabs and newlines, into single spaces.
     */
    private val WHITESPACE_REGEX = Regex("\\s+")
    private const val MAX_TERMS = 8

    // "larger than 34mb", "more than 10 megabytes", "bigger than 2gb", ">= 5mb"
    private val LARGER_THAN_REGEX = Regex(
        "(?:bigger than|larger than|greater than|more than|at least|over|above|bigger|larger|>=|>)\\s*(\\d+(?:[.,]\\d+)?)\\s*(bytes|byte|kilobytes|kilobyte|megabytes|megabyte|gigabytes|gigabyte|kb|mb|gb|b|k|m|g)(?![a-z])",
    )

    // "smaller than 1gb", "less than 500kb", "at most 20mb", "<= 5mb"
    private val SMALLER_THAN_REGEX = Regex(
        "(?:smaller than|less than|lower than|at most|under|below|smaller|<=|<)\\s*(\\d+(?:[.,]\\d+)?)\\s*(bytes|byte|kilobytes|kilobyte|megabytes|megabyte|gigabytes|gigabyte|kb|mb|gb|b|k|m|g)(?![a-z])",
    )

    // "older than 3 months" → upper time bound (maxAge) of now minus that duration.
    private val OLDER_THAN_REGEX = Regex(
        "(?:older than|more than)\\s*(\\d+)\\s*(hours|hour|days|day|weeks|week|months|month|years|year)(?![a-z])\\s*(?:ago|old)?",
    )

    // "within the last 2 weeks" / "last 10 days" → lower time bound (minAge) of now minus that duration.
    private val LAST_DURATION_REGEX = Regex(
        "(?:within the last|within last|in the last|in last|over the last|past|last|previous)\\s*(\\d+)\\s*(hours|hour|days|day|weeks|week|months|month|years|year)(?![a-z])",
    )

    /**
     * Accepts a comma as decimal separator and uses binary multiples, so "1,5" with "gb" gives 1.5
     * × 1,073,741,824 = 1,610,612,736. Zero or unparseable numbers return null.
     */
    private fun parseBytes(number: String, unit: String): Long? {
        val value = number.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
        val multiplier = when (unit) {
            "b", "byte", "bytes" -> 1L
            "k", "kb", "kilobyte", "kilobytes" -> 1024L
            "m", "mb", "megabyte", "megabytes" -> 1024L * 1024L
            "g", "gb", "gigabyte", "gigabytes" -> 1024L * 1024L * 1024L
            else -> return null
        }
        // Fractions that truncate to zero are raised to one byte: "0.0001 kb" gives 0.1024, which
        // truncates to 0 and becomes 1.
        return (value * multiplier).toLong().coerceAtLeast(1L)
    }

    /**
     * Months and years are fixed 30- and 365-day spans rather than calendar units. A count of 0,
     * or one too long for a Long, gives null.
     */
    private fun durationMillis(count: String, unit: String): Long? {
        val n = count.toLongOrNull()?.takeIf { it > 0 } ?: return null
        val per = when (unit) {
            "hour", "hours" -> 3_600_000L
            "day", "days" -> 86_400_000L
            "week", "weeks" -> 7 * 86_400_000L
            "month", "months" -> 30 * 86_400_000L
            "year", "years" -> 365 * 86_400_000L
            else -> return null
        }
        return n * per
    }

    /**
     * "days" with count "1" gives "day" and "week" with "2" gives "weeks". The count is compared
     * as text, so only exactly "1" is singular.
     */
    private fun pluralize(unit: String, count: String): String {
        val base = unit.removeSuffix("s")
        return if (count == "1") base else base + "s"
    }

    // --- calendar windows (local time) ---
    private fun midnightCalendar(now: Long): Calendar =
        Calendar.getInstance().apply {
            // Calendar.getInstance uses the default time zone and locale, so every boundary built
            // from this is local midnight.
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

    private fun startOfDayMillis(now: Long): Long = midnightCalendar(now).timeInMillis

    /**
     * The week start comes from the Calendar's firstDayOfWeek, which depends on the default
     * locale.
     */
    private fun startOfWeek(now: Long): Long =
        midnightCalendar(now).apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis

    private fun startOfMonth(now: Long): Long =
        midnightCalendar(now).apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

    /**
     * Setting day 1 and then stepping back one month gives the first of the previous month. add
     * rolls the year, so in January this returns 1 December of the prior year.
     */
    private fun startOfLastMonth(now: Long): Long =
        midnightCalendar(now).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, -1)
        }.timeInMillis

    private fun startOfYear(now: Long): Long =
        midnightCalendar(now).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, Calendar.JANUARY)
        }.timeInMillis

    /**
     * Gives 1 January of the previous year at local midnight, paired with startOfYear as the upper
     * bound for "last year".
     */
    private fun startOfLastYear(now: Long): Long =
        midnightCalendar(now).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, Calendar.JANUARY)
            add(Calendar.YEAR, -1)
        }.timeInMillis

    /**
     * Uses 1024-based units and picks the largest unit the value reaches: 35,651,584 shows as "34
     * MB", 1,610,612,736 as "1.5 GB" and 524,288,000 as "500 MB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L * 1024L -> "${(bytes / (1024.0 * 1024.0 * 1024.0)).formatDecimal()} GB"
        bytes >= 1024L * 1024L -> "${(bytes / (1024.0 * 1024.0)).formatDecimal()} MB"
        bytes >= 1024L -> "${(bytes / 1024.0).formatDecimal()} KB"
        else -> "$bytes B"
    }

    private fun Double.formatDecimal(): String {
        // Rounds half up to one decimal through Math.round and drops a trailing ".0": 1.25 becomes
        // 12.5, then 13, then 1.3, and 34.0 becomes "34".
        val rounded = Math.round(this * 10.0) / 10.0
        return if (rounded == Math.floor(rounded)) rounded.toLong().toString() else rounded.toString()
    }

    /**
     * Maps each category to one chip label. Because this is a when expression, it must cover every
     * FileCategory value, so a new category needs a label here.
     */
    private fun categoryLabel(category: FileCategory): String = when (category) {
        FileCategory.IMAGE -> "Images"
        FileCategory.VIDEO -> "Videos"
        FileCategory.AUDIO -> "Audio"
        FileCategory.PDF -> "PDF"
        FileCategory.DOCUMENT -> "Documents"
        FileCategory.PRESENTATION -> "Presentations"
        FileCategory.ARCHIVE -> "Archives"
        FileCategory.TEXT -> "Text"
        FileCategory.APK -> "Apps"
        FileCategory.CODE -> "Code"
        FileCategory.FOLDER -> "Folders"
        FileCategory.EBOOK -> "eBooks"
        FileCategory.OTHER -> "Other"
    }
}
