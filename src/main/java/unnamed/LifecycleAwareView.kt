/*
 * Marks the p0 and q0 overrides final while leaving their behaviour to the superclass.
 */
package unnamed

import android.content.Context

open class LifecycleAwareView(context: Context) : sic(context) {

    public final override fun p0(owner: y0b) {
        super.p0(owner)
    }

    public final override fun q0(viewModelStore: n7l) {
        super.q0(viewModelStore)
    }
}
