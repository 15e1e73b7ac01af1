/*
 * Lets callers register and unregister consumers of Configuration values.
 */
package unnamed

import android.content.res.Configuration

interface ConfigurationListenerRegistry {

    fun addConfigurationListener(listener: ValueConsumer<Configuration>)

    fun removeConfigurationListener(listener: ValueConsumer<Configuration>)

}
