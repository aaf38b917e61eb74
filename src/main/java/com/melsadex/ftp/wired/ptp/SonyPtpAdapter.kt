/*
 * Adapts a SonyPtp2Session to the manager's adapter interface. connect authenticates the session,
 * capture fires the shutter and waits up to 10 s for the JPEG, and fetchNewPhoto collects JPEGs
 * that arrive without a capture command. Transfer state is read straight from the current session.
 * When the session reports that it needs a reset, it is replaced on the same transport before the
 * next poll.
 */
package com.melsadex.ftp.wired.ptp

import android.hardware.usb.UsbDevice

/**
 * Sony 电脑遥控适配器：协议由 [SonyPtp2Session] 完成，这里只驱动它。
 * 拍摄后等相机内存里的 JPEG（D215）取回；机身上拍的照片由轮询 [fetchNewPhoto] 取回。
 * 调用方持有管理器的 I/O 锁。
 */
class SonyPtpAdapter(
    private val manager: PtpCameraManager,
    private val transport: PtpUsbTransport
) : PtpBrandAdapter {
    private val TAG = "SonyPtpAdapter"

    override val brand = "Sony"
    override val pollIntervalMs = 500L
    override val supportsSoftReuse = true
    override val isTransferring get() = session.isDownloading
    override val downloading get() = session.isDownloading
    override val transferBytes get() = session.transferBytes

    /**
     * A var because renewSession swaps in a fresh session; the getters above read whichever
     * session is current.
     */
    private var session = SonyPtp2Session(transport)
    private var deviceName = ""

    override fun connect(device: UsbDevice): Boolean {
        deviceName = device.deviceName
        // Download state changes in the session only trigger a refresh of the manager's state
        // listeners.
        session.onDownloadStateChanged = SonyDownloadStateForwarder(manager)
        session.authenticate()
        PtpLog.i(TAG, "Sony remote session on $deviceName model=${session.modelName}")
        return true
    }

    /** 会话坏到要换时，在同一条 USB 连接上重新握手（刚连过，不再预热快门）。 */
    private fun renewSession() {
        PtpLog.w(TAG, "session needs reset, re-authenticate")
        session.release()
        session = SonyPtp2Session(transport).apply {
            onDownloadStateChanged = SonyRenewedDownloadStateForwarder(manager)
            authenticate(withPrewarm = false)
        }
    }

    override fun handleEvent(event: PtpUsbTransport.Event) {
        PtpLog.i(TAG, "event ${SonyEventHexFormatter(event.code)} params=${event.params.joinToString(",", transform = SonyEventHexFormatter)}")
    }

    override fun canReuse(device: UsbDevice): Boolean =
        device.deviceName == deviceName && transport.isOpen && !transport.isBroken

    override fun fetchNewPhoto(manual: Boolean): Boolean {
        if (session.needsSessionReset()) renewSession()
        // Returns false when no JPEG is waiting; otherwise the JPEG is saved and one photo is
        // reported.
        return save(session.pollCapturedJpeg() ?: return false)
    }

    override fun capture(): Boolean {
        if (!session.captureStill()) return false
        // The wait ends early once the transport breaks, so an unplugged camera does not hold the
        // I/O lock for the full 10 s.
        val jpeg = session.awaitCapturedJpeg(CAPTURE_WAIT_MS) { !transport.isBroken }
        if (jpeg == null) PtpLog.w(TAG, "no JPEG after capture: ${session.lastPollError}")
        return jpeg != null && save(jpeg)
    }

    private fun save(jpeg: ByteArray): Boolean {
        manager.savePhoto(session.lastObjectFilename.ifBlank { "DSC_${System.currentTimeMillis()}.JPG" }, jpeg)
        // notePersistDone runs only after savePhoto returns, so it is skipped if saving throws.
        session.notePersistDone()
        return true
    }

    override fun resume(): Boolean = !transport.isBroken && session.ping()

    override fun release(): Boolean {
        // Reports true regardless of what the session does on release.
        session.release()
        return true
    }

    override fun getCaptureMode(): String = "sony-remote"

    private companion object {
        const val CAPTURE_WAIT_MS = 10_000L
    }
}
