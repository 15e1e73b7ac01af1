/*
 * Tracks a read limit that starts at Integer.MAX_VALUE; popLimit installs a new limit and returns
 * the one it replaced.
 */
package unnamed;

public class BoundedByteReader extends ByteReaderBase {
    public int currentLimit;

    public BoundedByteReader(byte[] buf, int i, int length, boolean z, ReaderOptions options) {
        super(null);
        this.currentLimit = Integer.MAX_VALUE;
    }

    public final int popLimit(int i) {
        int previousLimit = this.currentLimit;
        this.currentLimit = i;
        return previousLimit;
    }
}
