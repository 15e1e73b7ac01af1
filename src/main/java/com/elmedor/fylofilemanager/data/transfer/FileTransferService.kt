/*
 * Runs background copies and moves as a foreground service that mirrors the transfer queue in one
 * ongoing notification. Each start enters the foreground first and stops itself if that is
 * refused; it then collects the queue's transfers flow on the main thread. For each emission it
 * updates the wake lock, the progress bar and the title, and it stops once no unfinished transfer
 * remains. The notification's Cancel action comes back to onStartCommand and cancels the whole
 * queue. On a foreground timeout the queue is paused and a separate, tappable notice is posted.
 */
package com.elmedor.fylofilemanager.data.transfer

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
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.MainActivity
import com.elmedor.fylofilemanager.StringIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.TransferStatus

/**
 * Foreground service that shows the progress of background copies and moves in a
 * notification and holds a partial wake lock while transfers are running or queued.
 */
class FileTransferService : Service() {

    /**
     * Main.immediate keeps notification and wake-lock calls on the main thread; the SupervisorJob
     * scope is cancelled in onDestroy, which ends the collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A non-null value means a collector is already running, so startObserving does nothing on
     * later starts.
     */
    private var tickerJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val component = (application as FyloApplication).component
        val queue = component.transferQueue()

        // This action comes only from the Cancel button that createNotification adds.
        if (intent?.action == ACTION_CANCEL_TRANSFER) {
            // The service enters the foreground before cancelling so the notification shows
            // "Cancelling…" until the queue empties.
            val started = startForegroundSafely(createNotification(null, "Cancelling…"))
            queue.cancelAll()
            // Keep observing so the notification is removed once the transfers end.
            if (started) {
                startObserving()
            } else {
                stopSelf()
            }
            return START_NOT_STICKY
        }

        // If startForeground throws, for example when a foreground start is not allowed, the
        // service stops instead of running without a notification.
        if (!startForegroundSafely(createNotification(null, "Preparing transfer…"))) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A new start clears any earlier timeout notice posted by showTransfersNotification.
        getNotificationManager().cancel(TRANSFER_ATTENTION_NOTIFICATION_ID)
        startObserving()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        setWakeLockHeld(false)
        // The job itself is not cancelled here; scope.cancel on the next line ends it.
        tickerJob = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the foreground service runs out of time: releases the wake lock, stops
     * observing, drops the foreground notification and stops, then pauses the queue and
     * posts a notification if any transfer was still unfinished.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        setWakeLockHeld(false)
        tickerJob?.cancel()
        tickerJob = null
        removeForeground()
        stopSelf()
        val queue = (application as FyloApplication).component.transferQueue()
        // Only unfinished transfers count, so a queue that holds only finished items is not paused
        // and no notice is posted.
        val active = queue.transfers.value.any { !it.isFinished }
        if (active) {
            queue.pauseAll()
            showTransfersNotification()
        }
    }

    private fun startObserving() {
        if (tickerJob != null) return
        val component = (application as FyloApplication).component
        val queue = component.transferQueue()
        tickerJob = scope.launch {
            // The next emission is handled only after the 500 ms delay below, which limits
            // notification updates to about two per second.
            queue.transfers.collect { transfers ->
                    val active = transfers.filterNot { it.isFinished }
                    // The lock is held only while some unfinished transfer is running or queued;
                    // if every active transfer is paused, the lock is released but the
                    // notification stays.
                    setWakeLockHeld(
                        active.any {
                            it.status == TransferStatus.RUNNING ||
                                it.status == TransferStatus.QUEUED
                        },
                    )
                    if (active.isEmpty()) {
                        // No unfinished transfers: drop the foreground notification and stop.
                        removeForeground()
                        stopSelf()
                        // This return ends only the current emission; the collector keeps running,
                        // and tickerJob stays set until the service is destroyed.
                        return@collect
                    }
                    val totalBytes = active.sumOf { it.totalBytes }
                    val movedBytes = active.sumOf { it.movedBytes }
                    // For example, 30 MB moved of 120 MB gives 0.25; a total of 0 gives null,
                    // which shows an indeterminate bar.
                    val progress = if (totalBytes > 0) {
                        (movedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
                    } else {
                        null
                    }
                    val title = if (active.size == 1) {
                        active.first().label
                    } else {
                        "${active.size} transfers running"
                    }
                    showNotification(createNotification(progress, title))
                    delay(500)
            }
        }
    }

    /**
     * On Q and later the dataSync foreground type is passed. Callers receive false instead of an
     * exception and stop the service.
     */
    private fun startForegroundSafely(notification: Notification): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                TRANSFER_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(TRANSFER_NOTIFICATION_ID, notification)
        }
        true
    } catch (e: RuntimeException) {
        false
    }

    /**
     * Holds a partial wake lock (at most one hour) while [held] is true and releases it
     * otherwise. A failed acquire or release is ignored.
     */
    private fun setWakeLockHeld(held: Boolean) {
        val current = wakeLock
        if (held) {
            // A lock that is already held is kept, so repeated emissions do not create new locks.
            if (current != null && current.isHeld) return
            wakeLock = runCatching {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Fylo:fileTransfer",
                ).apply {
                    // With reference counting off, a single release frees the lock however many
                    // times it was acquired.
                    setReferenceCounted(false)
                    // 60 × 60 × 1000 = 3,600,000 ms, so the system releases the lock after one
                    // hour even if release is never called.
                    acquire(60 * 60 * 1000L)
                }
            }.getOrNull()
        } else {
            runCatching {
                if (current != null && current.isHeld) current.release()
            }
            // The field is cleared even when release throws, so the next hold request builds a
            // fresh lock.
            wakeLock = null
        }
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun showNotification(notification: Notification) {
        getNotificationManager().notify(TRANSFER_NOTIFICATION_ID, notification)
    }

    /**
     * Posts a notification that opens the transfers screen. Skipped without the notification
     * permission; a failure to post is ignored.
     */
    private fun showTransfersNotification() {
        // POST_NOTIFICATIONS is a runtime permission only on Android 13 and later, so older
        // versions skip this check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            4713,
            Intent(this, MainActivity::class.java).apply {
                action = "com.elmedor.fylofilemanager.action.SHORTCUT"
                data = Uri.parse("fylo://shortcut/transfers")
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val body = getString(StringIds.transfer_timeout_text)
        val notification = NotificationCompat.Builder(
            this,
            TRANSFER_CHANNEL_ID,
        )
            .setContentTitle(getString(StringIds.transfer_timeout_title))
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body),
            )
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
        // A separate id keeps this notice visible after removeForeground drops the ongoing
        // notification.
        runCatching { getNotificationManager().notify(TRANSFER_ATTENTION_NOTIFICATION_ID, notification) }
    }

    private fun removeForeground() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification, not only the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createChannel() {
        val manager = getNotificationManager()
        // The channel is created only if it is missing, so an existing channel keeps its current
        // settings.
        if (manager.getNotificationChannel(TRANSFER_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    TRANSFER_CHANNEL_ID,
                    "File transfers",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Shows progress while Fylo copies or moves files in the background."
                },
            )
        }
    }

    private fun createNotification(progress: Float?, text: String): Notification {
        val builder = NotificationCompat.Builder(this, TRANSFER_CHANNEL_ID)
            .setContentTitle("Fylo — file transfer")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (progress != null) {
            // The fraction is scaled to a percentage: 0.25 becomes 25 out of 100.
            builder.setProgress(100, (progress * 100).toInt(), false)
        } else {
            builder.setProgress(0, 0, true)
        }

        // The cancel action is delivered back to this service.
        val cancelIntent = Intent(this, FileTransferService::class.java).apply {
            action = ACTION_CANCEL_TRANSFER
        }
        // A fixed request code with FLAG_UPDATE_CURRENT makes every rebuilt notification reuse the
        // same PendingIntent.
        val cancelPending = PendingIntent.getService(
            this,
            1,
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Cancel",
            cancelPending,
        )

        return builder.build()
    }

    companion object {
        private const val TRANSFER_CHANNEL_ID = "fylo_transfers"
        private const val ACTION_CANCEL_TRANSFER = "com.elmedor.fylofilemanager.action.CANCEL_TRANSFERS"
        private const val TRANSFER_NOTIFICATION_ID = 4711
        private const val TRANSFER_ATTENTION_NOTIFICATION_ID = 4713

        fun start(context: Context) {
            val intent = Intent(context.applicationContext, FileTransferService::class.java)
            // startForegroundService obliges onStartCommand to call startForeground, which both of
            // its paths do before any other work.
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }
    }
}
