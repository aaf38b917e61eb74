// Stands for a digital camera on USB that speaks standard PTP (ISO 15740) on a still-image
// interface: bulk OUT takes commands, bulk IN gives data and responses, the interrupt endpoint
// gives events. Its memory card is the folder `card` (photos in card/DCIM/100PTP, which a test
// fills with real JPEG files); InitiateCapture shoots a new JPEG there and posts ObjectAdded and
// CaptureComplete. MtpDeviceShadow serves the same card to android.mtp.MtpDevice.
package com.melsadex.ftp.stubs.camera

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import com.melsadex.ftp.stubs.usb.UsbStandIn
import com.melsadex.ftp.stubs.usb.attachUsbDevice
import com.melsadex.ftp.stubs.usb.usbInterface
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

open class PtpCamera(val card: File) : UsbStandIn {
    val photos = File(card, "DCIM/100PTP").apply { mkdirs() }
    /** MtpDeviceShadow refuses to open the camera while set. */
    @Volatile var refuseMtp = false
    /** While set and closed, object data waits (a slow card), so a transfer stays in progress. */
    @Volatile var objectGate: CountDownLatch? = null

    private val objects = ArrayList<File>() // handle = index + 1
    private val fromHost = ByteArrayOutputStream()
    private val toHost = LinkedBlockingDeque<ByteArray>()
    private val events = LinkedBlockingDeque<ByteArray>()
    private var session = 0

    /** Plugs the camera in (each time at a new bus address). */
    fun attach(vendorId: Int = 0x1234, productId: Int = 0x5678): UsbDevice = attachUsbDevice(
        this, usbInterface(6, 1, 1, UsbEndpoint(BULK_IN, 2, 512, 0), UsbEndpoint(BULK_OUT, 2, 512, 0),
            UsbEndpoint(EVENTS, 3, 64, 8)), vendorId, productId, "PTP Camera", "/dev/bus/usb/001/%03d".format(++plugged))

    @Synchronized fun file(handle: Int): File? = objects.getOrNull(handle - 1)?.takeIf { it.exists() }

    fun format(f: File) = when {
        f.isDirectory -> 0x3001
        f.extension.lowercase() in setOf("jpg", "jpeg") -> 0x3801
        else -> 0x3000
    }

    /** Parent handle; 0 for the card's root. */
    @Synchronized fun parentOf(f: File) = if (f.parentFile == card) 0 else objects.indexOf(f.parentFile) + 1

    /** PTP / MTP GetObjectHandles: parent 0 = any, -1 = root. */
    @Synchronized fun handles(storage: Int, format: Int, parent: Int): IntArray {
        card.walkTopDown().drop(1).filter { it !in objects }.toList().sorted().forEach { objects += it }
        if (storage != STORAGE && storage != -1) return IntArray(0)
        val dir = if (parent == -1) card else file(parent)
        return objects.indices.map { it + 1 }.filter { h ->
            val f = objects[h - 1]
            f.exists() && (format == 0 || format(f) == format) && (parent == 0 || f.parentFile == dir)
        }.toIntArray()
    }

    @Synchronized override fun bulkOut(address: Int, data: ByteArray) {
        fromHost.write(data)
        while (true) {
            val bytes = fromHost.toByteArray()
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (bytes.size < 12 || bytes.size < b.getInt(0)) return
            val len = b.int
            fromHost.reset()
            fromHost.write(bytes, len, bytes.size - len)
            // A data phase of a command the camera does not take is dropped.
            if (b.short.toInt() == 1) command(b.short.toInt() and 0xFFFF, b.int, IntArray((len - 12) / 4) { b.int })
        }
    }

    override fun bulkIn(address: Int, max: Int, timeoutMs: Int): ByteArray? {
        val queue = if (address == EVENTS) events else toHost
        try {
            val c = queue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return null
            val objectData = c.size > 7 && c[4].toInt() == 2 && c[6].toInt() == 0x09 && c[7].toInt() == 0x10
            if (objectData && objectGate?.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS) == false) {
                queue.offerFirst(c)
                return null
            }
            if (c.size > max) queue.offerFirst(c.copyOfRange(max, c.size))
            return c.copyOf(minOf(max, c.size))
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return null
        }
    }

    /** Class requests: 0x64 cancel drops pending answers, 0x66 device reset also ends the session. */
    @Synchronized override fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        if (requestType == 0x21 && (request == 0x64 || request == 0x66)) {
            toHost.clear()
            fromHost.reset()
            if (request == 0x66) session = 0
        }
        return 0
    }

    /** A vendor camera's own answer to [op], ahead of the standard ones: response code and data, or null. */
    protected open fun answer(op: Int, p: IntArray): Pair<Int, Data?>? = null

    private fun command(op: Int, tx: Int, p: IntArray) {
        val p0 = p.getOrElse(0) { 0 }
        var data: Data? = null
        var shot = 0
        val own = answer(op, p)
        val rc = when {
            own != null -> { data = own.second; own.first }
            op == 0x1001 -> { data = deviceInfo(); OK }
            op == 0x1002 -> if (session != 0) 0x201E else { session = p0; OK }
            session == 0 -> 0x2003
            op == 0x1003 -> { session = 0; OK }
            op == 0x1004 -> { data = Data().a32(intArrayOf(STORAGE)); OK }
            op == 0x1005 -> { data = Data().u16(4).u16(2).u16(0).u64(card.totalSpace).u64(card.usableSpace).u32(-1).str("SD").str(""); OK }
            op == 0x1007 -> { data = Data().a32(handles(p0, p.getOrElse(1) { 0 }, p.getOrElse(2) { 0 })); OK }
            op == 0x1008 -> file(p0)?.let { data = objectInfo(it); OK } ?: 0x2009
            op == 0x1009 -> file(p0)?.let { data = Data().also { d -> d.out.write(it.readBytes()) }; OK } ?: 0x2009
            op == 0x100E -> { shot = shoot(); OK }
            else -> 0x2005
        }
        data?.let { toHost += container(2, op, tx, it.out.toByteArray()) }
        toHost += container(3, rc, tx, ByteArray(0))
        if (shot != 0) {
            events += container(4, 0x4002, tx, Data().u32(shot).out.toByteArray())
            events += container(4, 0x400D, tx, Data().u32(tx).out.toByteArray())
        }
    }

    private fun deviceInfo() = Data().u16(100).u32(0).u16(0).str("").u16(0)
        .a16(0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100E)
        .a16(0x4002, 0x400D).a16().a16(0x3801).a16(0x3001, 0x3801)
        .str("Stand-in").str("PTP Camera").str("1.0").str("0001")

    protected fun objectInfo(f: File): Data {
        val date = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(f.lastModified())
        return Data().u32(STORAGE).u16(format(f)).u16(0).u32(if (f.isFile) f.length().toInt() else 0)
            .u16(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(parentOf(f))
            .u16(if (f.isDirectory) 1 else 0).u32(0).u32(0).str(f.name).str(date).str(date).str("")
    }

    /** Takes a photo; its handle. */
    protected fun shoot(): Int {
        var n = photos.list()!!.size + 1
        while (File(photos, "IMG_%04d.JPG".format(n)).exists()) n++
        val f = File(photos, "IMG_%04d.JPG".format(n))
        writeJpeg(f, n * 0x203040)
        handles(STORAGE, 0, 0)
        return objects.indexOf(f) + 1
    }

    private fun container(type: Int, code: Int, tx: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + payload.size).putShort(type.toShort()).putShort(code.toShort()).putInt(tx).put(payload).array()

    /** A PTP dataset being written (little endian). */
    protected class Data {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) = apply { out.write(v); out.write(v shr 8) }
        fun u32(v: Int) = u16(v).u16(v ushr 16)
        fun u64(v: Long) = u32(v.toInt()).u32((v ushr 32).toInt())
        fun str(s: String) = apply { if (s.isEmpty()) out.write(0) else { out.write(s.length + 1); s.forEach { u16(it.code) }; u16(0) } }
        fun a16(vararg v: Int) = u32(v.size).apply { v.forEach { u16(it) } }
        fun a32(v: IntArray) = u32(v.size).apply { v.forEach { u32(it) } }
    }

    companion object {
        const val BULK_IN = 0x81
        const val BULK_OUT = 0x02
        const val EVENTS = 0x83
        const val STORAGE = 0x00010001
        private const val OK = 0x2001
        private var plugged = 1

        /** Writes a small real JPEG of one colour. */
        fun writeJpeg(file: File, rgb: Int = 0x3366AA) {
            val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 32) for (y in 0 until 24) image.setRGB(x, y, rgb)
            ImageIO.write(image, "jpg", file)
        }
    }
}
