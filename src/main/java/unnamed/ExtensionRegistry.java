/*
 * Looks up message extensions by containing-type identity and field number. It also provides a
 * process-wide registry: EMPTY while disabled, and otherwise one that RegistryLoader loads once.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtensionRegistry {
    public static boolean enabled = true;
    public final Map<RegistryKey, LiteMessage.Extension<?, ?>> extensionsByKey;
    /**
     * volatile makes the double-checked load in getInstance publish a fully built registry to
     * other threads.
     */
    public static volatile ExtensionRegistry generatedInstance = null;
    public static final ExtensionRegistry EMPTY = new ExtensionRegistry(true);

    public static final class RegistryKey {
        public final Object object;
        public final int number;

        public RegistryKey(Object containingType, int number) {
            this.object = containingType;
            this.number = number;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof RegistryKey)) {
                return false;
            } else {
                RegistryKey other = (RegistryKey)obj;
                // Keys compare the containing object by identity, so two equal but distinct type
                // objects give different keys.
                return this.object == other.object && this.number == other.number;
            }
        }

        public int hashCode() {
            // Mixes the identity hash with the number; for the same object, numbers 1 and 2 give
            // hashes that differ by one.
            return System.identityHashCode(this.object) * '\uffff' + this.number;
        }
    }

    public static ExtensionRegistry getInstance() {
        // enabled is read on each call, so setting it to false makes later calls return EMPTY even
        // after a load.
        if (!enabled) {
            return EMPTY;
        } else {
            ExtensionRegistry instance = generatedInstance;
            if (instance == null) {
                synchronized(ExtensionRegistry.class) {
                    // The second read under the lock stops two threads that both saw null from
                    // each loading a registry.
                    instance = generatedInstance;
                    if (instance == null) {
                        generatedInstance = instance = RegistryLoader.loadGenerated();
                    }
                }
            }

            return instance;
        }
    }

    public ExtensionRegistry(boolean empty) {
        // Backed by an immutable empty map, so findExtension on this registry returns null.
        this.extensionsByKey = Collections.emptyMap();
    }

    public ExtensionRegistry() {
        this.extensionsByKey = new HashMap();
    }

    public <ContainingType extends ContainingMessage> LiteMessage.Extension<ContainingType, ?> findExtension(ContainingType containingType, int number) {
        // Returns null when no extension is registered for that type and number.
        return (LiteMessage.Extension<ContainingType, ?>)this.extensionsByKey.get(new RegistryKey(containingType, number));
    }
}
