/*
 * Registry that maps an (extension container, field number) key to an extension entry. A shared
 * EMPTY registry backed by an immutable empty map serves getEmptyRegistry. getInstance loads a
 * default registry through RegistryLoader on first use, with double-checked locking on the class
 * and a volatile field. Lookups wrap both arguments in an ExtensionKey.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ExtensionRegistry2 {
    public static final ExtensionRegistry2 EMPTY;
    public static volatile ExtensionRegistry2 defaultInstance;
    public final Map extensionsByKey;

    static {
        EMPTY = new ExtensionRegistry2(true);
    }

    public ExtensionRegistry2() {
        this.extensionsByKey = new HashMap();
    }

    /**
     * The flag is ignored; this form only gives the EMPTY registry an immutable map.
     */
    public ExtensionRegistry2(boolean z) {
        this.extensionsByKey = Collections.EMPTY_MAP;
    }

    public static ExtensionRegistry2 getEmptyRegistry() {
        // ensures the runtime class is initialized
        ProtoRuntime runtime = ProtoRuntime.INSTANCE;
        return ExtensionRegistry2.EMPTY;
    }

    public static ExtensionRegistry2 getInstance() {
        ExtensionRegistry2 registry = ExtensionRegistry2.defaultInstance;
        if(registry == null) {
            synchronized(ExtensionRegistry2.class) {
                // Re-read under the lock so a thread that waited does not load a second registry;
                // volatile makes the stored instance visible to other threads.
                registry = ExtensionRegistry2.defaultInstance;
                if(registry == null) {
                    ProtoRuntime runtime = ProtoRuntime.INSTANCE;
                    ExtensionRegistry2 created = RegistryLoader.load(ExtensionRegistry2.class);
                    registry = ExtensionRegistry2.defaultInstance = created;
                }
            }
        }
        return registry;
    }

    public final ExtensionEntry findExtensionByNumber(ContainingType containingType, int number) {
        // Follows Map.get, so an unregistered pair yields null.
        return (ExtensionEntry)this.extensionsByKey.get(new ExtensionKey(containingType, number));
    }
}
