package unnamed

/** A runnable that records its submission time and a task context flag. */
abstract class ScheduledTask(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: Boolean
) : Runnable {
    /**
     * The no-argument form starts with submission time zero and the flag false.
     */
    constructor() : this(0L, false)
}
