/*
 * Reads an image source from a data URI. The text between ':' and ';base64,' becomes the MIME
 * type, and the rest goes to w91.f.f. The result is then wrapped with the options as an nci marked
 * nw4.MEMORY.
 */
package unnamed

internal class ax4(
    uri: skk,
    options: oad,
) : e67 {

    private val a: skk = uri
    private val b: oad = options

    override suspend fun a(): d67? {
        // Example base64 data uri: data:image/gif;base64,R01GODlhEAA...DMALAAAAAAQABAAAAI...
        val comma = a.toString().indexOf(";base64,").takeIf { it != -1 } ?: return invalid()
        val colon = a.toString().indexOf(':').takeIf { it != -1 } ?: return invalid()

        // For data:image/gif;base64,R0… colon is 4 and comma is 14, giving image/gif, and the
        // payload starts at 22 because the marker is 8 characters.
        val mimeType = a.toString().substring(colon + 1, comma)
        val bytes = w91.f.f(a.toString(), comma + 8)

        return nci(
            xj9.c(dx1().apply { write(bytes) }, b.f()),
            mimeType,
            nw4.MEMORY,
        )
    }

    private fun invalid(): Nothing? {
        Log2.a("invalid data uri: ", a)
        return null
    }

    companion object

    class b : e67.a<skk> {

        override fun a(data: skk, options: oad, imageLoader: si9): e67? {
            // Only skk values whose c() is "data" get an ax4, and any other value returns null.
            if (data.c() != "data") return null
            return ax4(data, options)
        }
    }
}
