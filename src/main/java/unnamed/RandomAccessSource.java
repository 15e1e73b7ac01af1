/*
 * Reads a file through a read-only RandomAccessFile as a SeekableSource, letting callers move the
 * position and read exact byte counts. The constructor and close rethrow checked exceptions
 * without declaring them.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessSource
implements SeekableSource {
    public final RandomAccessFile file;

    public RandomAccessSource(File file) {
        try {
            String mode = "r";
            // Mode r opens the file read-only; a missing file throws FileNotFoundException, which
            // is rethrown unchecked.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, mode);
            this.file = randomAccessFile;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public int read(byte[] buffer, int length) throws IOException {
        // readFully fills buffer from index 0 or throws EOFException, so the returned count equals
        // length.
        this.file.readFully(buffer, 0, length);
        return length;
    }

    @Override
    public void close() {
        try {
            this.file.close();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public long getPosition() throws IOException {
        // The position is the byte offset from the start of the file.
        return this.file.getFilePointer();
    }

    @Override
    public void setPosition(long position) throws IOException {
        long target = position;
        // Seeking past the end is allowed; the next read then reaches end of file and throws.
        this.file.seek(target);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
