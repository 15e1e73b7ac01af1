package com.elmedor.fylofilemanager.data.fileops

/**
 * JNI bridge to the UnRAR port. Kotlin supplies the destination of each entry via [Callback] and
 * receives extraction progress through it.
 *
 * The native library is optional: when it can't be loaded, [isAvailable] is false.
 */
object UnrarNative {

  interface Callback {
    /** Resolves the destination for one entry of the archive. */
    fun resolve(name: String, isDirectory: Boolean, size: Long): String?

    fun progress(index: Int, total: Int, name: String?)
  }

  // Probed once, on first access.
  private val available: Boolean by lazy {
    // runCatching also catches UnsatisfiedLinkError, which is an Error rather than an Exception,
    // so a missing or incompatible library just leaves this false.
    runCatching { System.loadLibrary("fylo_unrar") }.isSuccess
  }

  /**
   * Check this before calling nativeExtract, because calling an external function whose library
   * never loaded throws UnsatisfiedLinkError.
   */
  val isAvailable: Boolean get() = available

  /** Extracts [archivePath] with [password], reporting to [callback]. */
  external fun nativeExtract(archivePath: String, password: String?, callback: Callback): Int
}
