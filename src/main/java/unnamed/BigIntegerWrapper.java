/*
 * Wraps a BigInteger as a BigIntegerSource that reports version 1, with equality and hash taken
 * from the wrapped value.
 */
package unnamed;

import java.math.BigInteger;

public class BigIntegerWrapper
implements BigIntegerSource {
    public final BigInteger value;

    public BigIntegerWrapper(BigInteger bigInteger) {
        this.value = bigInteger;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public BigInteger getBigInteger() {
        return this.value;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BigIntegerWrapper)) {
            return false;
        }
        BigIntegerWrapper other = (BigIntegerWrapper)object;
        // Throws NullPointerException if this wrapper holds null, since value is never checked.
        return this.value.equals(other.value);
    }

    public int hashCode() {
        return this.value.hashCode();
    }
}
