/*
 * Keeps one shared gec built with 0, handed out as l0d of any type through an unchecked cast, and
 * creates fresh gec instances on request.
 */
package unnamed

class ChannelFactory {
    companion object {
        val defaultChannel = gec<Any?>(0)

        fun <K : Any?> getDefaultChannel(): l0d<K> {
            return defaultChannel as l0d<K>
        }

        fun<K : Any?> createChannel(): gec<K> {
            return gec()
        }
    }
}
