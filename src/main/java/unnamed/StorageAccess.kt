package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.FileNotFoundException

/** Questions about the app's access to shared storage. */
object StorageAccess {

    /** All-files access on Android 11+, the storage read permission before. */
    fun hasFullAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

    /** True when [throwable] says a read was refused for lack of permission. */
    fun isAccessDenial(throwable: Throwable): Boolean =
        throwable is SecurityException ||
            (throwable is FileNotFoundException && throwable.message?.contains("EACCES") == true)
}
