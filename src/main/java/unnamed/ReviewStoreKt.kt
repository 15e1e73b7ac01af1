/*
 * Gives every Context the same Preferences DataStore, made by the preferencesDataStore delegate
 * under the given file name.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.reviewStore: DataStore<Preferences> by preferencesDataStore("fylo_review")
