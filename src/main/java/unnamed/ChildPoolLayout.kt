/*
 * Hands each item a child view from a pool that starts with one view. A released view is reused
 * first; otherwise a new view is added while nextIndex is past the list, or else the view at
 * nextIndex is taken from its current item. This view reports 0×0 and does no layout.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup

class ChildPoolLayout(context: Context) : ViewGroup(context) {
	private val cycleLength = 5
	private val children = mutableListOf<PoolChildView>()
	private val freeViews = mutableListOf<PoolChildView>()
	private val assignments = ViewAssignments()
	private var nextIndex = 0

	init {
		clipChildren = false
		val initialView = PoolChildView(context).also(::addView)
		children.add(initialView)
		freeViews.add(initialView)
		nextIndex = 1
		setTag(R.id.pool_container_tag, true)
	}

	fun release(item: PoolItem) {
		item.recycle()
		assignments.get(item)?.let { view ->
			view.reset()
			assignments.remove(item)
			freeViews.add(view)
		}
	}

	fun obtainView(item: PoolItem): PoolChildView {
		// An item that already holds a view gets the same one back.
		assignments.get(item)?.let { return it }

		val view = freeViews.removeFirstOrNull() ?: run {
			if (nextIndex > children.lastIndex) {
				PoolChildView(context).also {
					addView(it)
					children.add(it)
				}
			} else {
				children[nextIndex].also { recycledView ->
					assignments.keyOf(recycledView)?.let { oldItem ->
						oldItem.recycle()
						assignments.remove(oldItem)
						recycledView.reset()
					}
				}
			}.also {
				// With cycleLength 5, nextIndex runs 1, 2, 3, 4, 0, 1 and so on. The list
				// therefore stops growing at five views, and after that each obtain takes slots
				// over in that order.
				if (nextIndex < cycleLength - 1) {
					nextIndex++
				} else {
					nextIndex = 0
				}
			}
		}
		assignments.put(item, view)
		return view
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Always 0×0, and onLayout and requestLayout do nothing, so this container never positions
		// its children.
		setMeasuredDimension(0, 0)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

	override fun requestLayout() = Unit
}
