package unnamed

/** Formats a number of seconds as "42s", "3m 5s" or "2h 14m". */
fun formatDuration(seconds: Long): String {
    if (seconds < 60L) {
        return "" + seconds + "s"
    }
    if (seconds < 3600L) {
        // For example, 185 gives 185 / 60 = 3 and 185 % 60 = 5, that is "3m 5s".
        return "" + seconds / 60L + "m " + seconds % 60L + "s"
    }
    // Seconds are dropped past an hour: 8040 gives 2 h and 240 s, that is "2h 4m".
    return "" + seconds / 3600L + "h " + seconds % 3600L / 60L + "m"
}
