package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One DataStore per process for the locked paths and the lock password hash. */
val Context.lockDataStore: DataStore<Preferences> by preferencesDataStore("fylo_locks")
