/*
 * Turns USB attach and media-mounted broadcasts into a single tappable notification that opens the
 * app's USB shortcut. onReceive filters the action, then calls goAsync so the broadcast stays
 * alive while a coroutine reads the notification setting. When enabled, showStorageNotification
 * checks permission and system settings, creates the channel if needed, and posts the
 * notification. Each new post reuses one fixed notification ID.
 */
package com.elmedor.fylofilemanager.data.usb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elmedor.fylofilemanager.MainActivity
import com.elmedor.fylofilemanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import unnamed.SettingsRepository

class UsbAttachReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only ACTION_MEDIA_MOUNTED counts as mounted. Any other action returns before goAsync, so
        // no pending result is left open.
        val mounted = when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> false
            Intent.ACTION_MEDIA_MOUNTED -> true
            else -> return
        }
        val app = context.applicationContext
        // goAsync keeps the receiver from being treated as finished when onReceive returns. The
        // finally block below releases it even if reading settings or posting throws.
        val pending = goAsync()
        // A fresh scope per broadcast; nothing cancels it beyond the coroutine finishing on its
        // own.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            try {
                // Notify by default when the setting can't be read within 2 s.
                val enabled = withTimeoutOrNull(2_000) {
                    SettingsRepository(app).settingsFlow.first().usbNotifications
                } ?: true
                if (enabled) showStorageNotification(app, mounted, deviceLabel(intent.data))
            } finally {
                pending.finish()
            }
        }
    }

    private fun ensureNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creation is skipped once the channel exists, so later changes to its name or importance
        // here don't reach installed channels.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Removable storage",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Shown when a USB drive or SD card is connected."
                setShowBadge(false)
            },
        )
    }

    private fun deviceLabel(uri: Uri?): String? {
        val leaf = uri?.lastPathSegment
        // A blank segment or one starting with "emulated" yields null, and the notification then
        // uses generic text. A URI ending in /storage/USBDRIVE would give the label "USBDRIVE".
        if (leaf.isNullOrBlank() || leaf.startsWith("emulated", ignoreCase = true)) return null
        return leaf
    }

    private fun showStorageNotification(context: Context, mounted: Boolean, label: String?) {
        // From API 33 on, posting needs the runtime permission. Without it the method returns
        // silently instead of trying to post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        ensureNotificationChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            action = "com.elmedor.fylofilemanager.action.SHORTCUT"
            data = Uri.parse("fylo://shortcut/usb")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request code is the fixed notification ID, so FLAG_UPDATE_CURRENT refreshes the one
        // existing PendingIntent rather than creating more.
        val pending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(if (mounted) "Storage connected" else "USB device connected")
            .setContentText(
                when {
                    // A plain device attach always falls to the last branch, because mounted is
                    // false there and the label is never shown.
                    mounted && label != null -> "$label is ready — tap to browse it"
                    mounted -> "Tap to browse the drive you just connected"
                    else -> "Tap to check it in USB & SD card"
                },
            )
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        // runCatching swallows any exception from notify, for example if permission is revoked
        // between the check and the post.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }

    companion object {
        private const val CHANNEL_ID = "fylo_removable_storage"
        /**
         * Reusing one ID makes each new attach or mount event replace the previous notification
         * instead of stacking another.
         */
        private const val NOTIFICATION_ID = 4021
    }
}
