/*
 * Backs a proxy file descriptor with a vault reader: it reports the plaintext size and serves
 * reads from the reader. A negative read count is returned as 0, fsync fails with EBADF, and
 * release closes the reader.
 */
package com.elmedor.fylofilemanager.data.vault

import android.os.ProxyFileDescriptorCallback
import android.system.ErrnoException
import android.system.OsConstants

internal class FileCallback(
    private val reader: SegmentedVaultCipher.VaultReader,
) : ProxyFileDescriptorCallback() {

    override fun onGetSize(): Long = reader.plaintextSize

    override fun onRead(offset: Long, size: Int, data: ByteArray): Int = reader.read(offset, data, 0, size).coerceAtLeast(0)

    override fun onFsync() = throw ErrnoException("onFsync", OsConstants.EBADF)

    override fun onRelease() = reader.close()
}
