/*
 * Lazily creates one shared SingletonHolder; the method is synchronized, so concurrent first calls
 * still create only one.
 */
package unnamed;

public final class SingletonHolder {
    /**
     * Public and mutable, so assigning it changes what later getInstance calls return.
     */
    public static SingletonHolder instance;

    public static synchronized SingletonHolder getInstance() {
        SingletonHolder h = instance;
        if (h == null) {
            instance = h = new SingletonHolder();
            return h;
        }
        return h;
    }
}
