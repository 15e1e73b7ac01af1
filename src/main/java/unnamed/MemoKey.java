/*
 * Cache key that pairs an owner, compared by identity, with parameters compared by equals.
 * hashCode follows the same split, using the owner's identity hash, so two keys that are equal
 * always hash alike.
 */
package unnamed;

public final class MemoKey {
    public final MemoOwner owner;
    public final MemoParams key;

    public MemoKey(MemoOwner owner, MemoParams key) {
        this.owner = owner;
        this.key = key;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof MemoKey)) {
            return false;
        }
        MemoKey memoKey = (MemoKey) obj;
        // Owners match only when they are the same object, even if their equals would say
        // otherwise.
        if (memoKey.owner != this.owner) {
            return false;
        }
        MemoParams key = this.key;
        MemoParams key2 = memoKey.key;
        // The same reference, including both being null, counts as equal; only one null does not.
        if (key2 == key) {
            return true;
        }
        if (key2 == null || key == null) {
            return false;
        }
        return key2.equals(key);
    }

    public final int hashCode() {
        int identityHashCode = System.identityHashCode(this.owner);
        MemoParams key = this.key;
        // With owner identity hash h and key hash k, the result is h + (k + 41) * 41; for k = 0
        // that is h + 1681. A null key gives just h, and int overflow wraps silently.
        return key != null ? identityHashCode + (key.hashCode() + 41) * 41 : identityHashCode;
    }

    @Override
    public final String toString() {
        return "MemoKey(" + owner + "@" + System.identityHashCode(owner) + "," + key + ")";
    }
}
