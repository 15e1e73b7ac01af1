/*
 * Wraps the intent of a text classification in an immutable activity PendingIntent and fires it at
 * once. On API 34 and above the send goes through PendingIntentSenderApi34; on older versions it
 * calls send directly.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassification

internal object ActionLauncher {
    /**
     * Launches the intent in the text classification as
     * [android.app.PendingIntent], using appropriate method call for specific
     * platform versions.
     */
    fun launchClassificationIntent(
        context: Context,
        textClassification: TextClassification,
    ) {
        // The request code is the hash of the classified text, or 0 when there is no text.
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                textClassification.text?.hashCode() ?: 0,
                textClassification.intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        sendPendingIntent(pendingIntent)
    }

    private fun sendPendingIntent(pendingIntent: PendingIntent) {
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntentSenderApi34.send(pendingIntent)
        } else {
            pendingIntent.send()
        }
    }
}
