/*
 * Extension functions that keep, per View, a pooling-container flag and a ListenerList in view
 * tags. Releasing notifies the listeners of each view from descendants() or children().
 * isWithinPoolingContainer walks the parent chain and checks the flag on ancestors only, never on
 * the view itself.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

public fun View.addPoolingContainerListener(listener: PoolReleaseListener): Unit {
  getPoolingContainerListenerHolder().addListener(listener)
}

public fun View.releaseDescendantPoolingContainers(): Unit {
  for (descendant in descendants()) {
    descendant.getPoolingContainerListenerHolder().notifyListeners()
  }
}

public fun ViewGroup.releaseChildPoolingContainers(): Unit {
  for (child in children()) {
    child.getPoolingContainerListenerHolder().notifyListeners()
  }
}

public fun View.removePoolingContainerListener(listener: PoolReleaseListener): Unit {
  getPoolingContainerListenerHolder().removeListener(listener)
}

public fun View.setPoolingContainer(value: Boolean): Unit {
  setTag(isPoolingContainerTagKey, value)
}

public val View.isPoolingContainer: Boolean
  get() = getTag(isPoolingContainerTagKey) as? Boolean ?: false

public val View.isWithinPoolingContainer: Boolean
  get() {
    var parent = getParent()
    while (parent != null) {
      if (parent is View && parent.isPoolingContainer) {
        return true
      }
      parent = parent.getParent()
    }
    return false
  }

/**
 * The holder is created on first use and stored in the tag, so later add, remove and notify calls
 * on the same view share one list.
 */
private fun View.getPoolingContainerListenerHolder(): ListenerList =
    (getTag(listenerHolderTagKey) as ListenerList?) ?: run {
      val newHolder = ListenerList()
      setTag(listenerHolderTagKey, newHolder)
      newHolder
    }

private val listenerHolderTagKey: Int = R.id.pooling_listener_holder_tag

private val isPoolingContainerTagKey: Int = R.id.is_pooling_container_tag
