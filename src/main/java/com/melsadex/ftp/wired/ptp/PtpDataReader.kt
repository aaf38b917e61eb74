/*
 * Reads PTP payload values in sequence from a byte array by advancing a cursor. Every read checks
 * the remaining length first and throws IllegalArgumentException instead of reading past the end.
 * value reads integer types and skips 128-bit, string and array types, returning null for them
 * while still moving the cursor past them.
 */
package com.melsadex.ftp.wired.ptp

/** Little-endian cursor over a PTP data payload. */
internal class PtpDataReader(private val data: ByteArray) {
    private var offset = 0
    fun remaining(): Int = data.size - offset
    fun position(): Int = offset
    fun seek(position: Int) { require(position in 0..data.size) { "invalid seek $position/${data.size}" }; offset = position }

    private fun requireBytes(count: Int) {
        require(offset + count <= data.size) { "payload ended at $offset/${data.size}" }
    }

    fun u8(): Int {
        requireBytes(1)
        return data[offset++].toInt() and 0xFF
    }

    fun u16(): Int {
        requireBytes(2)
        // Little-endian: the bytes 0x34 0x12 give 0x1234.
        val value = (data[offset].toInt() and 0xFF) or (data[offset + 1].toInt() and 0xFF shl 8)
        offset += 2
        return value
    }

    fun u32(): Long {
        requireBytes(4)
        var value = 0L
        // Bytes are combined from offset+3 down to offset, so 01 00 00 00 reads as 1; the result
        // is a Long, so values above the Int range stay positive.
        for (i in 3 downTo 0) value = (value shl 8) or (data[offset + i].toLong() and 0xFF)
        offset += 4
        return value
    }

    fun u64(): Long {
        requireBytes(8)
        var value = 0L
        for (i in 7 downTo 0) value = (value shl 8) or (data[offset + i].toLong() and 0xFF)
        offset += 8
        return value
    }

    fun string(): String {
        // The length counts UTF-16 units. A length of 4 followed by "IMG" and a NUL reads 8 bytes
        // and gives "IMG", because trailing NULs are trimmed.
        val characters = u8()
        if (characters == 0) return ""
        val bytes = characters * 2
        requireBytes(bytes)
        val text = String(data, offset, bytes, Charsets.UTF_16LE).trimEnd('\u0000')
        offset += bytes
        return text
    }

    fun value(dataType: Int): Long? = when (dataType) {
        0x0001, 0x0002 -> u8().toLong()
        0x0003, 0x0004 -> u16().toLong()
        0x0005, 0x0006 -> u32()
        0x0007, 0x0008 -> u64()
        // These 16-byte types are skipped and give null.
        0x0009, 0x000A -> { skip(16); null }
        0xFFFF -> { string(); null }
        else -> {
            // Types with the 0x4000 bit are arrays: a 32-bit count, then that many elements of the
            // base type, read only to move the cursor. Counts above 65536 are rejected.
            require(dataType and 0x4000 != 0) { "unknown datatype 0x${dataType.toString(16)}" }
            val scalar = dataType and 0x4000.inv()
            val count = u32().toInt()
            require(count in 0..65_536) { "array too large: $count" }
            repeat(count) { value(scalar) }
            null
        }
    }

    private fun skip(count: Int) {
        requireBytes(count)
        offset += count
    }
}
