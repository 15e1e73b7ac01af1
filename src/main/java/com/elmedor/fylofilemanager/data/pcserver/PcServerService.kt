/*
 * Runs the Manage on PC server as a foreground service and keeps its ongoing notification in step
 * with the state held by PcServerManager. Each start command either handles the Stop action, by
 * stopping the server and the service, or goes foreground with the current URL and begins
 * observing state. The collector reposts the notification when the running flag or URL changes and
 * stops the service once the server is no longer running. When the system's foreground time limit
 * ends the service, onTimeout stops a running server and posts a separate notification that
 * reopens the screen. collectJob is shared across these paths and is cleared in onDestroy and
 * onTimeout.
 */
package com.elmedor.fylofilemanager.data.pcserver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.MainActivity
import com.elmedor.fylofilemanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service for Manage on PC. The [PcServerManager] state is observed and mirrored into
 * the ongoing notification, and the service stops itself as soon as the server goes down (for
 * example when Stop is tapped in the notification).
 */
class PcServerService : Service() {
  /**
   * Main.immediate runs notification updates and stopSelf on the main thread. SupervisorJob keeps
   * one failed child from cancelling the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * A non-null value means a collector is active. startObserving checks it so that repeated start
   * commands never launch a second collector.
   */
  private var collectJob: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val pcServerManager = (application as FyloApplication).component.pcServerManager()
    // The Stop button's PendingIntent delivers this action. It returns before startForeground is
    // called.
    if (intent?.action == StopAction) {
      pcServerManager.stopInBackground()
      removeForeground()
      stopSelf()
      return START_NOT_STICKY
    }

    // startForegroundService requires the service to call startForeground promptly. The first
    // notification therefore uses whatever URL the state holds now, which may be null.
    val notification = createNotification(pcServerManager.state.value.url)
    // If the platform refuses foreground promotion, the service ends at once rather than running
    // in the background.
    if (!startForegroundSafely(notification)) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Removes any shortcut notification left by an earlier timeout, since the server is active
    // again.
    notificationManager().cancel(ShortcutNotificationId)
    startObserving()
    return START_NOT_STICKY
  }

  private fun startObserving() {
    if (collectJob != null) return
    val pcServerManager = (application as FyloApplication).component.pcServerManager()
    collectJob =
      scope.launch {
        // Only the (running, url) pair matters here. distinctUntilChanged skips emissions where
        // other state fields changed but this pair stayed the same.
        pcServerManager.state
          .map { state -> state.running to state.url }
          .distinctUntilChanged()
          .collect { (running, url) ->
            if (!running) {
              removeForeground()
              stopSelf()
            } else {
              val notification = createNotification(url)
              val manager = notificationManager()
              // Reusing NotificationId replaces the foreground notification in place instead of
              // adding a new one.
              manager.notify(NotificationId, notification)
            }
          }
      }
  }

  /**
   * Posted when the foreground-service time limit ends a running server; tapping it reopens
   * Manage on PC through the shortcut deep link.
   */
  private fun showShortcutNotification() {
    // On Android 13 and later, posting requires POST_NOTIFICATIONS. Without it, the shortcut is
    // skipped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    val openIntent =
      Intent(this, MainActivity::class.java).apply {
        action = "com.elmedor.fylofilemanager.action.SHORTCUT"
        data = Uri.parse("fylo://shortcut/pc")
        addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
      }
    val openPendingIntent = PendingIntent.getActivity(
      this, ShortcutNotificationId,
      openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val body = getString(R.string.pc_server_shortcut_notification_text)
    val notification = NotificationCompat.Builder(this, ChannelId)
      .setContentTitle(getString(R.string.pc_server_shortcut_notification_title))
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setSmallIcon(android.R.drawable.stat_sys_upload_done)
      .setContentIntent(openPendingIntent)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .build()
    // Failures from notify are swallowed, because the service is already stopping when this runs.
    runCatching { notificationManager().notify(ShortcutNotificationId, notification) }
  }

  private fun startForegroundSafely(notification: android.app.Notification): Boolean =
    try {
      // From Android 10 the foreground type is passed explicitly, and it must match the type
      // declared for the service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(NotificationId, notification)
      }
      true
    } catch (_: RuntimeException) {
      // Foreground-service start can be rejected; the caller then stops the service.
      false
    }

  /**
   * Cancelling the collector first keeps it from reacting to the server shutting down and calling
   * stopSelf again. The running check ensures the shortcut is posted only if a live server was
   * actually cut off.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    collectJob?.cancel()
    collectJob = null
    removeForeground()
    stopSelf()
    val pcServerManager = (application as FyloApplication).component.pcServerManager()
    if (pcServerManager.state.value.running) {
      pcServerManager.stopInBackground()
      showShortcutNotification()
    }
  }

  private fun removeForeground() {
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  override fun onDestroy() {
    // scope.cancel also cancels the collector, so clearing the reference is all that is needed
    // here.
    collectJob = null
    scope.cancel()
    super.onDestroy()
  }

  private fun createNotification(url: String?): android.app.Notification {
    val stopIntent =
      Intent(this, PcServerService::class.java)
        .setAction(StopAction)
    val stopPendingIntent =
      PendingIntent.getService(
        this,
        2,
        stopIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    // setOnlyAlertOnce keeps URL updates from alerting again. FOREGROUND_SERVICE_IMMEDIATE shows
    // the notification without the platform's display delay.
    return NotificationCompat.Builder(this, ChannelId)
      .setContentTitle("Manage on PC is active")
      .setContentText(url ?: "Serving files on your Wi-Fi")
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .addAction(
        android.R.drawable.ic_menu_close_clear_cancel,
        "Stop",
        stopPendingIntent
      )
      .build()
  }

  private fun createNotificationChannel() {
    val manager = notificationManager()
    // An existing channel is left untouched, so user changes to it survive.
    if (manager.getNotificationChannel(ChannelId) != null) return
    val channel =
      NotificationChannel(ChannelId, "Manage on PC", NotificationManager.IMPORTANCE_LOW)
        .apply { description = "Shown while Fylo is sharing files to a desktop browser over Wi-Fi." }
    manager.createNotificationChannel(channel)
  }

  private fun notificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  companion object {
    private const val ChannelId = "fylo_pc_server"
    private const val NotificationId = 4_712
    /**
     * Evaluates to 4714. It serves as both the shortcut's notification id and its PendingIntent
     * request code.
     */
    private const val ShortcutNotificationId = NotificationId + 2
    private const val StopAction = "com.elmedor.fylofilemanager.action.STOP_PC_SERVER"

    /**
     * Both the intent and the start call use the application context, so no caller's Activity
     * context is held. onStartCommand meets the startForeground requirement.
     */
    fun start(context: Context) {
      val intent = Intent(context.applicationContext, PcServerService::class.java)
      ContextCompat.startForegroundService(context.applicationContext, intent)
    }
  }
}
