/*
 * Derives a 0–5 star rating and a protected flag for a photo file, caching the result per absolute
 * path. read returns a cached Mark while the file's size and modification time are unchanged;
 * otherwise it calls compute. compute takes a rating from a hand-parsed TIFF IFD in the first 256
 * KB, found inside a JPEG Exif segment or at the file start. It raises that rating if the XMP
 * packet read through ExifInterface holds a higher value. Protection comes from the file being
 * unwritable or from an XMP label in the keyword set. Parse failures are logged and leave the
 * rating at 0 or the flag unchanged.
 */
package com.melsadex.ftp.web

import android.media.ExifInterface
import android.util.Log
import java.io.File
import java.io.FileInputStream

/**
 * 照片星级/保护状态读取辅助类。
 *
 * 星级取 TIFF/EXIF Rating（JPEG APP1 + TIFF）与 XMP Rating 中的较大值；
 * 文件不可写或 XMP Label 为保护关键词时视为保护。
 */
object PhotoMarkHelper {
    private const val TAG = "PhotoMark"

    /**
     * rating is always within 0..5 because compute clamps it before building the Mark.
     */
    data class Mark(val rating: Int, val `protected`: Boolean)

    /**
     * size and mtime form the validity key: an entry is reused only while both still match the
     * file.
     */
    private data class CacheEntry(val size: Long, val mtime: Long, val mark: Mark)

    /**
     * Plain HashMap; every access goes through synchronized(cache) in read.
     */
    private val cache = HashMap<String, CacheEntry>()

    // 视为保护的 Label 关键词
    private val protectedLabels = setOf(
        "protect", "protected", "lock", "locked",
        "保留", "保护", "锁定"
    )

    /**
     * Attribute form, e.g. xmp:Rating="4". The capture allows a minus sign, so a negative value
     * parses and then normalizes to 0.
     */
    private val xmpRatingAttr = Regex("(?:xmp:Rating|MicrosoftPhoto:Rating)\\s*=\\s*[\"']\\s*(-?\\d+)", RegexOption.IGNORE_CASE)
    private val xmpRatingTag = Regex("<(?:xmp:Rating|MicrosoftPhoto:Rating)>\\s*(-?\\d+)", RegexOption.IGNORE_CASE)
    private val xmpLabelAttr = Regex("(?:xmp:Label|photoshop:Label)\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    /**
     * Tag form; the label is the text up to the next '<'.
     */
    private val xmpLabelTag = Regex("<(?:xmp:Label|photoshop:Label)>\\s*([^<]*)<", RegexOption.IGNORE_CASE)

    fun read(file: java.io.File): Mark {
        val path = file.absolutePath
        val size = file.length()
        val mtime = file.lastModified()
        /**
         * The lock is not held during compute, so two threads may parse the same file, and the
         * later write overwrites the earlier one.
         */
        synchronized(cache) {
            val hit = cache[path]
            if (hit != null && hit.size == size && hit.mtime == mtime) return hit.mark
        }
        val mark = compute(file)
        synchronized(cache) {
            // 控制缓存上限
            if (cache.size > 4000) cache.clear()
            cache[path] = CacheEntry(size, mtime, mark)
        }
        return mark
    }

    private fun compute(file: java.io.File): Mark {
        // 1) EXIF/TIFF Rating
        var rating = readExifRating(file)
        // Read-only files start out protected; the XMP step can only set the flag, never clear it.
        var isProtected = !file.canWrite()
        // 2) 内嵌 XMP
        try {
            val xmp = ExifInterface(file.absolutePath).getAttribute("Xmp")
            if (!xmp.isNullOrEmpty()) {
                val r = readXmpRating(xmp)
                // The larger source wins; e.g. EXIF 2 and XMP 4 give 4.
                if (r > rating) rating = r
                if (hasProtectedLabel(xmp)) isProtected = true
            }
        } catch (e: Exception) {
            Log.w(TAG, "read mark failed: ${file.name}: ${e.message}")
        }
        return Mark(rating.coerceIn(0, 5), isProtected)
    }

    private fun readXmpRating(xmp: String): Int {
        val attr = xmpRatingAttr.find(xmp)
        // The attribute form is preferred. An attribute match whose digits overflow Int, e.g.
        // 99999999999, yields 0 without trying the tag form.
        if (attr != null) return normalizeRating(attr.groupValues[1].toIntOrNull() ?: 0)
        val tag = xmpRatingTag.find(xmp)
        if (tag != null) return normalizeRating(tag.groupValues[1].toIntOrNull() ?: 0)
        return 0
    }

    // ── Windows TIFF/EXIF Rating ──
    // 文件头前 256KB 内读取 APP1 内联 TIFF / RAW primary TIFF IFD，提取 Rating(0x4746) 和 RatingPercent(0x4749)。

    private fun readExifRating(file: java.io.File): Int {
        return try {
            // A segment or IFD lying beyond the first 256 KB is not seen and gives 0.
            val head = readFileHead(file, 256 * 1024)
            if (head.size < 12) return 0
            // FF D8 opens a JPEG; any other start is parsed as a bare TIFF header at offset 0.
            if ((head[0].toInt() and 0xff) == 0xff && (head[1].toInt() and 0xff) == 0xd8) {
                parseJpegRating(head)
            } else {
                parseTiffRating(head, 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "read exif rating failed: ${file.name}: ${e.message}")
            0
        }
    }

    private fun readFileHead(file: java.io.File, maxBytes: Int): ByteArray {
        val size = minOf(file.length(), maxBytes.toLong()).toInt()
        if (size <= 0) return ByteArray(0)
        val out = ByteArray(size)
        var read = 0
        FileInputStream(file).use { input ->
            while (read < size) {
                val n = input.read(out, read, size - read)
                if (n <= 0) break
                read += n
            }
        }
        // A short read returns only the bytes actually obtained.
        return if (read == size) out else out.copyOf(read)
    }

    private fun parseJpegRating(data: ByteArray): Int {
        // Starts after the two SOI bytes. Non-FF bytes and FF fill bytes are skipped. The scan
        // stops at EOI (D9) or start of scan (DA), and the length-less markers 01 and D0–D7 are
        // passed over.
        var pos = 2
        while (pos + 4 <= data.size) {
            if ((data[pos].toInt() and 0xff) != 0xff) { pos += 1; continue }
            while (pos < data.size && (data[pos].toInt() and 0xff) == 0xff) pos += 1
            if (pos >= data.size) break
            val marker = data[pos].toInt() and 0xff
            pos += 1
            if (marker == 0xd9 || marker == 0xda) break
            if (marker == 0x01 || marker in 0xd0..0xd7) continue
            if (pos + 2 > data.size) break
            val len = readU16(data, pos, false)
            // len includes its own two bytes, so pos + len is the next marker; e.g. pos 4 and len
            // 16 move the scan to 20.
            if (len < 2 || pos + len > data.size) break
            // len >= 8 guarantees that the six-byte Exif header fits inside the segment before
            // app..app+5 is indexed. Only the first Exif APP1 segment is parsed.
            if (marker == 0xe1 && len >= 8) {
                val app = pos + 2
                if (data[app] == 'E'.code.toByte() && data[app + 1] == 'x'.code.toByte() &&
                    data[app + 2] == 'i'.code.toByte() && data[app + 3] == 'f'.code.toByte() &&
                    data[app + 4] == 0.toByte() && data[app + 5] == 0.toByte()
                ) {
                    return parseTiffRating(data, app + 6)
                }
            }
            pos += len
        }
        return 0
    }

    private fun parseTiffRating(data: ByteArray, base: Int): Int {
        // Header: II means little-endian and MM big-endian, then magic 42, then the 32-bit IFD0
        // offset relative to base.
        if (base + 8 > data.size) return 0
        val little = when {
            (data[base].toInt() and 0xff) == 0x49 && (data[base + 1].toInt() and 0xff) == 0x49 -> true
            (data[base].toInt() and 0xff) == 0x4d && (data[base + 1].toInt() and 0xff) == 0x4d -> false
            else -> return 0
        }
        if (readU16(data, base + 2, little) != 42) return 0
        val firstIfdOffset = readU32(data, base + 4, little)
        if (firstIfdOffset <= 0 || firstIfdOffset > data.size - base) return 0
        val firstIfd = base + firstIfdOffset.toInt()
        if (firstIfd + 2 > data.size) return 0
        val count = readU16(data, firstIfd, little)
        // Entry counts above 512 are treated as corrupt.
        if (count <= 0 || count > 512) return 0
        var ratingTag = 0
        var ratingPercentTag = 0
        for (i in 0 until count) {
            // Each IFD entry is 12 bytes: tag, type, count, then a 4-byte value field.
            val e = firstIfd + 2 + i * 12
            if (e + 12 > data.size) break
            val tag = readU16(data, e, little)
            if (tag != 0x4746 && tag != 0x4749) continue
            val type = readU16(data, e + 2, little)
            val valueCount = readU32(data, e + 4, little)
            if (valueCount <= 0) continue
            // Only SHORT (3) and LONG (4) are read, from the inline value field; other types give
            // 0 and are skipped.
            val value = when (type) {
                3 -> readU16(data, e + 8, little)
                4 -> readU32(data, e + 8, little).toInt()
                else -> 0
            }
            if (value <= 0) continue
            if (tag == 0x4746) ratingTag = value else ratingPercentTag = value
        }
        // Rating (0x4746) wins over RatingPercent (0x4749) when both are positive. E.g. with
        // Rating 0 and percent 75, Rating is skipped and 75 normalizes to 4.
        if (ratingTag > 0) return normalizeRating(ratingTag)
        if (ratingPercentTag > 0) return normalizeRating(ratingPercentTag)
        return 0
    }

    private fun readU16(data: ByteArray, offset: Int, little: Boolean): Int {
        if (offset + 2 > data.size) return 0
        val a = data[offset].toInt() and 0xff
        val b = data[offset + 1].toInt() and 0xff
        return if (little) (b shl 8) or a else (a shl 8) or b
    }

    private fun readU32(data: ByteArray, offset: Int, little: Boolean): Long {
        if (offset + 4 > data.size) return 0L
        val b0 = data[offset].toLong() and 0xff
        val b1 = data[offset + 1].toLong() and 0xff
        val b2 = data[offset + 2].toLong() and 0xff
        val b3 = data[offset + 3].toLong() and 0xff
        return if (little) (b3 shl 24) or (b2 shl 16) or (b1 shl 8) or b0
        else (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
    }

    /**
     * Values 1–5 are taken as stars and larger ones as percentages: 6–19→1, 20–39→2, 40–59→3,
     * 60–79→4, 80 and up→5.
     */
    private fun normalizeRating(value: Int): Int = when {
        value <= 0 -> 0
        value <= 5 -> value
        value < 80 -> when {
            value >= 60 -> 4
            value >= 40 -> 3
            value >= 20 -> 2
            else -> 1
        }
        else -> 5
    }

    // ── XMP Label ──

    private fun hasProtectedLabel(xmp: String): Boolean {
        // Only the first attribute-form label and the first tag-form label are checked.
        val attr = xmpLabelAttr.find(xmp)
        if (attr != null && isProtectedLabel(attr.groupValues[1])) return true
        val tag = xmpLabelTag.find(xmp)
        if (tag != null && isProtectedLabel(tag.groupValues[1])) return true
        return false
    }

    private fun isProtectedLabel(raw: String): Boolean {
        val label = raw.trim().lowercase()
        // Matching is exact after trimming and lowercasing, so " Locked " matches but "locked
        // file" does not.
        if (label.isEmpty() || label == "none") return false
        return protectedLabels.contains(label)
    }
}
