/*
 * Gives subclasses a mutable preference field, initialised by calling hk.c().
 */
package unnamed

public abstract class PreferenceViewModel : DepthLimitedNode() {
    public var preference: hk = hk.c()
}
