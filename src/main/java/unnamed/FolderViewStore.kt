/*
 * Provides a preferences DataStore on any Context for folder view settings.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.folderViewStore by preferencesDataStore("fylo_folder_views")
