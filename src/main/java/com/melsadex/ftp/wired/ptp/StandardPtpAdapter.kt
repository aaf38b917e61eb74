/*
 * Speaks generic PTP for cameras without a brand adapter. New photos are found either from
 * ObjectAdded events, which queue handles in pending, or by listing every object handle and
 * comparing it against known. The first successful listing becomes a baseline, so photos already
 * on the card are not auto-fetched. fetchNewPhoto returns after one image and skips non-image
 * objects while still recording them as known. importMissing walks the whole list for the MTP
 * fallback and skips images whose target file already exists. All commands go through call, with
 * ids from tx, which openSession resets.
 */
package com.melsadex.ftp.wired.ptp

import android.hardware.usb.UsbDevice
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

/**
 * 标准 PTP 相机适配器：OpenSession、InitiateCapture（或拍摄方案里的厂商操作码），
 * ObjectAdded / CaptureComplete 事件，GetObjectHandles / GetObjectInfo / GetObject 取图。
 * 取回的照片交给 [PtpCameraManager.savePhoto]。调用方持有管理器的 I/O 锁。
 */
class StandardPtpAdapter(
    private val manager: PtpCameraManager,
    private val transport: PtpUsbTransport
) : PtpBrandAdapter {
    private val TAG = "StandardPtpAdapter"

    override val brand = "PTP"
    override val pollIntervalMs = 1000L
    override val supportsSoftReuse = true
    @Volatile override var isTransferring = false
        private set
    @Volatile override var transferBytes = 0L
        private set

    private val tx = AtomicInteger(0)
    private var deviceName = ""
    /** 已处理的对象句柄；第一次成功列举的结果作为基线，连接前已有的照片不自动取回。 */
    private val known = HashSet<Int>()
    private var baselined = false
    /** ObjectAdded 事件带来的待取句柄 */
    private val pending = ArrayDeque<Int>()
    /** 收到 CaptureComplete 后下一次取图重新列举 */
    private var scanRequested = false

    override fun connect(device: UsbDevice): Boolean {
        deviceName = device.deviceName
        // A camera whose session is still open answers with the already-open code; the session is
        // closed with one CloseSession, and OpenSession is tried once more.
        var opened = openSession()
        // 0x201E：会话已打开，先关闭再重试
        if (opened.code == PtpConstants.RC_SESSION_ALREADY_OPEN) {
            PtpLog.w(TAG, "session already open; close and retry OpenSession")
            call(PtpConstants.OP_CLOSE_SESSION)
            opened = openSession()
        }
        if (!opened.isSuccess) throw IOException("OpenSession 失败：0x${Integer.toHexString(opened.code)}")
        // 列举失败（如没插存储卡）不影响连接，基线推迟到第一次成功列举。
        runCatching { scanNew() }.onFailure { PtpLog.w(TAG, "initial object list failed: ${it.message}") }
        PtpLog.i(TAG, "session open on $deviceName, objects=${known.size}")
        return true
    }

    private fun openSession(): PtpUsbTransport.TxResult {
        // OpenSession is sent with transaction id 0, and tx restarts so the next call uses 1.
        tx.set(0)
        return transport.transact(0, PtpConstants.OP_OPEN_SESSION, intArrayOf(PtpConstants.DEFAULT_SESSION_ID))
    }

    override fun handleEvent(event: PtpUsbTransport.Event) {
        PtpLog.i(TAG, "event 0x${Integer.toHexString(event.code)} params=${event.params.joinToString(",") { Integer.toHexString(it) }}")
        when (event.code) {
            // Only the first parameter, the new handle, is queued; an event without parameters
            // adds nothing.
            PtpConstants.EC_OBJECT_ADDED -> event.params.firstOrNull()?.let { pending.addLast(it) }
            PtpConstants.EC_CAPTURE_COMPLETE -> scanRequested = true
        }
    }

    override fun canReuse(device: UsbDevice): Boolean =
        device.deviceName == deviceName && transport.isOpen && !transport.isBroken

    /**
     * 取回一张新照片，没有新照片时返回 false。手动、收到 CaptureComplete 或相机没有事件端点时，
     * 列举相机对象找出新句柄。
     */
    override fun fetchNewPhoto(manual: Boolean): Boolean {
        // A listing runs only when the queue is empty and there is a reason for one: a manual
        // fetch, a CaptureComplete, or no interrupt endpoint, so no events can arrive.
        if (pending.isEmpty() && (manual || scanRequested || !transport.hasInterruptEndpoint)) {
            scanRequested = false
            pending.addAll(scanNew())
        }
        while (true) {
            val handle = pending.pollFirst() ?: return false
            // Handles already handled, for example from a duplicate event, are dropped without
            // sending a request.
            if (handle in known) continue
            val info = objectInfo(handle)
            if (info.isImage) manager.savePhoto(info.name, download(handle, info.size))
            // Non-image objects are marked known too, and the loop moves on to the next handle. If
            // the download throws, the handle is not marked, so a later listing finds it again.
            known += handle
            if (info.isImage) return true
        }
    }

    /** MTP 兜底导入：目标目录里还没有的照片逐张取回，返回张数。 */
    fun importMissing(): Int {
        var count = 0
        for (handle in listHandles()) {
            try {
                val info = objectInfo(handle)
                known += handle
                // Every inspected handle is marked known so auto fetch will not bring it back; an
                // image whose name already exists in the target folder counts as imported.
                if (!info.isImage || manager.targetFile(info.name).exists()) continue
                manager.savePhoto(info.name, download(handle, info.size))
                count++
            } catch (e: Exception) {
                PtpLog.e(TAG, "import object 0x${Integer.toHexString(handle)} failed", e)
                // A failing object is skipped, but a broken transport ends the import with the
                // count so far.
                if (transport.isBroken) break
            }
        }
        return count
    }

    override fun capture(): Boolean {
        val p = manager.profile
        val r = if (p.useStandard) {
            // StorageID 0、格式 0：由相机决定
            call(PtpConstants.OP_INITIATE_CAPTURE, 0, 0)
        } else {
            // vendorParams are spread as separate command parameters after the vendor opcode.
            call(p.vendorOpcode, *p.vendorParams.toIntArray())
        }
        if (!r.isSuccess) PtpLog.w(TAG, "capture ${getCaptureMode()} failed: 0x${Integer.toHexString(r.code)}")
        return r.isSuccess
    }

    /** 会话仍可用：GetStorageIDs 需要已打开的会话。 */
    override fun resume(): Boolean =
        !transport.isBroken && call(PtpConstants.OP_GET_STORAGE_IDS, data = true).isSuccess

    override fun release(): Boolean {
        if (transport.isBroken) return false
        // The short 3 s timeout keeps a release on an unresponsive camera brief.
        return runCatching { call(PtpConstants.OP_CLOSE_SESSION, timeoutMs = 3000).isSuccess }.getOrDefault(false)
    }

    override fun getCaptureMode(): String =
        manager.profile.let { if (it.useStandard) "standard" else "vendor 0x${Integer.toHexString(it.vendorOpcode)}" }

    private fun scanNew(): List<Int> {
        val all = listHandles()
        // The first listing only records the baseline and returns nothing, so 120 photos already
        // on the card are not downloaded.
        if (!baselined) {
            known += all
            baselined = true
            return emptyList()
        }
        return all.filter { it !in known }
    }

    private fun listHandles(): List<Int> {
        // 所有存储、所有格式、不限父对象
        val r = call(PtpConstants.OP_GET_OBJECT_HANDLES, PtpConstants.STORAGE_ID_ALL, 0, 0, data = true, timeoutMs = 20_000)
        if (!r.isSuccess) throw IOException("GetObjectHandles 失败：0x${Integer.toHexString(r.code)}")
        if (r.data.size < 4) return emptyList()
        // The count at offset 0 is capped by how many 4-byte handles actually follow: a count of
        // 10 with 24 bytes of data gives (24 - 4) / 4 = 5 handles.
        val n = minOf(u32(r.data, 0), (r.data.size - 4) / 4L).toInt()
        return List(n) { u32(r.data, 4 + it * 4).toInt() }
    }

    private fun objectInfo(handle: Int): ObjectInfo {
        val r = call(PtpConstants.OP_GET_OBJECT_INFO, handle, data = true)
        if (!r.isSuccess || r.data.size < 12) throw IOException("GetObjectInfo 失败：0x${Integer.toHexString(r.code)}")
        val name = parseObjectInfoFilename(r.data).ifBlank { "PTP_${Integer.toHexString(handle)}.JPG" }
        // The format code is read at offset 4 and the object size at offset 8 of the ObjectInfo
        // data.
        return ObjectInfo(name, u16(r.data, 4), u32(r.data, 8))
    }

    private fun download(handle: Int, size: Long): ByteArray {
        isTransferring = true
        transferBytes = size
        // Listeners are notified before GetObject so the UI can show the transfer; finally clears
        // the flag even when the transfer fails.
        manager.onStateChanged?.invoke()
        try {
            val r = call(PtpConstants.OP_GET_OBJECT, handle, data = true, timeoutMs = 20_000)
            if (!r.isSuccess) throw IOException("GetObject 失败：0x${Integer.toHexString(r.code)}")
            return r.data
        } finally {
            isTransferring = false
        }
    }

    private fun call(op: Int, vararg params: Int, data: Boolean = false, timeoutMs: Int = 8000) =
        transport.transact(tx.incrementAndGet(), op, params, expectData = data, timeoutMs = timeoutMs)

    private class ObjectInfo(val name: String, val format: Int, val size: Long) {
        // An object counts as an image if its format code is in one of the two ranges or, failing
        // that, if its extension is listed; "IMG_0001.DNG" reported with an undefined format still
        // qualifies.
        val isImage: Boolean
            get() = format in 0x3800..0x38FF || format in 0xB100..0xB1FF ||
                name.substringAfterLast('.', "").lowercase() in IMAGE_EXT
    }

    private companion object {
        /** 相机常把 RAW 报成未定义格式，按扩展名补认 */
        val IMAGE_EXT = setOf("jpg", "jpeg", "tif", "tiff", "heic", "heif", "dng", "arw", "cr2", "cr3", "nef", "nrw", "raf", "rw2", "orf", "pef")
    }
}
