/*
 * Checked exception that carries a time in milliseconds, set to C.TIME_UNSET when none is given.
 * The wrap helpers reuse an exception that is already a TimedException and wrap any other
 * exception as the cause.
 */
package unnamed;

import androidx.media3.common.C;

public final class TimedException extends Exception {
    public final long timeMs;

    public TimedException(String message) {
        this(message, C.TIME_UNSET);
    }

    public TimedException(String message, long timeMs) {
        super(message);
        this.timeMs = timeMs;
    }

    public TimedException(Throwable cause) {
        this(cause, C.TIME_UNSET);
    }

    public TimedException(Throwable cause, long timeMs) {
        super(cause);
        this.timeMs = timeMs;
    }

    public static TimedException wrap(Exception exception) {
        return wrapWithTime(exception, C.TIME_UNSET);
    }

    public static TimedException wrapWithTime(Exception exception, long timeMs) {
        // An exception that is already a TimedException is returned with its own timeMs, and the
        // timeMs argument is ignored.
        return exception instanceof TimedException ? (TimedException) exception : new TimedException(exception, timeMs);
    }
}
