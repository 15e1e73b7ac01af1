/*
 * Abstract exception whose constructor forwards the fragment and message to eal.
 */
package unnamed

public abstract class FragmentStateException(fragment: gv7, message: String?) :
    eal(fragment, message)
