package unnamed

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs shell commands as root through `su`.
 *
 * Every failure degrades into a null answer, never into a crash: `su` may not
 * be installed, may run but not as root, or may never finish (for example
 * while waiting on a superuser prompt). The reason is kept for diagnostics.
 */
object SuShell {

    /** Granted answer: null until we have actually probed for root. */
    @Volatile
    var granted: Boolean? = null
        private set

    /** Why the last command did not run, so the caller can show the user. */
    @Volatile
    private var lastError: String? = null

    /** Raw output of the root probe, kept for the on-screen diagnostics. */
    @Volatile
    private var idOutput: String? = null

    /** Whether the last command gave up waiting rather than finishing. */
    @Volatile
    private var timedOut: Boolean = false

    private const val MAX_OUTPUT_BYTES = 8 * 1024 * 1024

    /**
     * Run [command] as root and return its output, or null on any failure.
     *
     * `timeoutMs` matters: if `su` is waiting on a superuser consent dialog the
     * process never finishes, so the command gives up and reports that instead.
     */
    fun runAsRoot(command: String, timeoutMs: Long): String? {
        return try {
            lastError = null
            timedOut = false
            // Stderr is merged so one reader drains both streams.
            val process = ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true)
                .start()

            val out = StringBuilder()
            val overflow = AtomicBoolean(false)
            // Output is drained on its own thread while waitFor runs, so a full pipe buffer cannot
            // block the child and turn a large result into a timeout.
            val reader = Thread {
                try {
                    process.inputStream.bufferedReader().use { r ->
                        val buf = CharArray(8192)
                        while (true) {
                            val n = r.read(buf)
                            if (n < 0) break
                            synchronized(out) {
                                // A chunk that would pass the cap is dropped whole rather than
                                // appended in part, and reading stops after it.
                                if (out.length + n > MAX_OUTPUT_BYTES) {
                                    overflow.set(true)
                                } else {
                                    out.appendRange(buf, 0, n)
                                }
                            }
                            if (overflow.get()) break
                        }
                    }
                } catch (_: Throwable) {
                }
            }.apply {
                name = "fylo-su-drain"
                // Daemon, so a drain thread stuck on an open pipe cannot keep the process alive.
                isDaemon = true
                start()
            }

            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) {
                timedOut = true
                process.destroyForcibly()
                // Stop the drain thread that is still blocked on the output.
                reader.interrupt()
                lastError =
                    "su did not finish within ${timeoutMs}ms " +
                        "— most likely waiting on a superuser prompt"
                return null
            }
            // Bounded wait so a pipe that stays open cannot block here forever.
            reader.join(1000L)
            if (overflow.get()) {
                lastError = "output exceeded the cap; folder too large to list this way"
                return null
            }
            // The lock is still needed because the bounded join may return while the drain thread
            // is running.
            val text = synchronized(out) { out.toString() }

            // A non-zero exit that still printed something returns the text, so partial output
            // (such as a listing where some entries could not be read) is kept.
            if (process.exitValue() != 0 && text.isBlank()) {
                lastError = "su exited ${process.exitValue()} with no output"
                null
            } else {
                text
            }
        } catch (t: Throwable) {
            // `su` missing => ENOENT from exec, which is an IOException.
            lastError = when {
                t is IOException && (t.message ?: "").contains("No such file") ->
                    "no su on this device — it is not rooted, so this route cannot work here"
                else -> "${t.javaClass.simpleName}: ${t.message ?: "no message"}"
            }
            null
        }
    }

    /** Cached probe for whether root is actually reachable. */
    fun checkRoot(): Boolean {
        // A cached false is returned as well; only reset() makes the probe run again.
        granted?.let { return it }
        val out = runAsRoot("id", timeoutMs = 20000L)
        idOutput = out?.trim()?.take(200)
        val ok = out?.contains("uid=0") == true
        if (!ok) {
            lastError = when {
                // Keeps the more specific reason runAsRoot recorded, falling back only when it
                // left none.
                out == null -> lastError ?: "su did not run (no binary, or the request was denied)"
                else -> "su ran but not as root: ${out.trim().take(120)}"
            }
        }
        // A timed-out probe is not cached, so it is retried next time.
        if (ok || !timedOut) granted = ok
        return ok
    }

    /** Forget the cached answer so the probe runs again. */
    fun reset() {
        granted = null
        lastError = null
        idOutput = null
        timedOut = false
    }

    /** What the last probe saw, for the on-screen diagnostics. */
    fun describeState(): String {
        // Read once so the probed and granted lines agree even if another thread changes it.
        val g = granted
        return buildString {
            appendLine("  probed: ${g != null}")
            appendLine("  granted: ${g ?: "not asked yet"}")
            appendLine("  id output: ${idOutput ?: "none"}")
            appendLine("  timed out: $timedOut")
            appendLine("  last error: ${lastError ?: "none"}")
        }
    }

    /**
     * One line per direct child: `TYPE|size|mtime|path`, where TYPE is the
     * `stat -c %F` word. `find` stderr is silenced.
     */
    fun listFolder(path: String): List<String>? =
        runAsRoot(
            "find ${shellQuote(path)} -maxdepth 1 -mindepth 1 " +
                "-exec stat -c '%F|%s|%Y|%n' {} + 2>/dev/null",
            timeoutMs = 15000L
        )?.lineSequence()?.filter { it.isNotBlank() }?.toList()

    /** Size, mtime and file type in one root `stat`, as a `TYPE|size|mtime|path` line. */
    fun statPath(path: String): String? =
        runAsRoot("stat -c '%F|%s|%Y|%n' ${shellQuote(path)} 2>/dev/null", timeoutMs = 4000L)
            ?.lineSequence()
            ?.firstOrNull { it.isNotBlank() }

    /** Copy [source] to [destination] as root and make the copy private (mode 600). */
    fun copyAsRoot(source: String, destination: String): Boolean {
        val out = runAsRoot(
            "cp -f ${shellQuote(source)} ${shellQuote(destination)} " +
                "2>/dev/null && chmod 600 ${shellQuote(destination)} 2>/dev/null && echo FYLO_OK",
            timeoutMs = 120000L
        )
        // The marker is echoed only when both cp and chmod succeeded, and stderr is discarded, so
        // its presence is the only success signal.
        return out?.contains("FYLO_OK") == true
    }

    /** Single-quote for the root shell — every `'` in the path must survive the round trip. */
    fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"
}
