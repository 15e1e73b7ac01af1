package unnamed

/**
 * Immutable metadata for a file or directory within the ZIP file.
 *
 * @property comment Comment for this entry.
 */
public class ZipFileEntry internal constructor(
  public val canonicalPath: FilePath,
  public val isDirectory: Boolean = false,
  public val comment: String = "",
  public val crc: Long = -1L,
  public val compressedSize: Long = -1L,
  public val size: Long = -1L,
  public val compressionMethod: Int = -1,
  public val offset: Long = -1L,
  /**
   * Time and date corresponding to [dosLastModifiedAtTime] and [dosLastModifiedAtDate] are stored in MS-DOS format.
   *
   * Time – represented as hours, minutes and seconds.
   *
   * *Bits 00-04*: seconds divided by 2.
   *
   * *Bits 05-10*: minute.
   *
   * *Bits 11-15*: hour (0 == midnight).
   *
   * Date – represented as year, month and day.
   *
   * *Bits 00-04*: day of month.
   *
   * *Bits 05-08*: month.
   *
   * *Bits 09-15*: year offset from 1980.
   */
  public val dosLastModifiedAtDate: Int = -1,
  public val dosLastModifiedAtTime: Int = -1,

  public val ntfsLastModifiedAtFiletime: Long? = null,
  public val ntfsLastAccessedAtFiletime: Long? = null,
  public val ntfsCreatedAtFiletime: Long? = null,

  public val extendedLastModifiedAtSeconds: Int? = null,
  public val extendedLastAccessedAtSeconds: Int? = null,
  public val extendedCreatedAtSeconds: Int? = null,
) {
  /**
   * Filled after construction. A copy made by withExtendedSeconds starts with an empty list.
   */
  public val children: MutableList<FilePath> = mutableListOf()

  // function used to create a new ZipFileEntry copy with extended timestamps
  public fun withExtendedSeconds(
    extendedLastModifiedAtSeconds: Int?,
    extendedLastAccessedAtSeconds: Int?,
    extendedCreatedAtSeconds: Int?,
  ): ZipFileEntry {
    // Every field except the three extended timestamps is carried over unchanged. Children are not
    // copied.
    return ZipFileEntry(
      canonicalPath = canonicalPath,
      isDirectory = isDirectory,
      comment = comment,
      crc = crc,
      compressedSize = compressedSize,
      size = size,
      compressionMethod = compressionMethod,
      offset = offset,
      dosLastModifiedAtDate = dosLastModifiedAtDate,
      dosLastModifiedAtTime = dosLastModifiedAtTime,
      ntfsLastModifiedAtFiletime = ntfsLastModifiedAtFiletime,
      ntfsLastAccessedAtFiletime = ntfsLastAccessedAtFiletime,
      ntfsCreatedAtFiletime = ntfsCreatedAtFiletime,
      extendedLastModifiedAtSeconds = extendedLastModifiedAtSeconds,
      extendedLastAccessedAtSeconds = extendedLastAccessedAtSeconds,
      extendedCreatedAtSeconds = extendedCreatedAtSeconds,
    )
  }

  // created at preference: NTFS > Extended (Unix) > null
  public val createdAt: Long?
    get() {
      // NTFS is preferred over the extended field when both are present.
      ntfsCreatedAtFiletime?.let { return ntfsToMillis(it) }
      // toLong comes before the multiply to avoid Int overflow: 2_000_000_000 s becomes
      // 2_000_000_000_000 ms, beyond Int range.
      extendedCreatedAtSeconds?.let { return it.toLong() * 1000 }
      return null
    }

  // last accessed preference: NTFS > Extended (Unix) > null
  public val lastAccessedAt: Long?
    get() {
      ntfsLastAccessedAtFiletime?.let { return ntfsToMillis(it) }
      extendedLastAccessedAtSeconds?.let { return it.toLong() * 1000 }
      return null
    }

  // last modified preference: NTFS > Extended (Unix) > DOS > null
  public val lastModifiedAt: Long?
    get() {
      // Sources are tried in order and the first non-null one wins, so DOS time is used only when
      // both finer stamps are absent.
      ntfsLastModifiedAtFiletime?.let { return ntfsToMillis(it) }
      extendedLastModifiedAtSeconds?.let { return it.toLong() * 1000 }
      // Only the time is checked for the -1 sentinel. A time of 0 is valid midnight, so 0 cannot
      // mean unset.
      if (dosLastModifiedAtTime != -1) return dosToMillis(dosLastModifiedAtDate, dosLastModifiedAtTime)
      return null
    }
}
