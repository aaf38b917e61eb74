// Stand-in for a USB card reader (a camera's memory card on a USB mass-storage device), which
// cannot be had here: one interface of class 8 (mass storage), subclass 6 (SCSI), protocol 0x50
// (bulk-only transport). It takes command block wrappers on the bulk OUT pipe and answers with
// data and command status wrappers on the bulk IN pipe: INQUIRY, TEST UNIT READY, READ CAPACITY(10),
// READ(10), WRITE(10), REQUEST SENSE, and GET MAX LUN on the control pipe; blocks are the 512-byte
// sectors of a disk image file.
package com.melsadex.ftp.stubs.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.util.ReflectionHelpers

class CardReaderStandIn(image: File) : UsbStandIn {
    private val disk = RandomAccessFile(image, "rw")
    private val blocks = disk.length() / BLOCK
    /** What the host reads next, a data phase or a status wrapper each: a read never spans two. */
    private val toHost = ArrayDeque<ByteArray>()
    private var writeAt = 0L
    private var writeLeft = 0
    private var writeTag = 0

    @Synchronized
    override fun bulkOut(address: Int, data: ByteArray) {
        if (writeLeft > 0) {
            disk.seek(writeAt); disk.write(data)
            writeAt += data.size; writeLeft -= data.size
            if (writeLeft <= 0) status(writeTag, 0)
            return
        }
        val cbw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        require(data.size == 31 && cbw.getInt(0) == 0x43425355) { "not a command block wrapper" }
        val tag = cbw.getInt(4)
        val length = cbw.getInt(8)
        val cb = ByteBuffer.wrap(data, 15, 16).slice()
        val lba = cb.getInt(2).toLong() and 0xFFFFFFFFL
        val count = cb.getShort(7).toInt() and 0xFFFF
        val op = cb.get(0).toInt()
        if (op == 0x2A && count > 0) { writeAt = lba * BLOCK; writeLeft = count * BLOCK; writeTag = tag; return }
        val reply: ByteArray = when (op) {
            0x12 -> ByteArray(36).also { // INQUIRY: direct-access, removable, SPC-2
                it[1] = 0x80.toByte(); it[2] = 4; it[3] = 2; it[4] = 31
                "STANDIN CardReader      0001".toByteArray().copyInto(it, 8)
            }
            0x00, 0x2A -> ByteArray(0) // TEST UNIT READY, empty WRITE(10)
            0x25 -> ByteBuffer.allocate(8).putInt((blocks - 1).toInt()).putInt(BLOCK).array() // READ CAPACITY(10)
            0x28 -> ByteArray(count * BLOCK).also { disk.seek(lba * BLOCK); disk.readFully(it) } // READ(10)
            0x03 -> ByteArray(18).also { it[0] = 0x70; it[7] = 10 } // REQUEST SENSE: no sense
            else -> return status(tag, 1)
        }
        if (length > 0) toHost.add(reply.copyOf(length)) // the data phase has exactly the length the host asked for
        status(tag, 0)
    }

    private fun status(tag: Int, code: Int) {
        toHost.add(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(0).put(code.toByte()).array())
    }

    @Synchronized
    override fun bulkIn(address: Int, max: Int, timeoutMs: Int): ByteArray? {
        val next = toHost.removeFirstOrNull() ?: return null
        if (next.size > max) toHost.addFirst(next.copyOfRange(max, next.size))
        return next.copyOf(minOf(max, next.size))
    }

    override fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int =
        if (requestType == 0xA1 && request == 0xFE && buffer != null) { buffer[0] = 0; 1 } else 0 // GET MAX LUN

    companion object {
        const val BLOCK = 512

        /**
         * Plugs in a card reader (serial number [serial]) whose FAT32 card, volume [label], holds the
         * files and folders in [folder]; the card's image is made at [image] with mkfs.fat and mcopy.
         */
        fun plugIn(folder: File, image: File, label: String, serial: String, name: String = "/dev/bus/usb/001/002"): UsbDevice {
            run("mkfs.fat", "-F", "32", "-n", label, "-C", image.path, "${34_000 + folder.walk().sumOf { it.length() } / 900}")
            folder.listFiles()!!.takeIf { it.isNotEmpty() }
                ?.let { files -> run("mcopy", "-s", "-i", image.path, *files.map { it.path }.toTypedArray(), "::") }
            val bulk = usbInterface(8, 6, 0x50, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0))
            return attachUsbDevice(CardReaderStandIn(image), bulk, 0x0781, 0x5567, "Card Reader", name).also {
                // the reader's serial number, which the platform reads through this service
                ReflectionHelpers.setField(it, "mSerialNumberReader", object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = serial
                })
            }
        }

        private fun run(vararg cmd: String) {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).apply { environment()["MTOOLS_SKIP_CHECK"] = "1" }.start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "${cmd[0]}: $out" }
        }
    }
}
