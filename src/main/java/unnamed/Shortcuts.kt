package unnamed

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.File

/** Launcher shortcuts that open a file's folder in the app (the OPEN_FOLDER intent MainActivity reads). */
object Shortcuts {
    /** Asks the launcher to pin a shortcut named [name]; false when the launcher can't pin. */
    fun create(context: Context, path: String, name: String): Boolean {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        val file = File(path)
        val folder = if (file.isDirectory) path else file.parent ?: path
        val intent = Intent(context, com.elmedor.fylofilemanager.MainActivity::class.java)
            .setAction("com.elmedor.fylofilemanager.action.OPEN_FOLDER")
            .putExtra("com.elmedor.fylofilemanager.extra.FOLDER_PATH", folder)
        val info = ShortcutInfoCompat.Builder(context, "path:$path")
            .setShortLabel(name.ifBlank { file.name })
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
            .setIntent(intent)
            .build()
        return ShortcutManagerCompat.requestPinShortcut(context, info, null)
    }
}
