package unnamed

import android.content.res.Configuration

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.Collections
import java.util.LinkedHashSet

/**
 * Feature audit for Android TV. Lines tagged `UNSUPPORTED` and `DEGRADED` name the features
 * that are missing or limited on the device.
 *
 * Each line is logged once per feature (per process), so pushing the screen back and forth
 * does not spam the log.
 *
 * On a device that is not a TV nothing is logged.
 */
object TvFeatureLogger {
    /**
     * A capability the app had to give up on: the feature does not exist here.
     *
     * @param reachedFrom the flow that led the user there, if known.
     */
    fun reportUnsupported(context: Context, feature: String, reason: String, reachedFrom: String? = null) {
        // The TV check runs first, so off a TV the set is never touched. add returns false for a
        // feature already seen, which silences repeats for the rest of the process.
        if (!isAndroidTv(context) || !degradedFeatures.add(feature)) return
        // Empty when reachedFrom is null, so the line ends right after the reason.
        val trail = reachedFrom?.let { " · reached from $it" } ?: ""
        Log.w(TAG, "UNSUPPORTED · $feature · $reason$trail")
    }

    /**
     * A capability that still works, but only in a limited way on this device.
     */
    fun reportDegraded(context: Context, feature: String, detail: String) {
        // The degraded: prefix keeps this key apart from an unsupported report under the same
        // feature name, so each kind is logged once.
        if (!isAndroidTv(context) || !degradedFeatures.add("degraded:$feature")) return
        Log.w(TAG, "DEGRADED · $feature · $detail")
    }

    /** Logs the device's capability table under the tag `FyloTV`, on a TV only. */
    fun logDeviceInfo(context: Context) {
        // The table below is not deduplicated and prints on every call. Only the reports further
        // down are limited to once.
        if (!isAndroidTv(context)) return

        val pm = context.packageManager
        Log.i(TAG, "===== Fylo on Android TV =====")
        Log.i(TAG, "device: ${Build.MANUFACTURER} ${Build.MODEL}")
        Log.i(TAG, "android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        Log.i(TAG, "leanback: ${pm.hasFeature(PackageManager.FEATURE_LEANBACK)}")
        Log.i(TAG, "touchscreen: ${pm.hasFeature(PackageManager.FEATURE_TOUCHSCREEN)}")
        Log.i(TAG, "camera: ${pm.hasFeature(PackageManager.FEATURE_CAMERA_ANY)}")
        Log.i(TAG, "microphone: ${pm.hasFeature(PackageManager.FEATURE_MICROPHONE)}")
        Log.i(TAG, "wifi: ${pm.hasFeature(PackageManager.FEATURE_WIFI)}")
        Log.i(TAG, "wifi-direct: ${pm.hasFeature(PackageManager.FEATURE_WIFI_DIRECT)}")
        Log.i(TAG, "usb-host: ${pm.hasFeature(PackageManager.FEATURE_USB_HOST)}")
        Log.i(TAG, "fingerprint: ${pm.hasFeature(PackageManager.FEATURE_FINGERPRINT)}")
        Log.i(TAG, "telephony: ${pm.hasFeature(PackageManager.FEATURE_TELEPHONY)}")
        Log.i(TAG, "bluetooth: ${pm.hasFeature(PackageManager.FEATURE_BLUETOOTH)}")
        Log.i(TAG, "pip: ${pm.hasFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)}")
        Log.i(TAG, "watch for lines tagged UNSUPPORTED and DEGRADED as you use the app")
        Log.i(TAG, "==============================")

        // Report the absences that are already known from the device's features.
        if (!pm.hasFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Both scanners need the camera. They are separate keys, so each one logs once.
            reportUnsupported(context, "QR scanner", "no camera on this device")
            reportUnsupported(context, "Document scanner", "no camera on this device")
        }
        if (!pm.hasFeature(PackageManager.FEATURE_MICROPHONE)) {
            reportUnsupported(context, "Voice search", "no microphone on this device")
        }
        if (!pm.hasFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            reportUnsupported(context, "Nearby transfer", "no Wi-Fi Direct on this device")
        }
        if (!pm.hasFeature(PackageManager.FEATURE_FINGERPRINT)) {
            reportDegraded(
                context,
                "Vault and app lock",
                "no fingerprint reader; falls back to the device PIN, and there may be no PIN set on a TV",
            )
        }
        // isAndroidTv counts any device without a touchscreen as a TV, so this report fires on
        // every such device.
        if (!pm.hasFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            reportDegraded(
                context,
                "Whole app",
                "no touchscreen: every drag, swipe, long-press and bottom sheet needs a D-pad equivalent",
            )
        }
    }

    private const val TAG = "FyloTV"

    /** Process-wide: one line per feature no matter how often the user returns to it. */
    private val degradedFeatures: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    @Volatile private var cachedTelevision: Boolean? = null

    private fun PackageManager.hasFeature(feature: String): Boolean = hasSystemFeature(feature)

    fun isAndroidTv(context: Context): Boolean {
        // After the first call the answer is fixed for the process. Later UI mode changes are not
        // picked up, and any later context is ignored.
        cachedTelevision?.let { return it }
        val pm = context.packageManager
        val uiMode =
            (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        // Any one signal is enough, so a device that only lacks a touchscreen is treated as a TV.
        val television =
            uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
                pm.hasFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasFeature(PackageManager.FEATURE_TELEVISION) ||
                !pm.hasFeature(PackageManager.FEATURE_TOUCHSCREEN)
        cachedTelevision = television
        return television
    }
}
