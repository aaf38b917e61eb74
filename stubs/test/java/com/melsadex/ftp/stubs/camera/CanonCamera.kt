// Stands for a Canon EOS camera on USB: PtpCamera's standard PTP plus the EOS operations: remote
// and event modes (0x9114, 0x9115), remote release on/off (0x9128 with 3 = full press shoots,
// 0x9129), GetEvent (0x9116: a RequestObjectTransfer64 record [size, 0xC1A9, handle, storage] per
// photo waiting for the host, then the 8-byte terminator), 64-bit ObjectInfo (0x9170: the object
// size as 8 bytes) and GetObject (0x9171), and TransferComplete (0x9117). While [busy] is set,
// OpenSession answers DeviceBusy (another host holds the camera).
package com.melsadex.ftp.stubs.camera

import java.io.File

class CanonCamera(card: File) : PtpCamera(card) {
    @Volatile var busy = false
    private val waiting = ArrayList<Int>()

    fun plugIn() = attach(0x04A9)

    /** The shutter pressed on the camera body. */
    @Synchronized fun shootOnBody() { waiting += shoot() }

    override fun answer(op: Int, p: IntArray): Pair<Int, Data?>? {
        val f = file(p.getOrElse(0) { 0 })
        return when (op) {
            0x1002 -> if (busy) 0x2019 to null else null
            0x9114, 0x9115, 0x9117, 0x9129 -> OK to null
            0x9128 -> { if (p[0] == 3) shootOnBody(); OK to null }
            0x9116 -> OK to Data().apply {
                waiting.forEach { u32(16).u32(0xC1A9).u32(it).u32(STORAGE) }
                waiting.clear()
                u32(8).u32(0)
            }
            0x9170 -> f?.let { OK to Data().apply { val b = objectInfo(it).out.toByteArray(); out.write(b, 0, 12); u32(0); out.write(b, 12, b.size - 12) } } ?: (0x2009 to null)
            0x9171 -> f?.let { OK to Data().apply { out.write(it.readBytes()) } } ?: (0x2009 to null)
            else -> null
        }
    }

    private companion object { const val OK = 0x2001 }
}
