/*
 * Implements Ktor Headers over a copied map from names to value lists. At construction every list
 * is copied into either a case-insensitive map or an insertion-ordered LinkedHashMap, so later
 * changes to the caller's map or lists do not show through. Lookups, iteration, equality and
 * hashing all read that one map, and get returns only the first value for a name.
 */
package unnamed

import io.ktor.http.Headers

import java.util.LinkedHashMap

open class MultiValueHeaders(
    final override val caseInsensitiveName: Boolean,
    values: Map<String, List<String>>,
) : Headers {
    private val valueMap: Map<String, List<String>> = run {
        val target: MutableMap<String, List<String>> = when {
            caseInsensitiveName -> CaseInsensitiveMapFactory.create()
            else -> LinkedHashMap()
        }
        values.associateTo(target) { (k, v) -> k to List(v.size) { v[it] } }
    }

    override fun getAll(name: String) = valuesOf(name)
    fun valuesOf(name: String): List<String>? = valueMap[name]
    override fun get(name: String) = valuesOf(name)?.firstOrNull()

    override fun forEach(body: (String, List<String>) -> Unit) {
        for ((key, value) in valueMap) {
            body(key, value)
        }
    }

    override fun entries() = valueMap.entries.wrap()

    override fun names() = valueMap.keys.wrap()

    override val isEmpty get() = valueMap.isEmpty()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Headers) return false
        // Headers with equal entries but different case rules are unequal, and the flag also seeds
        // the hash.
        if (caseInsensitiveName != other.caseInsensitiveName) return false
        return entries().areEntriesEqual(other.entries())
    }

    override fun hashCode() = entries().computeEntriesHash(caseInsensitiveName.hashCode() * 31)
}
