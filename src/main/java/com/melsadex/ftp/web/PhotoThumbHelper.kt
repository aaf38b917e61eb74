/*
 * Shrinks images, read from a file or from in-memory JPEG bytes, to at most 320 px on the longest
 * edge. It then either writes them as JPEG files into a cache directory or returns them as base64
 * data URLs. Cache file names and web URLs both embed the source's size and modification time, so
 * a changed source maps to a new entry. Files are written to a temporary file and then renamed. A
 * lock-guarded set of tokens lets callers mark a thumbnail as in progress with beginThumb and
 * endThumb, so other callers can wait in awaitPendingThumb; each beginThumb needs a matching
 * endThumb, or waiters sit out their whole timeout.
 */
package com.melsadex.ftp.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.text.Regex

/**
 * 本地生成并缓存图片缩略图。
 */
object PhotoThumbHelper {

    private const val TAG = "PhotoThumbHelper"
    private const val MAX_EDGE_PX = 320
    private const val JPEG_QUALITY = 72
    /**
     * Both decodeSampled overloads refuse sources above this 80 MiB cap before any decoding.
     */
    private const val MAX_SOURCE_BYTES = 80L * 1024L * 1024L
    const val THUMB_CACHE_SUBDIR = "ftp_thumbs"

    /** 网页缩略图 URL，含 size/mtime 防旧缓存。 */
    fun buildThumbUrl(file: File): String {
        val name = Uri.encode(file.name)
        val size = file.length()
        val mtime = file.lastModified()
        return "http://app.photolive.local/thumbs/$name?s=$size&m=$mtime"
    }

    fun getThumbCacheDir(cacheRoot: File): File {
        val dir = File(cacheRoot, THUMB_CACHE_SUBDIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** /thumbs/ 缓存文件名 */
    fun thumbCacheFileName(source: File): String {
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "my photo.png" of 1000 bytes modified at 5 gives
        // "my_photo.png_1000_5.jpg".
        val safe = source.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return "${safe}_${source.length()}_${source.lastModified()}.jpg"
    }

    // 同一缩略图正在生成中时，等待其完成而不是重复生成
    private val pendingLock = ReentrantLock()
    private val pendingSignal = pendingLock.newCondition()
    private val pendingThumbs = mutableSetOf<String>()

    /**
     * The token equals the cache file name, so awaitPendingThumb can recompute it from the same
     * source; if the source's size or mtime changes between the calls, the tokens no longer match.
     */
    fun beginThumb(source: File): String {
        val token = thumbCacheFileName(source)
        // The set holds one entry per token, so when two beginThumb calls on the same source
        // overlap, the first endThumb releases waiters for both.
        pendingLock.withLock { pendingThumbs.add(token) }
        return token
    }

    fun endThumb(token: String) {
        pendingLock.withLock {
            pendingThumbs.remove(token)
            // signalAll wakes every waiter, including those waiting on other tokens; each one
            // rechecks its own token in the loop.
            pendingSignal.signalAll()
        }
    }

    /**
     * 如果该缩略图正在被其他线程生成，最多等待 timeoutMs 毫秒。
     * 返回缓存文件（如果已写入），否则返回 null。
     */
    fun awaitPendingThumb(source: File, thumbCacheDir: File, timeoutMs: Long): File? {
        val token = thumbCacheFileName(source)
        val out = File(thumbCacheDir, token)
        // A non-empty cache file is returned at once, without taking the lock.
        if (out.isFile && out.length() > 0L) return out

        // The remaining time is recomputed after each wakeup, e.g. with timeoutMs 500 and 200 ms
        // already spent waiting, the next await gets 300.
        val deadline = System.currentTimeMillis() + timeoutMs
        return pendingLock.withLock {
            while (pendingThumbs.contains(token)) {
                val remain = deadline - System.currentTimeMillis()
                if (remain <= 0L) break
                try {
                    pendingSignal.await(remain, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag so callers still see it, then stops waiting and
                    // falls through to the final file check.
                    Thread.currentThread().interrupt()
                    break
                }
                if (out.isFile && out.length() > 0L) return@withLock out
            }
            // Reached when the token is no longer pending, time has run out or the wait was
            // interrupted; the file is returned only if it exists and is non-empty.
            out.takeIf { it.isFile && it.length() > 0L }
        }
    }

    /** 生成/复用 ftp_thumbs 缓存文件 */
    fun ensureThumbFile(source: File, thumbCacheDir: File): File? {
        if (!source.isFile || source.length() <= 0L) return null
        if (!thumbCacheDir.exists()) thumbCacheDir.mkdirs()
        val out = File(thumbCacheDir, thumbCacheFileName(source))
        if (out.isFile && out.length() > 0L) return out
        return try {
            // A failed decode returns null from the whole function without writing anything.
            val bitmap = decodeSampled(source) ?: return null
            writeThumbAtomically(out, bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "ensureThumbFile failed: ${source.name}, ${e.message}")
            null
        }
    }

    /** 原子写入：先写 .tmp+线程 id 临时文件再重命名，避免并发读到半截文件 */
    private fun writeThumbAtomically(out: File, bitmap: Bitmap): File? {
        try {
            // The thread id in the temp name keeps concurrent writers of the same thumbnail from
            // sharing one temp file.
            val tmp = File(out.parentFile, "${out.name}.tmp${Thread.currentThread().id}")
            tmp.outputStream().use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)
            }
            if (tmp.length() <= 0L) {
                tmp.delete()
                return null
            }
            if (!tmp.renameTo(out)) {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
            return if (out.isFile && out.length() > 0L) out else null
        } finally {
            // The bitmap is recycled on every path, so callers must not use it after passing it
            // in.
            bitmap.recycle()
        }
    }

    /**
     * 根据内存中的 JPEG 字节生成 source 对应的缩略图缓存。
     */
    fun ensureThumbFileFromJpeg(source: File, jpeg: ByteArray, thumbCacheDir: File): File? {
        // Only the source's length is checked here; the source's name, size and mtime choose the
        // cache file, while the pixels come from jpeg.
        if (jpeg.isEmpty() || source.length() <= 0L) return null
        if (!thumbCacheDir.exists()) thumbCacheDir.mkdirs()
        val out = File(thumbCacheDir, thumbCacheFileName(source))
        if (out.isFile && out.length() > 0L) return out
        return try {
            val bitmap = decodeSampled(jpeg) ?: return null
            writeThumbAtomically(out, bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "ensureThumbFileFromJpeg failed: ${source.name}, ${e.message}")
            null
        }
    }

    /** 将图片缩小后编码为 JPEG data URL。 */
    fun toDataUrl(file: File): String? {
        if (!file.isFile || file.length() <= 0L) return null
        // Data URLs have a 30 MiB source cap, tighter than the 80 MiB decode limit.
        if (file.length() > 30L * 1024L * 1024L) {
            Log.w(TAG, "Skip large file for dataUrl: ${file.name}")
            return null
        }
        return try {
            val bitmap = decodeSampled(file) ?: return null
            val jpeg = compressJpeg(bitmap)
            bitmap.recycle()
            // NO_WRAP keeps the base64 text on one line, with no line breaks inside the URL.
            if (jpeg.isEmpty()) null else "data:image/jpeg;base64,${Base64.encodeToString(jpeg, Base64.NO_WRAP)}"
        } catch (e: Exception) {
            Log.e(TAG, "toDataUrl failed: ${file.name}, ${e.message}")
            null
        }
    }

    /** 按最长边不超过 MAX_EDGE_PX 采样解码文件。 */
    private fun decodeSampled(file: File): Bitmap? {
        if (file.length() > MAX_SOURCE_BYTES) {
            Log.w(TAG, "Source too large: ${file.name}")
            return null
        }
        // This first pass reads only the image dimensions and allocates no pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val maxEdge = maxOf(opts.outWidth, opts.outHeight)
        var sample = 1
        // The sample doubles until the longest edge divided by it is at most 320, e.g. 4000 px
        // gives 4000, 2000, 1000, 500, 250, so sample is 16.
        while (maxEdge / sample > MAX_EDGE_PX) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses 2 bytes per pixel and drops alpha, which halves memory compared with
            // ARGB_8888.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
    }

    /** 按最长边不超过 MAX_EDGE_PX 采样解码字节。 */
    private fun decodeSampled(data: ByteArray): Bitmap? {
        if (data.size > MAX_SOURCE_BYTES) {
            Log.w(TAG, "Source bytes too large: ${data.size}")
            return null
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val maxEdge = maxOf(opts.outWidth, opts.outHeight)
        var sample = 1
        while (maxEdge / sample > MAX_EDGE_PX) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeByteArray(data, 0, data.size, decodeOpts)
    }

    private fun compressJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // An empty array tells toDataUrl that nothing was encoded.
        return out.toByteArray()
    }
}
