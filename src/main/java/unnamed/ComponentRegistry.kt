/*
 * Holds the image-pipeline components: interceptors, mappers and keyers are stored as given, while
 * fetcher and decoder factories are registered as supplier lambdas. Those suppliers run only on
 * the first call to getFetchers or getDecoders. Their results are concatenated in registration
 * order and cached for the registry's lifetime. Builder copies a registry or starts empty, then
 * appends components and snapshots its lists in build. mapData runs data through the mappers.
 * findFetcher and findDecoder scan the resolved lists from a start index, so a caller can resume
 * the search after an earlier match.
 */
package unnamed

import coil3.ImageLoader
import coil3.key.Keyer
import coil3.map.Mapper
import coil3.request.Options
import coil3.decode.Decoder

/**
 * Mappers, keyers and fetchers are each paired with a TypeMatcher that decides which data values
 * they apply to.
 */
class ComponentRegistry(
    private val interceptors: List<Interceptor>,
    private val mappers: List<Pair<Mapper<*, *>, TypeMatcher<*>>>,
    private val keyers: List<Pair<Keyer<*>, TypeMatcher<*>>>,
    lazyFetcherFactories: List<() -> List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>>>,
    lazyDecoderFactories: List<() -> List<Decoder.Factory>>,
) {
    /**
     * Creates a registry with no components of any kind.
     */
    constructor() : this(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())

    /**
     * These are vars shadowing the constructor parameters so that the drain functions can replace
     * them with empty lists once the suppliers have been invoked.
     */
    private var lazyFetcherFactories = lazyFetcherFactories
    private var lazyDecoderFactories = lazyDecoderFactories

    /**
     * Because these are lazy, each supplier runs at most once, on the first getDecoders or
     * getFetchers call.
     */
    private val decoders by lazy { drainDecoderFactories() }
    private val fetchers by lazy { drainFetcherFactories() }

    /**
     * The result keeps supplier order, then each supplier's own list order, which sets the
     * priority used by findDecoder.
     */
    private fun drainDecoderFactories(): List<Decoder.Factory> = buildList {
        lazyDecoderFactories.forEach { factory -> addAll(factory()) }
    }.also { lazyDecoderFactories = emptyList() }

    private fun drainFetcherFactories(): List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>> = buildList {
        lazyFetcherFactories.forEach { factory -> addAll(factory()) }
    }.also { lazyFetcherFactories = emptyList() }

    fun getDecoders(): List<Decoder.Factory> = decoders
    fun getFetchers(): List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>> = fetchers
    fun getInterceptors(): List<Interceptor> = interceptors
    fun getKeyers(): List<Pair<Keyer<*>, TypeMatcher<*>>> = keyers
    fun getMappers(): List<Pair<Mapper<*, *>, TypeMatcher<*>>> = mappers

    /**
     * Mappers are applied in registration order, each seeing the output of the previous one. For
     * example, with A handling String and B handling the type A returns, a String passes through A
     * and then B; a mapper whose matcher rejects the current value is skipped.
     */
    fun mapData(data: Any, options: Options): Any {
        return mappers.fold(data) { acc, pair ->
            @Suppress("UNCHECKED_CAST")
            val mapper = pair.first as Mapper<Any, *>
            @Suppress("UNCHECKED_CAST")
            val matcher = pair.second as TypeMatcher<Any>
            // A mapper returning null leaves the value unchanged for the next mapper.
            if (matcher.handles(acc)) (mapper.map(acc, options) ?: acc) else acc
        }
    }

    fun newBuilder(): Builder = Builder(this)

    class Builder {
        private val interceptors: MutableList<Interceptor>
        private val mappers: MutableList<Pair<Mapper<*, *>, TypeMatcher<*>>>
        private val keyers: MutableList<Pair<Keyer<*>, TypeMatcher<*>>>
        private val lazyFetcherFactories: MutableList<() -> List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>>>
        private val lazyDecoderFactories: MutableList<() -> List<Decoder.Factory>>

        constructor() {
            interceptors = mutableListOf()
            mappers = mutableListOf()
            keyers = mutableListOf()
            lazyFetcherFactories = mutableListOf()
            lazyDecoderFactories = mutableListOf()
        }

        // Calling getFetchers and getDecoders here forces the source registry to run its
        // suppliers, if it has not already done so.
        constructor(registry: ComponentRegistry) {
            interceptors = registry.getInterceptors().toMutableList()
            mappers = mutableListOf()
            mappers.addAll(registry.getMappers())
            keyers = mutableListOf()
            keyers.addAll(registry.getKeyers())
            lazyFetcherFactories = mutableListOf()
            lazyDecoderFactories = mutableListOf()
            // Each already-resolved entry is wrapped as its own one-item supplier, so the copied
            // order is kept and new additions go after it.
            registry.getFetchers().forEach { pair ->
                lazyFetcherFactories.add { listOf(pair) }
            }
            registry.getDecoders().forEach { factory ->
                lazyDecoderFactories.add { listOf(factory) }
            }
        }

        fun addDecoder(factory: Decoder.Factory): Builder {
            lazyDecoderFactories.add { listOf(factory) }
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> addFetcher(factory: ImageFetcherFactory<T>, type: TypeMatcher<T>): Builder {
            lazyFetcherFactories.add { listOf(factory to type) }
            return this
        }

        fun addInterceptor(interceptor: Interceptor): Builder {
            interceptors.add(interceptor)
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> addKeyer(keyer: Keyer<T>, type: TypeMatcher<T>): Builder {
            keyers.add(keyer to type)
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> addMapper(mapper: Mapper<T, *>, type: TypeMatcher<T>): Builder {
            mappers.add(mapper to type)
            return this
        }

        // The supplier is not called here; it runs when the built registry's decoders are first
        // requested.
        fun addDecoderFactory(factory: () -> List<Decoder.Factory>): Builder {
            lazyDecoderFactories.add(factory)
            return this
        }

        fun addFetcherFactory(factory: () -> List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>>): Builder {
            lazyFetcherFactories.add(factory)
            return this
        }

        // Each list is copied, so later changes to this builder do not affect the built registry.
        fun build(): ComponentRegistry = ComponentRegistry(
            interceptors = interceptors.toList(),
            mappers = mappers.toList(),
            keyers = keyers.toList(),
            lazyFetcherFactories = lazyFetcherFactories.toList(),
            lazyDecoderFactories = lazyDecoderFactories.toList(),
        )

        // Returns the builder's own list rather than a copy, so it reflects later additions.
        fun getDecoderFactories(): List<() -> List<Decoder.Factory>> = lazyDecoderFactories

        fun getFetcherFactories(): List<() -> List<Pair<ImageFetcherFactory<*>, TypeMatcher<*>>>> = lazyFetcherFactories
    }

    fun findDecoder(
        result: SourceResult,
        options: Options,
        imageLoader: ImageLoader,
        startIndex: Int,
    ): Pair<Decoder, Int>? {
        // Indices below startIndex are skipped. Passing 3 after a match at index 2 resumes with
        // the next factory. Returns null when no factory from startIndex on creates a decoder.
        getDecoders().forEachIndexed { i, factory ->
            if (i < startIndex) return@forEachIndexed
            val decoder = factory.create(result, options, imageLoader)
            if (decoder != null) {
                return decoder to i
            }
        }
        return null
    }

    fun findFetcher(
        data: Any,
        options: Options,
        imageLoader: ImageLoader,
        startIndex: Int,
    ): Pair<ImageFetcher, Int>? {
        getFetchers().forEachIndexed { i, pair ->
            if (i < startIndex) return@forEachIndexed
            @Suppress("UNCHECKED_CAST")
            val factory = pair.first as ImageFetcherFactory<Any>
            @Suppress("UNCHECKED_CAST")
            val matcher = pair.second as TypeMatcher<Any>
            // A factory is asked to create a fetcher only when its matcher accepts the data, and a
            // null result moves the scan on to the next entry.
            if (matcher.handles(data)) {
                val fetcher = factory.create(data, options, imageLoader)
                if (fetcher != null) {
                    return fetcher to i
                }
            }
        }
        return null
    }
}
