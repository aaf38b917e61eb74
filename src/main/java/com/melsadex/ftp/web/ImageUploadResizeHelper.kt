/*
 * Shrinks a photo before upload so that its long edge, measured after EXIF rotation, fits a limit,
 * and writes the result as a JPEG into a cache subdirectory; otherwise it hands back the original
 * path. prepareForUpload checks that the source lies inside the photos directory, then reads its
 * size and orientation without decoding pixels. It computes a target size, decodes with
 * power-of-two sampling, rotates and scales to that exact size, then compresses.
 * isAllowedUploadPath and deleteTempFile compare canonical path prefixes against the photos
 * directory or the cache directory from getPrepareCacheDir.
 */
package com.melsadex.ftp.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 上传前按长边缩放到缓存目录；无需缩放或源文件过大时使用原图路径。
 */
object ImageUploadResizeHelper {

    private const val TAG = "ImageUploadResize"
    const val CACHE_SUBDIR = "upload_prepare"

    /**
     * Sources larger than 80 MiB are returned unchanged, without any decoding.
     */
    private const val MAX_SOURCE_BYTES = 80L * 1024L * 1024L

    /**
     * When usedOriginal is false, path is a new file in the prepare cache that the caller can
     * remove with deleteTempFile.
     */
    data class PrepareResult(
        val path: String,
        val size: Long,
        val usedOriginal: Boolean
    )

    /**
     * The subdirectory is created on demand and the mkdirs result is ignored, so a creation
     * failure only shows up later, when the output file is written.
     */
    fun getPrepareCacheDir(cacheRoot: File): File {
        return File(cacheRoot, CACHE_SUBDIR).apply { if (!exists()) mkdirs() }
    }

    /**
     * Canonical paths resolve symlinks and ".." segments before the prefix test; a failure throws
     * instead of returning false.
     */
    fun assertInPhotosDir(source: File, photosDir: File) {
        val root = photosDir.canonicalPath
        val path = source.canonicalPath
        if (!path.startsWith(root)) {
            throw SecurityException("source not in FTP photos dir")
        }
    }

    /** 校验：原片在 photos 内，或为 upload_prepare 缩放缓存 */
    fun isAllowedUploadPath(file: File, photosDir: File, prepareCacheDir: File): Boolean {
        // A file under either root passes, so both an unresized original and a resized cache copy
        // are accepted.
        val path = file.canonicalPath
        val root = photosDir.canonicalPath
        val cache = prepareCacheDir.canonicalPath
        return path.startsWith(root) || path.startsWith(cache)
    }

    /**
     * @param maxLongEdge 长边上限；<=0 表示不缩放
     * @param jpegQuality 缩放后 JPEG 压缩质量，限制在 60-95
     */
    fun prepareForUpload(
        source: File,
        photosDir: File,
        prepareCacheDir: File,
        maxLongEdge: Int,
        jpegQuality: Int
    ): PrepareResult {
        // Missing sources, directories and zero-length files are rejected before the directory
        // check.
        if (!source.isFile || source.length() <= 0) {
            throw IllegalArgumentException("invalid source file")
        }
        assertInPhotosDir(source, photosDir)

        // A maxLongEdge of zero or less turns resizing off.
        if (maxLongEdge <= 0) {
            return PrepareResult(source.absolutePath, source.length(), true)
        }
        if (source.length() > MAX_SOURCE_BYTES) {
            Log.w(TAG, "Source too large, use original: ${source.name}")
            return PrepareResult(source.absolutePath, source.length(), true)
        }

        // readBounds gives null when the decoder reports no dimensions, such as for a non-image
        // file.
        val bounds = readBounds(source) ?: throw IllegalArgumentException("cannot read image bounds")
        // Width and height are swapped for rotated orientations, so the limit applies to the image
        // as displayed.
        val (orientedW, orientedH) = orientedSize(bounds.width, bounds.height, bounds.orientation)
        val longEdge = max(orientedW, orientedH)
        // An image whose long edge equals the limit is also sent as is.
        if (longEdge <= maxLongEdge) {
            return PrepareResult(source.absolutePath, source.length(), true)
        }

        // Example: a 4000x3000 image tagged ROTATE_90 is oriented as 3000x4000; with a limit of
        // 2000 the scale is 0.5 and the target is 1500x2000. max(1, …) keeps a very thin side from
        // rounding to 0.
        val scale = maxLongEdge.toFloat() / longEdge.toFloat()
        val targetW = max(1, (orientedW * scale).roundToInt())
        val targetH = max(1, (orientedH * scale).roundToInt())
        // Out-of-range quality is clamped, so 100 becomes 95 and 30 becomes 60.
        val quality = jpegQuality.coerceIn(60, 95)

        // The bitmap returned here is already rotated and exactly targetW by targetH.
        val bitmap = decodeScaledBitmap(source, bounds, targetW, targetH)
            ?: throw IllegalStateException("decode failed: ${source.name}")
        try {
            // The timestamp keeps repeated calls for the same source from colliding; the output
            // always gets a .jpg name, whatever the source format.
            val outName = "up_${System.currentTimeMillis()}_${source.nameWithoutExtension}.jpg"
            val cacheFile = File(prepareCacheDir, outName)
            FileOutputStream(cacheFile).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw IllegalStateException("jpeg compress failed")
                }
            }
            return PrepareResult(cacheFile.absolutePath, cacheFile.length(), false)
        } finally {
            // The bitmap is released both after a successful write and when compression or file
            // creation throws.
            bitmap.recycle()
        }
    }

    private data class Bounds(val width: Int, val height: Int, val orientation: Int)

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
     */
    private fun readBounds(file: File): Bounds? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val orientation = readExifOrientation(file)
        return Bounds(options.outWidth, options.outHeight, orientation)
    }

    /**
     * A missing tag and any exception while reading EXIF both yield ORIENTATION_NORMAL.
     */
    private fun readExifOrientation(file: File): Int {
        return try {
            @Suppress("DEPRECATION")
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
    }

    private fun orientedSize(width: Int, height: Int, orientation: Int): Pair<Int, Int> {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE -> height to width
            else -> width to height
        }
    }

    private fun decodeScaledBitmap(source: File, bounds: Bounds, targetW: Int, targetH: Int): Bitmap? {
        // Example: a 8000x6000 raw image with a 2000x1500 target passes 8000>4000 and 8000>3000,
        // so sample becomes 2; then 4000>4000 fails and the loop stops, decoding at 4000x3000.
        var sample = 1
        val maxDim = max(bounds.width, bounds.height)
        while (maxDim / sample > targetW * 2 && maxDim / sample > targetH * 2) {
            sample *= 2
        }

        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeFile(source.absolutePath, options) ?: return null
        // Rotation comes before the final scale because targetW and targetH are in display
        // orientation.
        bitmap = applyExifRotation(bitmap, readExifOrientation(source))

        val ow = bitmap.width
        val oh = bitmap.height
        // Each axis is scaled independently to land on the exact target size, removing whatever
        // the sampling left over.
        if (ow != targetW || oh != targetH) {
            val matrix = Matrix().apply {
                postScale(targetW.toFloat() / ow, targetH.toFloat() / oh)
            }
            val scaled = Bitmap.createBitmap(bitmap, 0, 0, ow, oh, matrix, true)
            // createBitmap may return the same instance; recycling it then would destroy the
            // bitmap being returned.
            if (scaled !== bitmap) {
                bitmap.recycle()
            }
            bitmap = scaled
        }
        return bitmap
    }

    private fun applyExifRotation(bitmap: Bitmap, orientation: Int): Bitmap {
        // Any other orientation value, NORMAL included, returns the input bitmap untouched.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            // Transpose and transverse are a 90 or 270 degree rotation with a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> 90f
            ExifInterface.ORIENTATION_TRANSVERSE -> 270f
            else -> return bitmap
        }
        // The mirror is post-applied after the rotation, so it acts on the already rotated frame.
        val matrix = Matrix().apply {
            postRotate(degrees)
            if (orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE
            ) postScale(-1f, 1f)
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated !== bitmap) {
            bitmap.recycle()
        }
        return rotated
    }

    /**
     * Only regular files whose canonical path lies under the cache directory are deleted, so an
     * original photo path does nothing; errors are logged, not thrown.
     */
    fun deleteTempFile(path: String, prepareCacheDir: File) {
        try {
            val tmp = File(path).canonicalFile
            val root = prepareCacheDir.canonicalPath
            if (tmp.canonicalPath.startsWith(root) && tmp.isFile) {
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "deleteTempFile: ${e.message}")
        }
    }
}
