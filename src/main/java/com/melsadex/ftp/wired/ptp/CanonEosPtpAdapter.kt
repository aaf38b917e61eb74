/*
 * Drives a Canon EOS camera over PTP for the manager. connect opens the session through the link
 * and turns on remote and event mode. capture presses and releases the shutter, then polls for the
 * resulting photo. New photos are learned only from GetEvent records, which are queued in pending.
 * fetchNewPhoto takes one handle at a time through object info, download, TransferComplete and
 * savePhoto. Every command goes through call, which numbers transactions from the tx counter.
 */
package com.melsadex.ftp.wired.ptp

import android.hardware.usb.UsbDevice
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

/**
 * Canon EOS 适配器：[CanonEosPtpLink] 建立会话后打开 EOS 遥控与事件模式；
 * 拍摄用 RemoteRelease On/Off，新照片由 GetEvent 里的请求传输事件带来，
 * 取回（64 位事件用 64 位 ObjectInfo / Object）后发 TransferComplete。调用方持有管理器的 I/O 锁。
 */
class CanonEosPtpAdapter(
    private val manager: PtpCameraManager,
    private val transport: PtpUsbTransport
) : PtpBrandAdapter {
    private val TAG = "CanonEosPtpAdapter"

    override val brand = "Canon EOS"
    override val pollIntervalMs = 500L
    override val supportsSoftReuse = true
    /**
     * These two are volatile because the manager's state getter reads them from other threads
     * without holding the I/O lock.
     */
    @Volatile override var isTransferring = false
        private set
    @Volatile override var transferBytes = 0L
        private set

    private val link = CanonEosPtpLink(transport, PtpConstants.DEFAULT_SESSION_ID)
    private val tx = AtomicInteger(0)
    private var deviceName = ""
    /** 相机请求传输的对象：句柄，是否 64 位 */
    private val pending = ArrayDeque<Pair<Int, Boolean>>()

    override fun connect(device: UsbDevice): Boolean {
        deviceName = device.deviceName
        link.connect()
        // Both modes are set with parameter 1, in this order, and each must succeed; a failure
        // throws, and the manager turns that into a failed connect.
        for (op in intArrayOf(PtpConstants.OP_CANON_EOS_SET_REMOTE_MODE, PtpConstants.OP_CANON_EOS_SET_EVENT_MODE)) {
            val r = call(op, 1)
            if (!r.isSuccess) throw IOException("Canon 0x${Integer.toHexString(op)} 失败：0x${Integer.toHexString(r.code)}")
        }
        PtpLog.i(TAG, "EOS remote session on $deviceName")
        return true
    }

    override fun handleEvent(event: PtpUsbTransport.Event) {
        PtpLog.i(TAG, "event 0x${Integer.toHexString(event.code)}")
    }

    override fun canReuse(device: UsbDevice): Boolean =
        device.deviceName == deviceName && transport.isOpen && !transport.isBroken

    /** GetEvent：逐条读 [大小, 类型, 参数…] 记录（大小 8、类型 0 结束），收下请求传输的对象。 */
    private fun pollEvents() {
        val r = call(PtpConstants.OP_CANON_EOS_GET_EVENT, data = true)
        if (!r.isSuccess) throw IOException("GetEvent 失败：0x${Integer.toHexString(r.code)}")
        var pos = 0
        // Each record needs at least its 8-byte header. A size below 8 or a type of 0 ends
        // parsing, which also keeps pos from getting stuck on a zero size.
        while (pos + 8 <= r.data.size) {
            val size = u32(r.data, pos).toInt()
            val type = u32(r.data, pos + 4).toInt()
            if (size < 8 || type == 0) break
            // Only transfer requests with room for a handle parameter (size 12 or more) are kept,
            // together with a flag saying whether the 64-bit variant asked for the transfer.
            if (size >= 12 && (type == PtpConstants.EC_CANON_EOS_REQUEST_OBJECT_TRANSFER ||
                    type == PtpConstants.EC_CANON_EOS_REQUEST_OBJECT_TRANSFER_64)) {
                pending.addLast(u32(r.data, pos + 8).toInt() to (type == PtpConstants.EC_CANON_EOS_REQUEST_OBJECT_TRANSFER_64))
            }
            pos += size
        }
    }

    override fun fetchNewPhoto(manual: Boolean): Boolean {
        // GetEvent is sent only when the queue is empty, so handles that are already queued are
        // used up first.
        if (pending.isEmpty()) pollEvents()
        val (handle, wide) = pending.pollFirst() ?: return false
        val info = call(if (wide) PtpConstants.OP_CANON_EOS_GET_OBJECT_INFO_64 else PtpConstants.OP_GET_OBJECT_INFO, handle, data = true)
        // Info shorter than 12 bytes is rejected because the size is read at offset 8.
        if (!info.isSuccess || info.data.size < 12) throw IOException("GetObjectInfo 失败：0x${Integer.toHexString(info.code)}")
        // 64 位 ObjectInfo 的大小占 8 字节，其后字段后移 4 字节
        val name = parseObjectInfoFilename(if (wide) info.data.copyOfRange(4, info.data.size) else info.data)
            .ifBlank { "IMG_${Integer.toHexString(handle)}.JPG" }
        isTransferring = true
        transferBytes = u32(info.data, 8)
        // Listeners are notified before the download, so the UI shows the transfer while GetObject
        // runs; the 20 s timeout is meant for large files.
        manager.onStateChanged?.invoke()
        val data = try {
            val r = call(if (wide) PtpConstants.OP_CANON_EOS_GET_OBJECT_64 else PtpConstants.OP_GET_OBJECT, handle, data = true, timeoutMs = 20_000)
            if (!r.isSuccess) throw IOException("GetObject 失败：0x${Integer.toHexString(r.code)}")
            r.data
        } finally {
            isTransferring = false
        }
        // The result of TransferComplete is not checked. It is sent before saving, so the camera
        // has already been told even if writing the file fails afterwards.
        call(PtpConstants.OP_CANON_EOS_TRANSFER_COMPLETE, handle)
        manager.savePhoto(name, data)
        return true
    }

    /** 全按快门（3，对焦 0）再松开，然后等相机请求传输这张照片。 */
    override fun capture(): Boolean {
        // Off is sent whatever On returned, so the shutter is released even when the press was
        // rejected.
        val on = call(PtpConstants.OP_CANON_EOS_REMOTE_RELEASE_ON, 3, 0)
        call(PtpConstants.OP_CANON_EOS_REMOTE_RELEASE_OFF, 3)
        if (!on.isSuccess) {
            PtpLog.w(TAG, "RemoteReleaseOn failed: 0x${Integer.toHexString(on.code)}")
            return false
        }
        // Up to 50 polls 200 ms apart, about 10 s plus command time; the first photo fetched is
        // taken to be this shot.
        repeat(CAPTURE_POLLS) {
            if (fetchNewPhoto(false)) return true
            Thread.sleep(200)
        }
        return false
    }

    /**
     * A GetEvent round-trip shows that the session still answers; any exception counts as not
     * resumable.
     */
    override fun resume(): Boolean = !transport.isBroken && runCatching { pollEvents() }.isSuccess

    override fun release(): Boolean {
        if (transport.isBroken) return false
        // CloseSession uses the next transaction id; a broken transport or any exception reports
        // false.
        return runCatching { link.closeSession(tx.incrementAndGet()).isSuccess }.getOrDefault(false)
    }

    override fun getCaptureMode(): String = "eos-remote-release"

    private fun call(op: Int, vararg params: Int, data: Boolean = false, timeoutMs: Int = 8000) =
        transport.transact(tx.incrementAndGet(), op, params, expectData = data, timeoutMs = timeoutMs)

    private companion object {
        /** 拍摄后最多轮询 GetEvent 的次数（间隔 200 ms） */
        const val CAPTURE_POLLS = 50
    }
}
