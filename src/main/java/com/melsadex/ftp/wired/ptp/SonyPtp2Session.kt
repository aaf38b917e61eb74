package com.melsadex.ftp.wired.ptp

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parses a Sony device property list into property code -> current value.
 * Parsing stops quietly at the first malformed entry, keeping what was read.
 */
internal fun parseProperties(data: ByteArray): Map<Int, Long> {
    val out = mutableMapOf<Int, Long>()
    // The advertised count is capped at 4,096 so a misread header cannot
    // make the loop run away.
    try {
        val reader = SonyReader(data)
        val count = reader.u64()
        val limit = if (count in 0..4096) count.toInt() else 4096
        for (i in 0 until limit) {
            if (reader.remaining() < 6) break // truncated tail, not an error
            val code = reader.u16()
            val type = reader.u16()
            reader.u8() // get/set flags
            reader.u8() // get/set flags
            reader.value(type)
            val current = reader.value(type)
            if (current != null) out[code] = current
            when (reader.u8()) {
                0 -> { /* none */ }
                1 -> { reader.value(type); reader.value(type); reader.value(type) }
                2 -> {
                    val n = reader.u16()
                    for (j in 0 until n) reader.value(type)
                    if (reader.remaining() >= 2) {
                        val start = reader.position()
                        val snapshot0 = reader.u16()
                        val width = fixedValueSize(type)
                        // The trailing array is optional: read it only when
                        // its header looks plausible, otherwise rewind.
                        val ok = width > 0 && snapshot0 in 0..1024 &&
                            reader.remaining() >= snapshot0 * width + 6
                        if (ok) {
                            for (j in 0 until snapshot0) reader.value(type)
                        } else {
                            reader.seek(start)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.d("SonyPtp2Session", "parse properties stopped: ${e.message}")
    }
    return out
}

/**
 * Locates the embedded JPEG (SOI up to the last EOI) in a payload, preferring
 * the offset given by its first four bytes.
 */
internal fun extractJpeg(data: ByteArray): ByteArray? {
    if (data.size < 4) return null
    val advertised = u32(data, 0).toInt()
    val preferred = if (advertised in 0 until data.size - 1) advertised else 0
    val start = findJpegStart(data, preferred) ?: findJpegStart(data, 0) ?: return null
    for (i in data.lastIndex downTo start + 1) {
        if (data[i - 1] == 0xFF.toByte() && data[i] == 0xD9.toByte()) {
            return data.copyOfRange(start, i + 1)
        }
    }
    return data.copyOfRange(start, data.size)
}

private fun findJpegStart(data: ByteArray, from: Int): Int? {
    for (i in from.coerceAtLeast(0) until data.size - 1) {
        if (data[i] == 0xFF.toByte() && data[i + 1] == 0xD8.toByte()) return i
    }
    return null
}

/** Byte width of a fixed-size PTP data type, or 0 for variable-size types. */
private fun fixedValueSize(dataType: Int): Int = when (dataType) {
    0x0001, 0x0002 -> 1
    0x0003, 0x0004 -> 2
    0x0005, 0x0006 -> 4
    0x0007, 0x0008 -> 8
    0x0009, 0x000A -> 16
    else -> 0
}

/**
 * Searches the raw property list byte by byte for [propCode] and returns its
 * current value, accepting only a match whose header looks plausible.
 */
internal fun scanNumericPropertyRaw(data: ByteArray, propCode: Int): Long? {
    val low = (propCode and 0xFF).toByte()
    val high = ((propCode shr 8) and 0xFF).toByte()
    var pos = 8
    while (pos + 6 <= data.size) {
        if (data[pos] == low && data[pos + 1] == high) {
            val getSet = data[pos + 4].toInt() and 0xFF
            val formFlag = data[pos + 5].toInt() and 0xFF
            val dataType = u16(data, pos + 2)
            val width = fixedValueSize(dataType)
            val plausible = (getSet <= 4 || getSet in 0x80..0x84) && formFlag <= 2 && width > 0
            if (plausible && pos + 6 + width * 2 <= data.size) {
                // The current value follows the factory default value.
                val value = readNumeric(data, pos + 6 + width, dataType)
                if (value != null && value in 0..0x80FF) return value
            }
        }
        pos++
    }
    return null
}

private fun readNumeric(data: ByteArray, offset: Int, dataType: Int): Long? = when (dataType) {
    0x0001, 0x0002 -> (data[offset].toInt() and 0xFF).toLong()
    0x0003, 0x0004 -> u16(data, offset).toLong()
    0x0005, 0x0006 -> u32(data, offset)
    0x0007, 0x0008 -> u64(data, offset)
    else -> null
}

/** Reads the filename from an ObjectInfo block: a length byte at offset 52, then UTF-16LE characters. */
internal fun parseObjectInfoFilename(data: ByteArray): String {
    val countOffset = 52
    if (data.size <= countOffset) return ""
    val chars = data[countOffset].toInt() and 0xFF
    if (chars <= 0) return ""
    val start = countOffset + 1
    val byteCount = chars * 2
    if (start + byteCount > data.size) return ""
    return try {
        String(data, start, byteCount, Charsets.UTF_16LE).trimEnd('\u0000').trim()
    } catch (e: Exception) {
        ""
    }
}

internal fun u16(data: ByteArray, offset: Int): Int =
    ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

internal fun u32(data: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL

private fun u64(data: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long

internal fun le16(value: Int): ByteArray =
    ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array()

internal fun le32(value: Int): ByteArray =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
