/*
 * Immutable one-entry map kept in a two-slot array, with the key at index 0 and the value at index
 * 1. The factory checks both slots before building the map. The key set, the value list and the
 * view from createValues all read that same array through an offset of 0 or 1 and a count of one.
 */
package unnamed;

import java.util.Objects;

import javax.annotation.CheckForNull;

// Map holding exactly one entry, stored as key then value.
public final class SingletonImmutableMap extends FrozenMap {
    public final transient Object[] singleton;

    /**
     * Only the array is kept; the table and size arguments are not stored.
     */
    public SingletonImmutableMap(@CheckForNull Object table, Object[] keysAndValues, int size) {
        this.singleton = keysAndValues;
    }

    /**
     * Reads only slots 0 and 1; a null key or value throws NullPointerException from
     * requireNonNull before the entry check.
     */
    public static SingletonImmutableMap of(int size, Object[] keysAndValues, FrozenMapBuilder builder) {
        Object key = keysAndValues[0];
        Objects.requireNonNull(key);
        Object value = keysAndValues[1];
        Objects.requireNonNull(value);
        EntryChecks.checkEntryNotNull(key, value);
        return new SingletonImmutableMap((Object) null, keysAndValues, 1);
    }

    @Override
    public final FrozenCollection createValueList() {
        return new KeysOrValuesList(this.singleton, 1, 1);
    }

    @Override
    public final FrozenSet createKeySet() {
        return new KeySetView(this, new KeysOrValuesList(this.singleton, 0, 1));
    }

    @Override
    public final FrozenSet createValues() {
        return new EntrySetView(this, this.singleton, 0, 1);
    }

    @Override
    @CheckForNull
    public final Object get(@CheckForNull Object key) {
        Object value;
        // A null key yields null instead of throwing; on a map holding "a"=1, get("a") returns 1
        // and get("b") returns null.
        if (key != null) {
            Object storedKey = this.singleton[0];
            Objects.requireNonNull(storedKey);
            if (storedKey.equals(key)) {
                value = this.singleton[1];
                Objects.requireNonNull(value);
            } else {
                value = null;
            }
        } else {
            value = null;
        }
        if (value == null) {
            return null;
        }
        return value;
    }

    @Override
    public final int size() {
        return 1;
    }
}
