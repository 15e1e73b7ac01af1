package unnamed



import java.io.InputStream

/**
 * Lazily created [Service] instance.
 */
val service: Service get() = serviceInstance()

/**
 * The default lazy is synchronized, so the factory runs only once even when first calls race.
 */
private val serviceLazy = lazy { ServiceFactory.create(ServiceKey::class.java) }

private val initLock = Any()

/**
 * Returns the lazily created [Service].
 */
fun serviceInstance(): Service = serviceLazy.value

/**
 * Wraps this channel into an [InputStream], optionally bound to [parent].
 */
fun ReadChannel.wrapStream(parent: ParentHandle? = null): InputStream = ChannelInputStream(parent, this)

private val storeLock = Any()
