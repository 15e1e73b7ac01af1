/*
 * Turns timestamps and byte counts into locale-formatted display strings, returning a dash for
 * values treated as unknown.
 */
package unnamed

import java.text.DateFormat
import java.util.Date
import java.util.Locale

public object FormatHelper {
    public fun formatDateTime(epochMillis: Long): String {
        // Zero and negative epochs count as unset.
        if (epochMillis <= 0) return "—"
        val fmt = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            Locale.getDefault()
        )
        return fmt.format(Date(epochMillis))
    }

    /**
     * Human friendly file size.
     * - < 1024 => "N B"
     * - larger => "X.Y KB/MB/GB/..." using 1024 base.
     */
    public fun formatFileSize(bytes: Long): String {
        if (bytes < 0) return "—"
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB", "PB")
        var value = bytes.toDouble()
        // Starting at -1 makes the first division land on KB; the loop stops at PB, so larger
        // values stay above 1024 PB.
        var idx = -1
        while (value >= 1024.0 && idx < units.lastIndex) {
            value /= 1024.0
            idx++
        }
        // Example: 1536 bytes divides once to 1.5 with idx 0, giving "1.5 KB", with the decimal
        // mark set by the locale.
        return String.format(Locale.getDefault(), "%.1f %s", value, units[idx])
    }

    public fun formatUsage(used: Long, total: Long): String =
        "${formatFileSize(used)} / ${formatFileSize(total)}"
}
