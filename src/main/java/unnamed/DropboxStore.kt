/*
 * Declares a preferences DataStore on Context; the delegate hands back one shared instance backed
 * by the named file.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dropboxStore: DataStore<Preferences> by preferencesDataStore(name = "fylo_dropbox")
