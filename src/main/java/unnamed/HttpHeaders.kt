/*
 * Presents a HeaderList as a case-insensitive HeaderMap, and every lookup converts the stored
 * values to String. names collects the distinct names, in order, the first time it is read.
 * entries builds one entry per header position, so a repeated name gives several entries with one
 * value each.
 */
package unnamed

class HttpHeaders(private val headers: HeaderList) : HeaderMap {
	val names by lazy(LazyThreadSafetyMode.NONE) {
		val result = LinkedHashSet<String>(headers.size)
		for (i in 0 until headers.size) {
			result.add(headers.nameAt(i).toString())
		}
		result
	}

	override val caseInsensitiveName: Boolean
		get() = true

	override fun entries(): Set<Map.Entry<String, List<String>>> {
		return (0 until headers.size).map { HeaderEntry(it) }.toSet()
	}

	override fun forEach(body: (String, List<String>) -> Unit) = super.forEach(body)

	override fun get(name: String): String? = headers.firstValue(name)?.toString()

	/**
	 * Gives null rather than an empty list when the name is absent.
	 */
	override fun getAll(name: String): List<String>? =
		headers.allValues(name).map { it.toString() }.toList().takeIf { it.isNotEmpty() }

	private inner class HeaderEntry(private val index: Int) : Map.Entry<String, List<String>> {
		override val key: String
			get() = headers.nameAt(index).toString()
		override val value: List<String>
			get() = headers.valueAt(index).toString().let { listOf(it) }
	}
}
