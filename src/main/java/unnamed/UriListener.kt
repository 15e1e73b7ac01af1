/*
 * Single-method callback that receives a URI string; as a fun interface it accepts a lambda.
 */
package unnamed

public fun interface UriListener {
    public fun onUri(uri: String)
}
