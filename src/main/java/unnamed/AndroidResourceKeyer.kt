package unnamed

import coil3.Uri
import coil3.key.Keyer
import coil3.request.Options

/** A [Keyer] that adds the current resource configuration to the key of `android.resource` URIs. */
class AndroidResourceKeyer : Keyer<Uri> {

    override fun key(data: Uri, options: Options): String? {
        if (data.scheme == "android.resource") {
            // Resources can vary with configuration, so a configuration change yields a distinct
            // cache key.
            return "$data:${options.context.resources.configuration.describe()}"
        }
        return null
    }
}
