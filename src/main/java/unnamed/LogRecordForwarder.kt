package unnamed

import java.util.logging.Handler
import java.util.logging.LogRecord

/**
 * A java.util.logging handler that forwards each record's logger name, mapped priority, message
 * and throwable to LogSink; close and flush do nothing.
 */
object LogRecordForwarder : Handler() {
    override fun close() {}

    override fun flush() {}

    override fun publish(record: LogRecord) {
        LogSink.log(
            record.getLoggerName(),
            logPriority(record),
            record.getMessage(),
            record.getThrown()
        )
    }
}
