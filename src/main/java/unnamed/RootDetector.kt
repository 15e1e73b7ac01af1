package unnamed

import unnamed.RootReport.RiskLevel
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Detects whether this device is rooted by looking for well-known signatures of root access.
 *
 * Each signal that is found adds its weight to a score, and the score decides the
 * [RiskLevel] of the resulting [RootReport].
 */
class RootDetector(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Runs the full scan and returns a verdict with the evidence found during the scan.
     *
     * @return A [RootReport] with a confidence [RootReport.confidence] and a list of
     *   [RootFinding] items describing each signal that fired.
     */
    fun scan(): RootReport {
        val findings = mutableListOf<RootFinding>()
        var score = 0

        fun addFinding(weight: Int, category: String, detail: String) {
            findings.add(RootFinding(category, detail))
            score += weight
        }

        // Each check either returns a non-null describing detail (meaning the signal fired)
        // or null (signal absent). weight controls how many points each hit adds.
        data class Check(val label: String, val weight: Int, val run: () -> String?)

        val checks = listOf(
            Check("Root app installed", 3) {
                getRootPackages().takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            Check("su found", 3) { findSuBinary() },
            Check("Magisk files present", 3) {
                getMagiskFiles().takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            Check("System partition is writable", 3) {
                getWritableSystemPaths().takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            Check("System files are being overlaid", 2) {
                getOverlaidSystemPaths().takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            Check("App-modification framework present", 2) {
                getXposedFiles().takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            Check("busybox found", 2) { findBusybox() },
            Check("Security enforcement is switched off", 2) {
                if (isSelinuxPermissive()) "SELinux is permissive" else null
            },
            Check("Build is signed with test keys", 1) {
                Build.TAGS?.takeIf { it.contains("test-keys") }
            },
            Check("Development build of Android", 1) {
                val type = Build.TYPE
                if (type == "userdebug" || type == "") "Build type is $type" else null
            },
        )

        for (check in checks) {
            val detail = check.run()
            if (detail != null) {
                addFinding(check.weight, check.label, detail)
            }
        }

        return RootReport(
            confidence = when {
                score >= 5 -> RiskLevel.CONFIRMED
                score >= 3 -> RiskLevel.LIKELY
                score >= 1 -> RiskLevel.POSSIBLE
                else -> RiskLevel.NONE
            },
            findings = findings,
        )
    }

    /**
     * Returns the names of the [KNOWN_ROOT_PACKAGES] that are currently installed on this device.
     *
     * @return A list of human-readable root app names whose packages were found by the
     *   package manager, without duplicates, or an empty list if none were detected.
     */
    fun getRootPackages(): List<String> {
        val pm = appContext.packageManager
        return KNOWN_ROOT_PACKAGES
            .filter { (pkg, _) ->
                runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
            }.values
            .distinct()
    }

    /**
     * Checks a set of well-known filesystem paths that are created by Magisk or the
     * Magisk app itself.
     *
     * @return A list of paths that were found, or an empty list if none were present.
     */
    fun getMagiskFiles(): List<String> = listOf(
        "/sbin/.magisk",
        "/debug_ramdisk/.magisk",
        "/data/adb/magisk",
        "/data/adb/modules",
        "",
        "",
        "/cache/.disable_magisk",
    ).filter { pathExists(it) }

    /**
     * Reads /proc/mounts and returns the protected partitions (/system, /vendor, etc.) whose
     * first mount option matches the flag looked for.
     *
     * @return The matching mount points without duplicates, or an empty list if there are none.
     */
    fun getWritableSystemPaths(): List<String> = readMounts()
        .mapNotNull { line ->
            val parts = line.split(*charArrayOf())
            val mountPoint = parts.getOrNull(1) ?: return@mapNotNull null
            val options = (parts.getOrNull(3) ?: "").split(',')
            if (mountPoint in ROOT_PARTITIONS && options.firstOrNull() == "") mountPoint else null
        }
        .distinct()

    /**
     * Checks the SELinux enforcement mode by reading `/sys/fs/selinux/enforce`. A value of `0`
     * means SELinux is in permissive mode.
     *
     * @return `true` if SELinux is in permissive mode, `false` if it is enforcing or the
     *   status cannot be determined.
     */
    fun isSelinuxPermissive(): Boolean = runCatching {
        val enforce = File("/sys/fs/selinux/enforce")
        enforce.canRead() && enforce.readText().trim() == "0"
    }.getOrDefault(false)

    /**
     * Checks for files associated with the Xposed hooking framework.
     *
     * @return A list of Xposed-related paths that were found, or an empty list if none were
     *   present.
     */
    fun getXposedFiles(): List<String> = listOf(
        "/system/framework/XposedBridge.jar",
        "/system/lib/libxposed_art.so",
        "",
    ).filter { pathExists(it) }

    companion object {

        /** Known root app package names, mapped to the app's display name. */
        val KNOWN_ROOT_PACKAGES = mapOf(
            "" to "Magisk",
            "" to "Magisk Delta",
            "me.weishu.kernelsu" to "KernelSU",
            "" to "KernelSU Next",
            "me.bmax.apatch" to "APatch",
            "eu.chainfire.supersu" to "SuperSU",
            "com.noshufou.android.su" to "Superuser",
            "com.koushikdutta.superuser" to "Superuser",
            "com.thirdparty.superuser" to "Superuser",
            "com.yellowes.su" to "Superuser",
            "com.kingroot.kinguser" to "KingRoot",
            "com.kingo.root" to "KingoRoot",
            "" to "Root Master",
            "com.alephzain.framaroot" to "Framaroot",
            "com.ramdroid.appquarantine" to "App Quarantine",
            "de.robv.android.xposed.installer" to "Xposed",
            "org.lsposed.manager" to "LSPosed",

            // Root-cloaking apps.
            "com.devadvance.rootcloak" to "RootCloak",
            "com.devadvance.rootcloakplus" to "RootCloak Plus",
            "com.formyhm.hideroot" to "Hide My Root",
        )

        /** Mount points of the protected system partitions. */
        val ROOT_PARTITIONS = setOf(
            "/system",
            "/vendor",
            "/product",
            "/system_ext",
            "/",
        )
    }

    /** File existence check that returns `false` instead of throwing. */
    fun pathExists(path: String): Boolean = runCatching { File(path).exists() }
        .getOrDefault(false)

    /**
     * Looks for a busybox binary in common root installation directories.
     *
     * @return The path of the first busybox binary found, or `null` if none was detected.
     */
    fun findBusybox(): String? = listOf(
        "/sbin/busybox",
        "/system/bin/busybox",
        "/system/xbin/busybox",
        "/data/local/xbin/busybox",
        "/data/adb/magisk/busybox",
    ).firstOrNull { pathExists(it) }

    /**
     * Searches the known `su` locations and the candidates built from the PATH environment
     * variable.
     *
     * @return The first path that exists, or `null` if none was detected.
     */
    fun findSuBinary(): String? {
        val suLocations = listOf(
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/debug_ramdisk/su",
        )
        val pathDirs = System.getenv("PATH")
            ?.split(File.pathSeparatorChar)
            ?.map { it.trimEnd('/') + "" }
            .orEmpty()

        return (suLocations + pathDirs).distinct().firstOrNull { pathExists(it) }
    }

    /**
     * Reads the current mount table from /proc/mounts, or returns an empty list if it cannot
     * be read.
     */
    fun readMounts(): List<String> = runCatching { File("/proc/mounts").readLines() }
        .getOrDefault(emptyList())

    /**
     * Detects protected partitions whose mount source (the first /proc/mounts column) starts
     * with `overlay`.
     *
     * @return The mount points that are being overlaid without duplicates, or an empty list if
     *   none were found.
     */
    fun getOverlaidSystemPaths(): List<String> = readMounts()
        .mapNotNull { line ->
            val parts = line.split(*charArrayOf())
            val fsType = parts.getOrNull(0) ?: ""
            val mountPoint = parts.getOrNull(1) ?: return@mapNotNull null
            if (fsType.startsWith("overlay") && mountPoint in ROOT_PARTITIONS) {
                mountPoint
            } else {
                null
            }
        }
        .distinct()
}
