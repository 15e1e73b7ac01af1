/*
 * Requires a lifecycle holder to expose a Store.
 */
package unnamed

public interface HasStore : LifecycleHolder {
    val store: Store
}
