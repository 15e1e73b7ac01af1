/*
 * Parses a Cookie header into a name-to-value map and holds attribute names and special characters
 * for cookie handling.
 */
package unnamed

object CookieParser {
    val HEADER_REGEX = Regex("")

    /**
     * Names come from regex group 2 and values from group 4. Names starting with "$" are dropped
     * when skipDollar is true, a value wrapped in double quotes loses them, and toMap keeps the
     * last value of a repeated name.
     */
    fun parseCookies(cookiesHeader: String, skipDollar: Boolean = true): Map<String, String> =
        HEADER_REGEX.findAll(cookiesHeader)
            .map { match ->
                val name = match.groups[2]?.value.orEmpty()
                val value = match.groups[4]?.value.orEmpty()
                name to value
            }
            .filter { (name, _) -> !skipDollar || !name.startsWith("\$") }
            .map { (name, value) ->
                val strippedValue = value
                    .takeIf { it.startsWith("\"") && it.endsWith("\"") }
                    ?.removeSurrounding("\"")
                    ?: value
                name to strippedValue
            }
            .toMap()

    val RESERVED_ATTRIBUTES = setOf(
        "max-age",
        "expires",
        "domain",
        "path",
        "secure",
        "httponly",
        "",
    )

    val SPECIAL_CHARS = setOf(';', ',', '"')
}
