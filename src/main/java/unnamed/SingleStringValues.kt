/*
 * Implements Ktor Headers for exactly one name holding a list of values. Lookups match that name,
 * ignoring case only when caseInsensitiveName is set. entries, names and forEach expose the single
 * pair. Equality and hashing use HeaderEntries over the entries together with the case flag, so
 * instances compare against other Headers implementations.
 */
package unnamed

import io.ktor.http.Headers

open class SingleStringValues(
    override val caseInsensitiveName: Boolean,
    val name: String,
    val values: List<String>
) : Headers {


    /**
     * Returns the first value, or null for a different name or an empty list.
     */
    override operator fun get(name: String): String? =
        if (name.equals(this.name, ignoreCase = caseInsensitiveName)) values.firstOrNull() else null

    override fun getAll(name: String): List<String>? =
        if (this.name.equals(name, ignoreCase = caseInsensitiveName)) values else null

    override fun names(): Set<String> = setOf(name)

    /**
     * Reports non-empty even when the values list is empty, because the name is always present.
     */
    override fun isEmpty(): Boolean = false

    override fun entries(): Set<Map.Entry<String, List<String>>> {

        class Entry(source: SingleStringValues) : Map.Entry<String, List<String>> {
            override val key = source.name

            override val value = source.values

            override fun equals(other: Any?) = when {
                other is Map.Entry<*, *> && other.key == key && other.value == value -> true
                else -> false
            }

            /**
             * XOR of the key and value hashes follows the Map.Entry hashCode contract, so this
             * entry hashes like standard map entries.
             */
            override fun hashCode() = key.hashCode() xor value.hashCode()

            override fun toString() = "$key=${value}"
        }

        return setOf(Entry(this))
    }

    override fun forEach(body: (String, List<String>) -> Unit): Unit =
        body(name, values)

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Headers -> false
            caseInsensitiveName != other.caseInsensitiveName -> false
            else -> HeaderEntries.areEntriesEqual(entries(), other.entries())
        }
    }

    override fun hashCode(): Int {
        var result = caseInsensitiveName.hashCode()
        // The case flag is folded into the seed before the entries hash is added.
        result *= 31
        return HeaderEntries.computeEntriesHash(entries(), result)
    }
}
