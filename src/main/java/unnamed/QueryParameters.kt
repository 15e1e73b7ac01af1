/*
 * Builds parameters from the raw query names, decoding each name. Values are looked up by raw
 * name, decoded with plus as space, and default to an empty list.
 */
package unnamed

fun UrlQuery.encodeQueryParameters(parameters: FormParameters): FormParameters = queryBuilder().apply {
    for (name in rawQueryParameters.names()) {
        appendAll(
            name = decodeUrlQueryComponent(name),
            values = parameters.getAll(name)?.map {
                decodeUrlQueryComponent(
                    it,
                    plusIsSpace = true
                )
            }
                .orEmpty()
        )
    }
}.build()
