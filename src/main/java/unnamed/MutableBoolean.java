package unnamed;

import java.io.Serializable;

/**
 * A mutable {@code boolean} wrapper class.
 */
public final class MutableBoolean implements Serializable {

    /** The mutable value. */
    public boolean value;

    /**
     * String representation of the {@code MutableBoolean} value.
     *
     * @return the value of this MutableBoolean
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
