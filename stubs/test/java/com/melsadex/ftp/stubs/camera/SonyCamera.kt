// Stands for a Sony camera on USB in PC-remote mode: PtpCamera's standard PTP plus the remote
// operations: SDIO connect phases (0x9201), extended device info giving its remote protocol
// version (0x9202), property writes (0x9205), button controls (0x9207: S1 half press focuses, S2
// full press shoots into the camera's memory) and the all-properties block (0x9209) with focus
// (D213) and objects in memory (D215: 0x8000 + count, 0 when none). The oldest photo in memory is
// object 0xFFFFC001 (ObjectInfo 0x1008, GetObject 0x1009, which takes it out of memory).
package com.melsadex.ftp.stubs.camera

import java.io.File

class SonyCamera(card: File, private val protocolVersion: Int = 300) : PtpCamera(card) {
    private val memory = ArrayDeque<File>()
    private var focused = false
    private var button = 0

    fun plugIn() = attach(0x054C)

    /** The shutter pressed on the camera body. */
    @Synchronized fun shootOnBody() { memory += file(shoot())!! }

    override fun answer(op: Int, p: IntArray): Pair<Int, Data?>? = when (op) {
        0x9201, 0x9205 -> OK to null
        0x9202 -> OK to Data().u16(protocolVersion)
        0x9207 -> { button = p[0]; OK to null }
        0x9209 -> OK to Data().u64(2).prop(0xD213, if (focused) 2 else 1)
            .prop(0xD215, if (memory.isEmpty()) 0 else 0x8000 + memory.size)
        0x1008, 0x1009 -> if (p[0] != 0xFFFFC001.toInt()) null else when {
            memory.isEmpty() -> 0x2009 to null
            op == 0x1008 -> OK to objectInfo(memory.first())
            else -> OK to Data().apply { out.write(memory.removeFirst().readBytes()) }
        }
        else -> null
    }

    /** A UINT16 property: code, type, get/set flags, factory value, current value, no form. */
    private fun Data.prop(code: Int, value: Int) = u16(code).u16(4).u16(0x0101).u16(value).u16(value).apply { out.write(0) }

    /** The data phase of a button control (0x9207): 2 pressed, 1 released. */
    @Synchronized override fun bulkOut(address: Int, data: ByteArray) {
        if (data.size >= 14 && data[4].toInt() == 2 && data[6] == 0x07.toByte() && data[7] == 0x92.toByte()) {
            val down = data[12].toInt() == 2
            if (button == 0xD2C1) focused = down
            if (button == 0xD2C2 && down) shootOnBody()
        }
        super.bulkOut(address, data)
    }

    private companion object { const val OK = 0x2001 }
}
