/*
 * Exposes displayName as a function object that maps a NetworkType to a string.
 */
package unnamed

import androidx.work.NetworkType

internal object DisplayNameFunction : Function1<NetworkType,String>{
  override fun invoke(networkType: NetworkType): String = displayName(networkType)
}
