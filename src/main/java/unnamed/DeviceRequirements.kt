/*
 * Decides whether a device may run the on-device model features and, when it may not, gives the
 * user-facing reason. checkDevice rejects devices without the arm64-v8a ABI and devices flagged as
 * low-RAM. checkDeviceWithBudget adds a check of the memory free right now. admit sits between the
 * two and requires a floor of physical RAM: 5 GiB for local chat and 3 GiB for fast chat. Every
 * check returns the first failing GateResult, so a later check runs only when the earlier ones
 * pass.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Device checks for the on-device models: 64-bit ARM, not a low-RAM device, enough memory. */
object DeviceRequirements {
    private const val GIB = 1024L * 1024L * 1024L

    fun checkDevice(context: Context, featureName: String): GateResult {
        // SUPPORTED_ABIS lists every ABI the device can run, so a device that also runs 32-bit
        // code still passes as long as arm64-v8a is among them.
        if (Build.SUPPORTED_ABIS.none { it.equals("arm64-v8a", ignoreCase = true) }) {
            return GateResult(false, "$featureName requires a 64-bit ARM device.")
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (manager.isLowRamDevice) return GateResult(false, "$featureName is disabled on Android low-RAM devices.")
        return GateResult(true)
    }

    /** The device check, then enough free memory now for a working set of workingBytes. */
    fun checkDeviceWithBudget(context: Context, featureName: String, workingBytes: Long): GateResult {
        val device = checkDevice(context, featureName)
        if (!device.allowed) return device
        val memory = memoryInfo(context)
        // availMem is the memory free at this moment, so the same call can pass or fail as other
        // apps start or stop.
        if (memory.availMem < workingBytes) {
            return GateResult(false, "Close other apps: $featureName needs about ${StorageRequirements.formatBytes(workingBytes)} of free memory.")
        }
        return GateResult(true)
    }

    fun admitLocalChat(context: Context, featureName: String, workingBytes: Long): GateResult =
        admit(context, featureName, workingBytes, 5L * GIB)

    fun admitFastChat(context: Context, featureName: String, workingBytes: Long): GateResult =
        admit(context, featureName, workingBytes, 3L * GIB)

    /**
     * The order is device checks, then total RAM, then free memory, so the message shown belongs
     * to the first check that fails.
     */
    private fun admit(context: Context, featureName: String, workingBytes: Long, minimumTotalBytes: Long): GateResult {
        val device = checkDevice(context, featureName)
        if (!device.allowed) return device
        if (memoryInfo(context).totalMem < minimumTotalBytes) {
            // Integer division prints the floor of the GiB count: 5L * GIB shows as 5 and 3L * GIB
            // as 3.
            return GateResult(false, "$featureName requires at least ${minimumTotalBytes / GIB} GB physical RAM.")
        }
        return checkDeviceWithBudget(context, featureName, workingBytes)
    }

    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
    }
}
