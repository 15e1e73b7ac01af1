package unnamed

import java.lang.management.ManagementFactory

object DebugGuard {
    /** True when the VM was started with a JDWP agent in its arguments. */
    val isDebuggerAttached: Boolean by lazy {
        // Any failure reading the VM arguments counts as no debugger attached.
        runCatching {
            ManagementFactory.getRuntimeMXBean()
                .inputArguments.toString().contains("jdwp")
        }.getOrDefault(false)
    }
}
