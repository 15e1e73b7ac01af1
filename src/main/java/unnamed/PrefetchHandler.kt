package unnamed

import androidx.compose.foundation.lazy.layout.PrefetchRequest

 /**
  * Handles prefetch requests; by default [onPrefetch] starts the given request.
  */
 public interface PrefetchHandler : PrefetchListener {

     /**
      * Starts a prefetch operation for the specified [prefetchRequest].
      *
      * @param prefetchRequest The [PrefetchRequest] to be started.
      */
     public fun startPrefetch(prefetchRequest: PrefetchRequest)

     /**
      * Cancels the prefetch operation associated with the specified [prefetchRequest].
      *
      * @param prefetchRequest The [PrefetchRequest] to be canceled.
      */
     public fun cancelPrefetch(prefetchRequest: PrefetchRequest)

     /**
      * Every prefetch notification starts work at once. Override this to defer or filter requests;
      * nothing here calls cancelPrefetch.
      */
     override fun onPrefetch(prefetchRequest: PrefetchRequest) {
         startPrefetch(prefetchRequest)
     }
 }
