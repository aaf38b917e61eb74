/*
 * Sets up a PTP session with a Canon EOS camera over a PtpUsbTransport. connect can first fetch
 * DeviceInfo, retrying once if the reply is short, and then opens the session. It returns the
 * payload size and the vendor extension id read from the payload. openSessionChecked recovers from
 * an already-open session by closing it and reopening once. Setup transactions use id 0, so later
 * transaction ids, such as the one passed to closeSession, come from the caller.
 */
package com.melsadex.ftp.wired.ptp

import java.io.IOException

class CanonEosPtpLink(
    private val transport: PtpUsbTransport,
    private val sessionId: Int
) {
    private companion object {
        const val TAG = "CanonEosPtpLink"
        const val SESSION_TIMEOUT_MS = 12000
        const val DEVICE_INFO_TIMEOUT_MS = 12000
        const val DEVICE_INFO_RETRY_DELAY_MS = 350L
        /**
         * The vendor extension id is read from bytes 2 to 5, so a payload below this size is
         * treated as unavailable.
         */
        const val MIN_DEVICE_INFO_BYTES = 8
    }

    data class DeviceInfo(
        val payloadBytes: Int,
        val vendorExtensionId: Long
    )

    /**
     * 连接时先读 DeviceInfo (0x1001)，再 OpenSession。
     */
    @Throws(IOException::class, InterruptedException::class)
    fun connect(queryDeviceInfo: Boolean = true): DeviceInfo {
        /**
         * With the query skipped, the returned DeviceInfo is all zeros, so callers cannot tell it
         * from a short payload.
         */
        if (!queryDeviceInfo) {
            openSessionChecked()
            PtpLog.i(TAG, "Canon PTP link ready: DeviceInfo=cached")
            return DeviceInfo(payloadBytes = 0, vendorExtensionId = 0)
        }
        var deviceInfo = transport.transact(
            0,
            PtpConstants.OP_GET_DEVICE_INFO,
            expectData = true,
            timeoutMs = DEVICE_INFO_TIMEOUT_MS
        )
        // DeviceInfo 返回过短时等待后重试一次。
        if (deviceInfo.code == PtpConstants.RC_OK && deviceInfo.data.size < MIN_DEVICE_INFO_BYTES) {
            // The retry happens only once, and only when the code is OK but the payload is short.
            // A failing code throws below without a retry.
            Thread.sleep(DEVICE_INFO_RETRY_DELAY_MS)
            deviceInfo = transport.transact(
                0,
                PtpConstants.OP_GET_DEVICE_INFO,
                expectData = true,
                timeoutMs = DEVICE_INFO_TIMEOUT_MS
            )
        }
        if (deviceInfo.code != PtpConstants.RC_OK) {
            throw IllegalStateException("Canon GetDeviceInfo failed: 0x${Integer.toHexString(deviceInfo.code)}")
        }
        /**
         * A short payload after the retry is only logged. The session still opens, and the vendor
         * id becomes 0.
         */
        if (deviceInfo.data.size < MIN_DEVICE_INFO_BYTES) {
            PtpLog.w(
                TAG,
                "Canon GetDeviceInfo payload unavailable (${deviceInfo.data.size} bytes); continue session setup"
            )
        }
        openSessionChecked()
        val vendorId = if (deviceInfo.data.size >= MIN_DEVICE_INFO_BYTES) readVendorExtensionId(deviceInfo.data) else 0L
        PtpLog.i(
            TAG,
            "Canon PTP link ready: DeviceInfo=${deviceInfo.data.size} bytes vendorExtension=0x${java.lang.Long.toHexString(vendorId)}"
        )
        return DeviceInfo(payloadBytes = deviceInfo.data.size, vendorExtensionId = vendorId)
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun openSessionChecked() {
        // If the result is already-open, a CloseSession is sent and its result is ignored before
        // reopening once. Any final code other than OK throws IllegalStateException.
        var opened = openSession()
        // 0x201E：会话已打开，先关闭再重试
        if (opened.code == PtpConstants.RC_SESSION_ALREADY_OPEN) {
            PtpLog.w(TAG, "Canon session already open; close and retry OpenSession")
            transport.transact(0, PtpConstants.OP_CLOSE_SESSION, timeoutMs = SESSION_TIMEOUT_MS)
            opened = openSession()
        }
        if (opened.code != PtpConstants.RC_OK) {
            throw IllegalStateException("Canon OpenSession failed: 0x${Integer.toHexString(opened.code)}")
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun closeSession(transactionId: Int): PtpUsbTransport.TxResult {
        // The result is returned unchecked, so the caller must inspect its code.
        return transport.transact(
            transactionId = transactionId,
            opCode = PtpConstants.OP_CLOSE_SESSION,
            timeoutMs = SESSION_TIMEOUT_MS
        )
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun openSession(): PtpUsbTransport.TxResult {
        return transport.transact(
            transactionId = 0,
            opCode = PtpConstants.OP_OPEN_SESSION,
            params = intArrayOf(sessionId),
            timeoutMs = SESSION_TIMEOUT_MS
        )
    }

    // 以小端序读取偏移 2 处的 32 位 VendorExtensionID
    private fun readVendorExtensionId(payload: ByteArray): Long {
        // The value is little-endian, and masking with 0xFF stops sign extension. For example,
        // bytes 78 56 34 12 give 0x12345678.
        return (payload[2].toLong() and 0xFF) or
            ((payload[3].toLong() and 0xFF) shl 8) or
            ((payload[4].toLong() and 0xFF) shl 16) or
            ((payload[5].toLong() and 0xFF) shl 24)
    }
}
