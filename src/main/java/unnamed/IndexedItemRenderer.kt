/*
 * Looks up items at the given index and passes both the index and that item to renderer.
 */
package unnamed

internal class IndexedItemRenderer(renderer:(Int,Any?)->Any?, items:List<*>):Function1<Int,Any?>{
  private val renderer: (Int,Any?)->Any? = renderer
  
  private val items: List<*> = items
  
  override operator fun invoke(index: Int): Any? = renderer.invoke(
         index,
         items.get(index)
      )
}
