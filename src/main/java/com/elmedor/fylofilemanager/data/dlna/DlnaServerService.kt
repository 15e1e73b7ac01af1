/*
 * Keeps the DLNA server running in a foreground service whose ongoing notification shows the
 * server's address. start() requests a foreground start, and onStartCommand promotes the service.
 * It then launches one status collector per instance, which reposts the notification when the
 * address changes and stops the service once the server is no longer running. The notification's
 * Stop action sends StopAction back to onStartCommand, which stops the server in the background
 * and the service at once. The timeout path ends collection, and onDestroy ends it by cancelling
 * the whole scope.
 */
package com.elmedor.fylofilemanager.data.dlna

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elmedor.fylofilemanager.FyloApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the DLNA media server alive while the app is in the background,
 * as PcServerService does for Manage on PC. The notification shows the server's address and has
 * a Stop action; the service stops itself as soon as the server goes down.
 */
class DlnaServerService : Service() {
  /**
   * Collection runs on the main thread, where stopForeground and notify are called; SupervisorJob
   * keeps one failed child from cancelling the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Set while a collector runs, so a repeated start command doesn't add a second one.
   */
  private var collectJob: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = (application as FyloApplication).component.dlnaServerManager
    if (intent?.action == StopAction) {
      manager.stopInBackground()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    val notification = createNotification(manager.status.value.address)
    // startForeground may throw, for example when a foreground start isn't allowed at that moment;
    // the service then stops rather than run unpromoted.
    val started = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(NotificationId, notification)
      }
      true
    } catch (_: RuntimeException) {
      false
    }
    if (!started) {
      stopSelf()
      return START_NOT_STICKY
    }
    if (collectJob == null) {
      collectJob = scope.launch {
        // Only changes of the running flag or the address get past distinctUntilChanged, so other
        // status updates don't repost the notification.
        manager.status
          .map { it.running to it.address }
          .distinctUntilChanged()
          .collect { (running, address) ->
            if (!running) {
              stopForeground(STOP_FOREGROUND_REMOVE)
              stopSelf()
            } else {
              notificationManager().notify(NotificationId, createNotification(address))
            }
          }
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Called when the time limit for this foreground type runs out; the collector is cancelled
   * first, so a late status can't repost the notification.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    collectJob?.cancel()
    collectJob = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    (application as FyloApplication).component.dlnaServerManager.stopInBackground()
  }

  override fun onDestroy() {
    // Cancelling the scope also ends the collector, so clearing the field is enough here.
    collectJob = null
    scope.cancel()
    super.onDestroy()
  }

  private fun createNotification(address: String?): android.app.Notification {
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent across every rebuilt
    // notification.
    val stopPendingIntent = PendingIntent.getService(
      this,
      2,
      Intent(this, DlnaServerService::class.java).setAction(StopAction),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Builder(this, ChannelId)
      .setContentTitle("Sharing media to TVs")
      .setContentText(address ?: "Media server on your Wi-Fi")
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent)
      .build()
  }

  private fun createNotificationChannel() {
    val manager = notificationManager()
    if (manager.getNotificationChannel(ChannelId) != null) return
    manager.createNotificationChannel(
      NotificationChannel(ChannelId, "Media server", NotificationManager.IMPORTANCE_LOW)
        .apply { description = "Shown while Fylo shares media to TVs and players on your Wi-Fi." },
    )
  }

  private fun notificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  companion object {
    private const val ChannelId = "fylo_dlna_server"
    private const val NotificationId = 4_715
    private const val StopAction = "com.elmedor.fylofilemanager.action.STOP_DLNA_SERVER"

    fun start(context: Context) {
      val intent = Intent(context.applicationContext, DlnaServerService::class.java)
      ContextCompat.startForegroundService(context.applicationContext, intent)
    }
  }
}
