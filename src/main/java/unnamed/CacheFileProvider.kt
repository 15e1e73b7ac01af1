/*
 * Implements FileProvider for ProtoData by opening a DataStore with ProtoSerializer over the file
 * context.createFile gives for a key, or by returning that file directly.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory

import android.content.Context
import java.io.File

internal object CacheFileProvider : FileProvider<ProtoData> {
    override suspend fun fetchFile(
        context: Context,
        fileKey: String,
    ): DataStore<ProtoData> =
        DataStoreFactory.create(serializer = ProtoSerializer) { context.createFile(fileKey) }

    override fun getFile(
        context: Context,
        fileKey: String,
    ): File = context.createFile(fileKey)
}
