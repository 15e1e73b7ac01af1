package unnamed

import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.addPoolingContainerListener
import androidx.customview.poolingcontainer.isWithinPoolingContainer
import androidx.customview.poolingcontainer.removePoolingContainerListener

/**
 * Strategy for disposing the composition of an [AbstractComposeView].
 */
fun interface ViewCompositionStrategy {
    /**
     * Installs the strategy on [view].
     *
     * @return an action that uninstalls the strategy.
     */
    fun install(view: AbstractComposeView): () -> Unit

    companion object {
        /**
         * The default disposes on window detach or on release from a pool.
         */
        fun getDefault(): ViewCompositionStrategy = DisposeOnDetachedFromWindowOrReleasedFromPool
    }

    /**
     * Disposes the composition when the view is detached from the window while not inside a
     * pooling container, or when it is released from its pooling container.
     */
    object DisposeOnDetachedFromWindowOrReleasedFromPool : ViewCompositionStrategy {
        override fun install(view: AbstractComposeView): () -> Unit {
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                }

                // Inside a pooling container a detach can be temporary, so the composition is kept
                // for reuse.
                override fun onViewDetachedFromWindow(v: View) {
                    // Views in a pooling container are disposed when released from the pool instead
                    if (!view.isWithinPoolingContainer) {
                        view.disposeComposition()
                    }
                }
            }
            view.addOnAttachStateChangeListener(listener)
            // Release from the pool disposes the composition whether or not the view is attached.
            val poolingContainerListener = PoolingContainerListener { view.disposeComposition() }
            view.addPoolingContainerListener(poolingContainerListener)
            // Uninstalling removes both listeners but does not dispose the composition itself.
            return {
                view.removeOnAttachStateChangeListener(listener)
                view.removePoolingContainerListener(poolingContainerListener)
            }
        }
    }
}
