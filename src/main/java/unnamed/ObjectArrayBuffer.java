/*
 * Holds buffer state: a values array of length 4, a size of 0 and an isFull flag.
 */
package unnamed;

public class ObjectArrayBuffer extends ObjectBufferBase {
    public boolean isFull;
    public Object[] values;
    public int size;

    public ObjectArrayBuffer(int i) {
        this.values = new Object[4];
        this.size = 0;
    }
}
