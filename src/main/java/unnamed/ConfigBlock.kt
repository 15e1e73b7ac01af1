package unnamed


/**
 * An interface for components capable of configuring a [ConfigScope].
 */
@ExperimentalApi
public fun interface ConfigBlock {
    /**
     * Configures the receiving [ConfigScope].
     */
    public fun ConfigScope.configure()
}
