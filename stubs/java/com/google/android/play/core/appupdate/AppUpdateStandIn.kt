/*
 * STAND-IN for Google Play in-app updates (com.google.android.play:app-update), which is served only
 * by Google's Maven repository and needs the Play Store app. It knows no store: every update check
 * fails as "Play unreachable", so the About screen shows its failure message. Only the members the
 * app calls are here.
 */
package com.google.android.play.core.appupdate

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.install.model.UpdateAvailability

object AppUpdateManagerFactory {
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}

class AppUpdateManager internal constructor() {
    /** Without the Play Store the check can only fail. */
    val appUpdateInfo: AppUpdateInfoTask
        get() = AppUpdateInfoTask(IllegalStateException("Google Play is not available."))

    fun startUpdateFlowForResult(
        info: AppUpdateInfo,
        launcher: ActivityResultLauncher<IntentSenderRequest>,
        options: AppUpdateOptions,
    ): Boolean = throw IllegalStateException("Google Play is not available.")
}

class AppUpdateInfo internal constructor() {
    fun updateAvailability(): Int = UpdateAvailability.UNKNOWN
}

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    companion object {
        fun defaultOptions(appUpdateType: Int): AppUpdateOptions = AppUpdateOptions(appUpdateType)
    }
}

/** The finished check: it calls the failure listeners with [error], at once. */
class AppUpdateInfoTask internal constructor(private val error: Exception) {
    fun addOnSuccessListener(listener: (AppUpdateInfo) -> Unit): AppUpdateInfoTask = this

    fun addOnFailureListener(listener: (Exception) -> Unit): AppUpdateInfoTask {
        listener(error)
        return this
    }
}
