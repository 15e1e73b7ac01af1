package unnamed

/** Drive storage use and the signed-in account; total is -1 for unlimited storage. */
data class DriveQuota(val used: Long, val total: Long, val user: String?, val email: String?)
