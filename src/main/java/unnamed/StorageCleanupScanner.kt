/*
 * Finds cleanup candidates in an already scanned file list: junk, large, old, screenshot and
 * download sections, exact duplicates, similar or blurry photos, and APKs whose app is already
 * installed. None of it deletes anything. Files come from StorageRepository, either via walk or
 * passed in directly. quickSections needs no file I/O beyond the thumbnail folders. analysePhotos
 * must run first to produce the PhotoItem list that groupSimilarPhotos and blurryPhotos consume.
 * The duplicate and photo passes read file contents on the IO dispatcher with bounded concurrency
 * and report progress through callbacks.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Read-only storage intelligence for cleanup flows.
 */
class StorageCleanupScanner(
  context: Context,
  private val storage: StorageRepository,
) {
  /**
   * Keeps the application context rather than the one passed in, such as an Activity, since only
   * the package manager is read from it.
   */
  private val context = context.applicationContext

  companion object {
    const val MAX_HASHES_PER_BATCH = 8
    private val HIDDEN_MARKER_FILES = setOf("lock", "pid", "nomedia")
    private val PARTIAL_DOWNLOAD_EXTENSIONS = setOf(
      "crdownload", "part", "partial", "opdownload", "tmp", "temp",
    )
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "heic", "heif")
    private val DOWNLOAD_FOLDERS = listOf("Download", "Downloads")
    private val THUMBNAIL_FOLDERS = listOf(
      "DCIM/.thumbnails",
      "Pictures/.thumbnails",
      "Movies/.thumbnails",
      "Music/.thumbnails",
    )
    /**
     * All comparators compare ascending and chain ties to the next key. BY_PATH orders by oldest
     * first, then shorter path, then path text.
     */
    private val BY_DATE =
      Comparator<FileEntry> { a, b -> compareValues(a.lastModified, b.lastModified) }
    private val BY_DATE_THEN_LENGTH =
      Comparator<FileEntry> { a, b ->
        BY_DATE.compare(a, b).takeIf { it != 0 } ?: compareValues(a.path.length, b.path.length)
      }
    private val BY_PATH =
      Comparator<FileEntry> { a, b -> BY_DATE_THEN_LENGTH.compare(a, b).takeIf { it != 0 } ?: compareValues(a.path, b.path) }
    private val BY_SCORE =
      Comparator<PhotoItem> { a, b -> compareValues(a.hash.score ?: 0.0, b.hash.score ?: 0.0) }
    private val BY_SCORE_THEN_AREA =
      Comparator<PhotoItem> { a, b ->
        BY_SCORE.compare(a, b).takeIf { it != 0 } ?: compareValues(
          a.hash.width.toLong() * a.hash.height,
          b.hash.width.toLong() * b.hash.height,
        )
      }
    private val BY_SCORE_THEN_SIZE =
      Comparator<PhotoItem> { a, b ->
        BY_SCORE_THEN_AREA.compare(a, b).takeIf { it != 0 } ?: compareValues(a.file.sizeBytes, b.file.sizeBytes)
      }
    /**
     * Used with maxWith, so it picks the highest sharpness score, then larger pixel area, then
     * larger file. On a full tie the older file wins, because the last key compares b before a.
     */
    private val BEST_FIRST =
      Comparator<PhotoItem> { a, b ->
        BY_SCORE_THEN_SIZE.compare(a, b).takeIf { it != 0 } ?: compareValues(b.file.lastModified, a.file.lastModified)
      }
    /**
     * Access-ordered LinkedHashMap acting as an LRU cache that drops the least recently used entry
     * once it holds over 6000. It lives in the companion, so all scanner instances share it. It is
     * synchronized because up to three analysePhotos workers read and write it at once.
     */
    private val hashCache =
      Collections.synchronizedMap(
        object : LinkedHashMap<String, PhotoHash>(256, 0.75f, true) {
          override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PhotoHash>): Boolean =
            size > 6000
        },
      )
  }

  /**
   * Builds each section from the same input list, independently and capped. The LARGE threshold is
   * 10 MiB. OLD skips lastModified 0 (unknown), files under 1 MiB, and camera media under DCIM.
   * Only the JUNK section touches the disk, through thumbnailCaches.
   */
  suspend fun quickSections(files: List<FileEntry>, now: Long): Map<SectionKind, List<FileEntry>> =
    withContext(Dispatchers.Default) {
      val thirtyDays = 30L * 24 * 3600 * 1000
      val sixMonths = 180L * 24 * 3600 * 1000
      val mb = 1024L * 1024
      // The trailing slash is trimmed so the "$externalRoot/$it/" prefixes below never contain a
      // double slash.
      val externalRoot = storage.externalRoot().trimEnd('/')
      mapOf(
        SectionKind.JUNK to (filterCleanable(files, now) + thumbnailCaches(externalRoot)),
        SectionKind.LARGE to files.filter { it.sizeBytes >= 10 * mb }.sortedByDescending { it.sizeBytes }.take(300),
        SectionKind.SCREENSHOTS to files.filter { isScreenshot(it) && now - it.lastModified >= thirtyDays }.sortedBy { it.lastModified }.take(500),
        SectionKind.DOWNLOADS to files.filter { e -> DOWNLOAD_FOLDERS.any { e.path.startsWith("$externalRoot/$it/") } }.sortedByDescending { it.sizeBytes }.take(500),
        SectionKind.OLD to files.filter { val t = it.lastModified; t in 1 until (now - sixMonths) && it.sizeBytes >= mb && !isCameraMedia(it) }.sortedByDescending { it.sizeBytes }.take(500),
      )
    }

  /**
   * Keeps two kinds of junk. The first is empty files, except hidden ones and lock/pid/nomedia
   * markers. The second is partial-download leftovers untouched for at least a day, which skips
   * downloads that may still be running.
   */
  private fun filterCleanable(files: List<FileEntry>, now: Long): List<FileEntry> {
    val oneDay = 24L * 3600 * 1000
    return files
      .filter { entry ->
        val ext = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (entry.sizeBytes == 0L) {
          !entry.name.startsWith(".") && ext !in HIDDEN_MARKER_FILES
        } else {
          ext in PARTIAL_DOWNLOAD_EXTENSIONS && now - entry.lastModified >= oneDay
        }
      }
      .sortedByDescending { it.sizeBytes }
  }

  /**
   * Only images and videos under a DCIM folder count, case-insensitively. OLD uses this to leave
   * the camera roll out.
   */
  private fun isCameraMedia(entry: FileEntry): Boolean =
    (entry.category == FileCategory.IMAGE || entry.category == FileCategory.VIDEO) &&
      entry.path.contains("/DCIM/", ignoreCase = true)

  /**
   * Candidates are JPEG or HEIF images of at least 40 KiB that are not under a Screenshots folder.
   */
  private fun isCameraStylePhoto(entry: FileEntry): Boolean {
    if (entry.category == FileCategory.IMAGE && entry.sizeBytes >= 40960L) {
      if (entry.path.contains("/Screenshots/", ignoreCase = true)) return false
      val ext = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
      return ext in IMAGE_EXTENSIONS
    }
    return false
  }

  /**
   * Reports each existing thumbnail folder as a single hidden directory entry carrying its total
   * size. Missing or empty folders are skipped.
   */
  private suspend fun thumbnailCaches(home: String): List<FileEntry> = withContext(Dispatchers.IO) {
    THUMBNAIL_FOLDERS.mapNotNull { relative ->
      currentCoroutineContext().ensureActive()
      val dir = File(home, relative)
      if (!dir.isDirectory) return@mapNotNull null
      val size = folderSize(dir)
      if (size <= 0L) null else toFileEntry(dir, size)
    }
  }

  /**
   * An excluded folder removes itself and its descendants. Matching on "$it/" keeps "/a/b" from
   * also excluding "/a/bc". Blank entries are dropped, since a blank prefix would turn into "/"
   * and match every absolute path.
   */
  suspend fun walk(excludedFolders: Collection<String>): List<FileEntry> {
    val cache = storage.scanAllFiles()
    val prefixes =
      excludedFolders
        .map { it.trim().trimEnd('/') }
        .filter { it.isNotEmpty() }
    if (prefixes.isEmpty()) return cache
    return withContext(Dispatchers.Default) {
      cache.filter { entry -> prefixes.none { entry.path == it || entry.path.startsWith("$it/") } }
    }
  }

  /**
   * Analyses the 1500 most recently modified camera-style photos, three at a time. Photos that
   * fail to decode, or are under 320 px on a side, are left out. onProgress is called from IO
   * worker threads with the running count and the candidate total.
   */
  suspend fun analysePhotos(files: List<FileEntry>, onProgress: (Int, Int) -> Unit): List<PhotoItem> =
    withContext(Dispatchers.IO) {
      val candidates =
        files
          .filter(::isCameraStylePhoto)
          .sortedByDescending { it.lastModified }
          .take(1500)
      if (candidates.isEmpty()) return@withContext emptyList<PhotoItem>()
      val gate = Semaphore(3)
      val done = AtomicInteger(0)
      val total = candidates.size
      coroutineScope {
        candidates
          .map { entry ->
            async {
              gate.withPermit {
                val hash = cachedAnalysis(entry)
                onProgress(done.incrementAndGet(), total)
                if (hash != null) PhotoItem(entry, hash) else null
              }
            }
          }
          .awaitAll()
          .filterNotNull()
      }
    }

  /**
   * Clusters photos by time and appearance. Photos are visited oldest first. Each one joins the
   * most recent group whose newest photo is within 10 minutes and matches it, or else starts a new
   * group. Only groups of two or more are returned, ordered by the bytes their non-best members
   * would free.
   */
  fun groupSimilarPhotos(photos: List<PhotoItem>, excluded: Set<String>): List<DuplicateGroup> {
    val sorted =
      photos
        .filter { it.hash.hash != null && it.file.path !in excluded }
        .sortedBy { it.file.lastModified }
    val groups = mutableListOf<MutableList<PhotoItem>>()
    val gap = 10L * 60 * 1000
    for (photo in sorted) {
      var joined: MutableList<PhotoItem>? = null
      // Walk back through the groups, stopping at the first one whose newest photo is too old.
      for (index in groups.indices.reversed()) {
        val open = groups[index]
        val newest = open.last()
        // Groups are appended in time order, so once a group's newest photo is over 10 minutes
        // older, the walk stops checking earlier groups.
        if (photo.file.lastModified - newest.file.lastModified > gap) break
        // A match needs aspect ratios within 5% and dHashes differing in at most 8 of 64 bits.
        // Both hashes are non-null because of the filter above.
        if (isSimilarSize(newest.hash, photo.hash) &&
          hammingDistance(checkNotNull(newest.hash.hash), checkNotNull(photo.hash.hash)) <= 8
        ) {
          joined = open
          break
        }
      }
      if (joined != null) {
        joined.add(photo)
      } else {
        groups.add(mutableListOf(photo))
      }
    }
    return groups
      .filter { it.size >= 2 }
      .map { group ->
        val best = group.maxWithOrNull(BEST_FIRST) ?: group.first()
        // Identity comparison, so only the chosen best item is left out of others.
        DuplicateGroup(best.file, group.filter { it !== best }.map { it.file })
      }
      .sortedByDescending { group -> group.others.sumOf { it.sizeBytes } }
  }

  /**
   * Photos without a score were too low in contrast to measure and count as Double.MAX_VALUE, so
   * they are never reported. The rest are listed blurriest first when under 50.
   */
  fun blurryPhotos(photos: List<PhotoItem>): List<FileEntry> =
    photos
      .filter { (it.hash.score ?: Double.MAX_VALUE) < 50.0 }
      .sortedBy { it.hash.score }
      .map { it.file }

  /**
   * Exact-duplicate detection in three stages. Files of 64 KiB and up are grouped by equal size. A
   * head-and-tail MD5 then narrows each size group. A SHA-256 over the survivors confirms matches.
   * Both hashing passes share one four-permit semaphore.
   */
  suspend fun duplicates(files: List<FileEntry>, onProgress: (Int, Int) -> Unit): List<DuplicateGroup> =
    withContext(Dispatchers.IO) {
      val bySize = HashMap<Long, MutableList<FileEntry>>()
      for (entry in files) {
        if (entry.sizeBytes < 64L * 1024) continue
        bySize.getOrPut(entry.sizeBytes) { ArrayList(2) }.add(entry)
      }
      // Largest sizes go first, and the take(4000) cap can cut the last size group short.
      val candidates =
        bySize.values
          .asSequence()
          .filter { it.size >= 2 }
          .sortedByDescending { it.first().sizeBytes }
          .flatten()
          .take(4000)
          .toList()
      if (candidates.isEmpty()) return@withContext emptyList<DuplicateGroup>()
      val gate = Semaphore(4)
      val done = AtomicInteger(0)
      val total = AtomicInteger(candidates.size)
      // A cheap head-and-tail MD5 narrows the candidates before the fuller SHA-256 pass.
      val fingerprinted =
        coroutineScope {
          candidates
            .map { entry ->
              async {
                gate.withPermit {
                  val digest = md5Fingerprint(entry)
                  onProgress(done.incrementAndGet(), total.get())
                  if (digest != null) digest to entry else null
                }
              }
            }
            .awaitAll()
            .filterNotNull()
        }
      val suspects =
        fingerprinted
          .groupBy({ it.first }, { it.second })
          .values
          .filter { it.size >= 2 }
          .flatten()
      // The progress total grows by the second-pass count. Callers see total rise once, after the
      // first pass ends.
      total.addAndGet(suspects.size)
      val confirmed =
        coroutineScope {
          suspects
            .map { entry ->
              async {
                gate.withPermit {
                  val digest = sha256Fingerprint(entry)
                  onProgress(done.incrementAndGet(), total.get())
                  if (digest != null) digest to entry else null
                }
              }
            }
            .awaitAll()
            .filterNotNull()
        }

      confirmed
        .groupBy({ it.first }, { it.second })
        .values
        .filter { it.size >= 2 }
        .map { group ->
          val keeper = group.minWithOrNull(BY_PATH) ?: group.first()
          DuplicateGroup(keeper, group.filter { it.path != keeper.path })
        }
        .sortedByDescending { it.others.sumOf { other -> other.sizeBytes } }
    }

  /**
   * Checks at most 400 non-empty .apk files, one at a time with cancellation checks between them.
   * It returns those whose package is installed at the same or a newer version code, largest
   * first.
   */
  suspend fun installedApkFiles(files: List<FileEntry>): List<FileEntry> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    val apks = files.filter { it.sizeBytes > 0 && it.name.endsWith(".apk", true) }.take(400)
    val matched = mutableListOf<FileEntry>()
    for (apk in apks) {
      currentCoroutineContext().ensureActive()
      if (isInstalledVersionCurrent(pm, apk.path)) matched += apk
    }
    matched.sortedByDescending { it.sizeBytes }
  }

  /**
   * Any failure to parse the archive, or a package that is not installed, yields false. For
   * example, installed version code 42 against APK 41 gives true.
   */
  private fun isInstalledVersionCurrent(packages: PackageManager, apkPath: String): Boolean {
    val archive: PackageInfo =
      runCatching { packages.getPackageArchiveInfo(apkPath, 0) }.getOrNull() ?: return false
    val installed =
      try {
        packages.getPackageInfo(archive.packageName, 0)
      } catch (e: PackageManager.NameNotFoundException) {
        return false
      } catch (e: RuntimeException) {
        return false
      }
    return PackageInfoCompat.getLongVersionCode(installed) >= PackageInfoCompat.getLongVersionCode(archive)
  }

  /**
   * Iterative depth-first walk using an explicit stack. Directories that cannot be listed, where
   * listFiles returns null, add nothing. After 100,000 children have been counted, the walk stops
   * and the partial sum is returned.
   */
  private suspend fun folderSize(dir: File): Long {
    var bytes = 0L
    var seen = 0
    val stack = ArrayDeque<File>().apply { add(dir) }
    while (stack.isNotEmpty() && seen < 100_000) {
      currentCoroutineContext().ensureActive()
      stack.removeLast().listFiles()?.forEach { child ->
        seen++
        if (child.isDirectory) stack.add(child) else bytes += child.length()
      }
    }
    return bytes
  }

  private fun toFileEntry(dir: File, bytes: Long): FileEntry =
    FileEntry(
      id = dir.absolutePath,
      name = dir.name,
      path = dir.absolutePath,
      parentPath = dir.parent,
      isDirectory = true,
      sizeBytes = bytes,
      lastModified = dir.lastModified(),
      mimeType = null,
      category = FileCategory.FOLDER,
      isHidden = true,
    )

  private fun isScreenshot(entry: FileEntry): Boolean =
    entry.category == FileCategory.IMAGE && entry.path.contains("/Screenshots/", ignoreCase = true)

  /**
   * Compares width/height ratios relatively. For 4000x3000 against 3000x4000 that is
   * |1.333-0.75|/1.333 ≈ 0.44, so a landscape and a portrait never match. coerceAtLeast(1) avoids
   * dividing by zero.
   */
  private fun isSimilarSize(first: PhotoHash, second: PhotoHash): Boolean {
    val ratio1 = first.width.toDouble() / first.height.coerceAtLeast(1)
    val ratio2 = second.width.toDouble() / second.height.coerceAtLeast(1)
    return abs(ratio1 - ratio2) / max(ratio1, ratio2) <= 0.05
  }

  private fun hammingDistance(first: Long, second: Long): Int = java.lang.Long.bitCount(first xor second)

  /**
   * The key includes lastModified and size, so an edited file is analysed again. Failures are
   * cached as PhotoHash.INVALID so that they are not retried.
   */
  private fun cachedAnalysis(entry: FileEntry): PhotoHash? {
    val key = "${entry.path}|${entry.lastModified}|${entry.sizeBytes}"
    hashCache[key]?.let { return if (it.valid) it else null }
    val result = runCatching { analyzeImage(entry.path) }.getOrNull() ?: PhotoHash.INVALID
    hashCache[key] = result
    return if (result.valid) result else null
  }

  private fun analyzeImage(path: String): PhotoHash? {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    val width = options.outWidth
    val height = options.outHeight
    // A first decode reads only the bounds, so tiny images are rejected without allocating pixels.
    if (width < 320 || height < 320) return null

    var sampleSize = 1
    // Picks the largest power of two that keeps the long side at 800 px or more. For 4000 px:
    // 4000/2 ≥ 800 gives 2, 4000/4 ≥ 800 gives 4, 4000/8 = 500 stops, so the long side decodes to
    // 1000 px.
    while (max(width, height) / (sampleSize * 2) >= 800) {
      sampleSize *= 2
    }

    val decodeOptions = BitmapFactory.Options().apply {
      inSampleSize = sampleSize
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val decoded = BitmapFactory.decodeFile(path, decodeOptions) ?: return null
    return try {
      val pixelWidth = decoded.width
      val pixelHeight = decoded.height
      val pixels = IntArray(pixelWidth * pixelHeight)
      decoded.getPixels(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight)
      val luma = IntArray(pixels.size)
      val histogram = IntArray(256)
      for (index in pixels.indices) {
        val pixel = pixels[index]
        // The weights 77+150+29 sum to 256, so shifting right by 8 gives a 0..255 gray level that
        // indexes the histogram directly.
        val gray =
          ((pixel shr 16 and 0xFF) * 77 + (pixel shr 8 and 0xFF) * 150 + (pixel and 0xFF) * 29) shr 8
        luma[index] = gray
        histogram[gray]++
      }
      val spread = contrastSpread(histogram, pixels.size)
      val sharpness =
        if (spread >= 48) laplacianVariance(luma, pixelWidth, pixelHeight) else null
      PhotoHash(
        hash = perceptualHash(decoded),
        score = sharpness,
        width = width,
        height = height,
        valid = true,
      )
    } finally {
      decoded.recycle()
    }
  }

  // Highest Laplacian variance over a 4x4 grid of tiles; higher means sharper.
  private fun laplacianVariance(luma: IntArray, width: Int, height: Int): Double {
    val buckets = 16
    val sums = LongArray(buckets)
    val squares = LongArray(buckets)
    val counts = IntArray(buckets)
    for (y in 1 until height - 1) {
      val row = y * width
      // y*4/height and x*4/width both fall in 0..3. For example, y=500 of 1000 and x=600 of 1000
      // give bucket 2*4+2 = 10.
      val rowBucket = (y * 4 / height) * 4
      for (x in 1 until width - 1) {
        val response =
          luma[row + x] * 4 - luma[row + x - 1] - luma[row + x + 1] -
            luma[row - width + x] - luma[row + width + x]
        val bucket = rowBucket + x * 4 / width
        sums[bucket] += response.toLong()
        squares[bucket] += response.toLong() * response
        counts[bucket]++
      }
    }
    var best = 0.0
    for (bucket in 0 until buckets) {
      if (counts[bucket] == 0) continue
      val mean = sums[bucket].toDouble() / counts[bucket]
      // Variance is worked out as E[r²] − mean², from the running sums.
      val variance = squares[bucket].toDouble() / counts[bucket] - mean * mean
      if (variance > best) best = variance
    }
    return best
  }

  /**
   * Returns the distance between the 5th and 95th percentile tones. With 1000 pixels, start is the
   * first tone where the cumulative count passes 50, and end is the first where it passes 950.
   */
  private fun contrastSpread(histogram: IntArray, total: Int): Int {
    val lower = total * 5 / 100
    val upper = total * 95 / 100
    var start = 0
    var end = 255
    var cumulative = 0
    var located = false
    for (tone in 0..255) {
      cumulative += histogram[tone]
      if (!located && cumulative > lower) {
        located = true
        start = tone
      }
      if (cumulative > upper) {
        end = tone
        break
      }
    }
    return end - start
  }

  /**
   * Difference hash: the image is scaled to 9x8 and each pixel is compared with its right
   * neighbour, giving 8 bits per row over 8 rows, 64 bits in all.
   */
  private fun perceptualHash(bitmap: Bitmap): Long? {
    val samples = 9
    val rows = 8
    val scaled = Bitmap.createScaledBitmap(bitmap, samples, rows, true)
    return try {
      val pixels = IntArray(samples * rows)
      scaled.getPixels(pixels, 0, samples, 0, 0, samples, rows)
      var hash = 0L
      for (row in 0 until rows) {
        for (column in 0 until samples - 1) {
          hash = hash shl 1
          if (luma(pixels[row * samples + column]) > luma(pixels[row * samples + column + 1])) hash = hash or 1L
        }
      }
      hash
    } finally {
      // createScaledBitmap can return the source bitmap itself, which the caller still owns and
      // recycles.
      if (scaled !== bitmap) scaled.recycle()
    }
  }

  private fun luma(color: Int): Int =
    ((color shr 16 and 0xFF) * 77 + (color shr 8 and 0xFF) * 150 + (color and 0xFF) * 29) shr 8

  /**
   * Hashes only the first and last 64 KiB, prefixed with the size. A file whose current length no
   * longer matches the scanned size returns null and drops out. Any I/O error also gives null
   * through runCatching.
   */
  private fun md5Fingerprint(entry: FileEntry): String? =
    runCatching {
      RandomAccessFile(entry.path, "r").use { input ->
        val size = input.length()
        if (size != entry.sizeBytes) return@use null
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(1 shl 16)
        readChunkInto(input, digest, buffer, 0L, buffer.size)
        if (size > buffer.size) {
          readChunkInto(input, digest, buffer, max(0L, size - buffer.size), buffer.size)
        }
        "$size:${digest.digest().hex()}"
      }
    }.getOrNull()

  // Files above 32 MiB are sampled at 24 evenly spaced 64 KiB windows.
  private fun sha256Fingerprint(entry: FileEntry): String? =
    runCatching {
      RandomAccessFile(entry.path, "r").use { input ->
        val size = input.length()
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 16)
        if (size <= 32L * 1024 * 1024) {
          readChunkInto(input, digest, buffer, 0L, size.toInt())
        } else {
          val stride = (size - buffer.size) / 23L
          for (index in 0 until 24) {
            readChunkInto(input, digest, buffer, index * stride, buffer.size)
          }
        }
        "$size:${digest.digest().hex()}"
      }
    }.getOrNull()

  /**
   * Seeks to start and feeds up to length bytes into the digest, one buffer-sized read at a time.
   * Reaching end of file early just stops, with no error.
   */
  @Throws(IOException::class)
  private fun readChunkInto(
    input: RandomAccessFile,
    digest: MessageDigest,
    buffer: ByteArray,
    start: Long,
    length: Int,
  ) {
    input.seek(start)
    var remaining = length
    while (remaining > 0) {
      val read = input.read(buffer, 0, min(buffer.size, remaining))
      if (read < 0) break
      digest.update(buffer, 0, read)
      remaining -= read
    }
  }

  /**
   * Each byte becomes two lowercase hex digits, so a digest of n bytes gives 2n characters.
   */
  private fun hexByte(b: Byte): CharSequence = "%02x".format(b)
  private fun ByteArray.hex(): String = joinToString("") { hexByte(it).toString() }
}
