package unnamed;

public final class TimedException extends Exception {
    public final long timeMs;

    public TimedException(String str) {
        this(str, -9223372036854775807L);
    }

    public TimedException(String str, long timeMs) {
        super(str);
        this.timeMs = timeMs;
    }

    public TimedException(Throwable th) {
        this(th, -9223372036854775807L);
    }

    public TimedException(Throwable th, long timeMs) {
        super(th);
        this.timeMs = timeMs;
    }

    public static TimedException wrap(Exception exc) {
        return wrapWithTime(exc, -9223372036854775807L);
    }

    public static TimedException wrapWithTime(Exception exc, long timeMs) {
        return exc instanceof TimedException ? (TimedException) exc : new TimedException(exc, timeMs);
    }
}
