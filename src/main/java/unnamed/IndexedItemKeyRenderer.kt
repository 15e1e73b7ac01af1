/*
 * Maps an index to renderer(index, items[index]), so callers that supply only an index still get
 * per-item data.
 */
package unnamed

internal class IndexedItemKeyRenderer(renderer:(Int,Any?)->Any?, items:List<*>):Function1<Int,Any?>{
  private val renderer: (Int,Any?)->Any? = renderer
  
  private val items: List<*> = items
  
  override operator fun invoke(index: Int): Any? = renderer.invoke(
         index,
         items.get(index)
      )
}
