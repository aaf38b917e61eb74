/*
 * Carries PTP/MTP containers over an Android USB connection. open claims an interface with bulk
 * IN/OUT endpoints and must succeed before any I/O. Outgoing containers are framed with a
 * little-endian 12-byte header and written by writeOut, and transact, or receiveData and
 * readResponse, read them back. Every bulk IN read goes through rxRead, which takes bytes from a
 * background AsyncBulkReader queue or from synchronous bulkTransfer calls and appends them to
 * bulkBuffer. readContainerBulk scans, resyncs and slices that buffer into whole containers.
 * Failures escalate from halt clears and chunk halving to cancelAndDrain, and isBroken makes later
 * reads fail fast until close or resetDevice.
 */
package com.melsadex.ftp.wired.ptp

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Low-level PTP/MTP container read/write over an Android UsbDeviceConnection.
 *
 * - 根据 bulk IN 端点 wMaxPacketSize 推断 USB2/USB3，数据阶段优先用大 chunk 读取。
 * - 同步读失败时 chunk 减半回退，并按 VID:PID 记住可用的 chunk。
 * - 数据阶段中途读失败先清 halt 重试；transact 失败时走 cancel+drain。
 */
class PtpUsbTransport(private val allowAsyncBulkRead: Boolean = true) {

    /**
     * Process-wide settings and state: the two mutable members below are shared by every transport
     * instance, so a chunk size learned or an async failure seen on one connection affects later
     * ones.
     */
    companion object {
        private const val WRITE_TIMEOUT_MS = 8_000
        private const val EVENT_TIMEOUT_MS = 1_000
        private const val DEFAULT_TIMEOUT_MS = 8_000
        private const val MAX_CONTAINER_SIZE = 100 * 1024 * 1024
        /**
         * With the default of zero, the first failed read before a header's 12 bytes have arrived
         * marks the transport broken at once; transact callers may pass a higher startFailureLimit
         * to get halt-clear retries.
         */
        private const val MAX_START_FAILURES = 0
        /**
         * A data phase that fails partway gets this many halt clears and retries; the counter
         * resets after each successful read.
         */
        private const val MAX_MID_READ_FAILURES = 2
        /**
         * Draining ends after DRAIN_QUIET_STREAK consecutive empty or failed reads of up to
         * DRAIN_PACKET_TIMEOUT_MS each, or after DRAIN_MAX_MS in total; with no traffic that is
         * about 3 × 200 = 600 ms.
         */
        private const val DRAIN_PACKET_TIMEOUT_MS = 200
        private const val DRAIN_QUIET_STREAK = 3
        private const val DRAIN_MAX_MS = 3_000
        private const val DEVICE_RESET_TIMEOUT_MS = 3_000
        private const val CANCEL_TIMEOUT_MS = 200
        /**
         * readContainerBulk stops searching for a header once this many garbage bytes have been
         * discarded.
         */
        private const val RESYNC_MAX_BYTES = 4096
        private const val ZLP_RETRY_DELAY_MS = 5L
        /**
         * Each zero-length read sleeps ZLP_RETRY_DELAY_MS, so 2000 of them in a row means at least
         * about 10 seconds of empty packets before a read gives up.
         */
        private const val MAX_CONSECUTIVE_ZLP = 2000
        /** 一条 PTP transaction 内最多处理多少个非事件 container */
        private const val MAX_CONTAINERS_PER_TRANSACTION = 32

        /**
         * Initial sync read sizes: a bulk IN max packet of 1024 or more counts as USB3 and gets 64
         * KiB, anything smaller gets 16 KiB; MAX_RX_CHUNK caps every sync request and sizes
         * rxChunk.
         */
        private const val SYNC_CHUNK_USB2 = 16 * 1024
        private const val SYNC_CHUNK_USB3 = 64 * 1024
        private const val MAX_RX_CHUNK = 256 * 1024
        /**
         * Async reader sizing: each queued UsbRequest owns a direct buffer of the chosen chunk
         * size, never above ASYNC_MAX_CHUNK, and completed chunks wait in a queue of
         * ASYNC_QUEUE_CAPACITY entries.
         */
        private const val ASYNC_CHUNK_USB2 = 16 * 1024
        private const val ASYNC_CHUNK_USB3 = 64 * 1024
        private const val ASYNC_MAX_CHUNK = 64 * 1024
        private const val ASYNC_REQUEST_COUNT_USB2 = 4
        private const val ASYNC_REQUEST_COUNT_USB3 = 6
        private const val ASYNC_QUEUE_CAPACITY = 16
        private const val HEADER_CONTINUATION_TIMEOUT_MS = 500
        private const val RESYNC_MAX_READS = 16
        private const val MAX_CHUNK_FALLBACKS = 8
        private const val MAX_HEADER_RESYNCS = 2
        private const val RESYNC_READ_CHUNK = 512
        private const val RESYNC_READ_TIMEOUT_MS = 200

        /**
         * Checked together with the constructor flag and asyncDisabled before any async reader
         * starts.
         */
        private const val ENABLE_ASYNC_BULK_READ = true

        /** Chunk size remembered per device (VID:PID) for the lifetime of the process. */
        private val rememberedChunkByDevice = ConcurrentHashMap<String, Int>()

        /**
         * Set once async initialisation or an async read fails; from then on no instance in this
         * process starts an async reader.
         */
        @Volatile
        private var asyncDisabled = false
    }

    private val TAG = "PtpUsbTransport"

    /**
     * Chosen by open; all are null until open succeeds and again after close, which isOpen
     * reflects.
     */
    private var connection: UsbDeviceConnection? = null
    private var claimedInterface: UsbInterface? = null
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    private var interruptIn: UsbEndpoint? = null
    /**
     * Holds bytes read from bulk IN but not yet returned as a container, in positions 0 until
     * bulkSize; rxAppend grows it, while rxDiscard and rxConsume shift the remainder to the front.
     */
    private var bulkBuffer = ByteArray(0)
    private var bulkSize = 0
    private var bulkBufferOffset = 0
    /**
     * Response container met by receiveData while data was expected; readResponse returns it
     * before reading again. Cleared on drain, open and close.
     */
    private var pendingResponse: Response? = null
    /**
     * Bulk OUT writes are split into pieces of at most this size.
     */
    private val WRITE_CHUNK  = 64 * 1024
    /**
     * Reused target of every synchronous bulk IN read; its size bounds chooseSyncRequest.
     */
    private val rxChunk = ByteArray(MAX_RX_CHUNK)
    /**
     * Max packet size of the bulk IN endpoint, at least 64; 512 only until open sets it. Values of
     * 1024 or more select the USB3 sizes.
     */
    private var ioPacketSize = 512
    /**
     * Current synchronous read size; open seeds it from the remembered or default chunk, and
     * rxReadSync lowers it on each fallback.
     */
    private var preferredChunk = SYNC_CHUNK_USB2
    /**
     * VID:PID string built in open and used as the key into rememberedChunkByDevice.
     */
    private var deviceKey = ""

    /**
     * Once set by markBroken, bulk reads fail immediately and cancelAndDrain does not restart the
     * async reader; only close and resetDevice clear it. Volatile so other threads can poll it.
     */
    @Volatile
    var isBroken = false
        private set

    val isOpen: Boolean get() = connection != null && bulkIn != null && bulkOut != null
    val hasInterruptEndpoint: Boolean get() = interruptIn != null

    /**
     * Present only while async reading runs; rxRead prefers it over synchronous reads.
     */
    private var asyncReader: AsyncBulkReader? = null

    /**
     * Elapsed-realtime timestamp of the first bulk IN bytes received after the latest transact
     * began, or 0 until any arrive; firstBytePending lets only that first read set it.
     */
    @Volatile
    var lastFirstByteAt: Long = 0L
        private set

    private var firstBytePending = false

    /**
     * Sets isBroken once and logs only the first reason; later calls are silent.
     */
    private fun markBroken(reason: String) {
        if (!isBroken) {
            isBroken = true
            PtpLog.e(TAG, "PTP transport broken: $reason")
        }
    }

    /**
     * Human-readable reason for the last failed open, cleared at the start of every open.
     */
    var lastOpenError: String = ""
        private set

    /**
     * Find a PTP-like interface (class 6 = image) with bulk in/out endpoints and claim it.
     */
    /**
     * @param resetConfiguration 为 true 时先对第一个配置重新 setConfiguration。
     */
    fun open(device: UsbDevice, conn: UsbDeviceConnection, resetConfiguration: Boolean = false): Boolean {
        // Returns true after claiming the first usable interface and resetting all buffer state;
        // on false no field other than lastOpenError has been changed.
        lastOpenError = ""
        // Optional re-apply of configuration 0 before scanning; the device gets 300 ms to settle
        // after success and 100 ms after failure, and a failure does not stop the open.
        if (resetConfiguration) {
            val cfg = if (device.configurationCount > 0) {
                runCatching { device.getConfiguration(0) }.getOrNull()
            } else {
                null
            }
            if (cfg != null) {
                val ok = runCatching { conn.setConfiguration(cfg) }.getOrDefault(false)
                PtpLog.w(TAG, "USB configuration reinit id=${cfg.id} result=$ok")
                Thread.sleep(if (ok) 300L else 100L)
            }
        }
        // Candidates are still-image, vendor-specific or per-interface class interfaces, or any
        // with subclass 1 and protocol 1. The stable sort puts still-image first, then the
        // subclass/protocol match, then the rest, so a vendor interface is tried only after those.
        val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val candidates = ifaces.filter { ui ->
            ui.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
                ui.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC ||
                ui.interfaceClass == UsbConstants.USB_CLASS_PER_INTERFACE ||
                (ui.interfaceSubclass == 1 && ui.interfaceProtocol == 1) // PTP subclass
        }.sortedBy {
            when (it.interfaceClass) {
                UsbConstants.USB_CLASS_STILL_IMAGE -> 0
                else -> if (it.interfaceSubclass == 1 && it.interfaceProtocol == 1) 1 else 2
            }
        }

        for (iface in candidates) {
            var epIn: UsbEndpoint? = null
            var epOut: UsbEndpoint? = null
            var epInt: UsbEndpoint? = null
            // Within an interface the first interrupt IN, first bulk IN and first bulk OUT
            // endpoint win; other types and later duplicates are ignored, and the interrupt
            // endpoint is optional.
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK && ep.type != UsbConstants.USB_ENDPOINT_XFER_INT) continue
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT && ep.direction == UsbConstants.USB_DIR_IN && epInt == null) {
                    epInt = ep
                } else if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN && epIn == null) {
                    epIn = ep
                } else if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT && epOut == null) {
                    epOut = ep
                }
            }
            if (epIn != null && epOut != null) {
                // claimInterface(force=true) 带一次短重试
                var claimed = false
                // Two forced claim attempts 150 ms apart; an interrupt during the wait ends the
                // attempts, restores the interrupt flag and moves on to the next candidate.
                for (attempt in 0..1) {
                    if (conn.claimInterface(iface, true)) { claimed = true; break }
                    if (attempt == 0) try { Thread.sleep(150) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
                }
                if (!claimed) {
                    lastOpenError = "接口被占用（claimInterface 失败）"
                    android.util.Log.w(TAG, "claimInterface failed: iface=${iface.id} alt=${iface.alternateSetting}")
                    PtpLog.w(TAG, "claimInterface failed iface=${iface.id} alt=${iface.alternateSetting}")
                    continue
                }
                // Halts are cleared on every chosen endpoint before use; failures here are
                // ignored.
                runCatching { clearEndpointHalt(conn, epOut) }
                runCatching { clearEndpointHalt(conn, epIn) }
                epInt?.let { runCatching { clearEndpointHalt(conn, it) } }

                connection = conn
                claimedInterface = iface
                bulkIn = epIn
                bulkOut = epOut
                interruptIn = epInt
                bulkBuffer = ByteArray(0)
                bulkSize = 0
                bulkBufferOffset = 0
                pendingResponse = null
                ioPacketSize = epIn.maxPacketSize.coerceAtLeast(64)
                deviceKey = "${device.vendorId}:${device.productId}"
                val remembered = rememberedChunkByDevice[deviceKey] ?: 0
                // Worked cases: packet 512 with nothing remembered gives 16 KiB, and packet 1024
                // gives 64 KiB. A remembered 32 KiB for this VID:PID is reused as long as it lies
                // between the packet size and MAX_RX_CHUNK.
                preferredChunk = if (ioPacketSize <= remembered && remembered <= MAX_RX_CHUNK) {
                    remembered
                } else if (ioPacketSize >= 1024) {
                    SYNC_CHUNK_USB3
                } else {
                    SYNC_CHUNK_USB2
                }
                PtpLog.i(TAG, "bulk IN packet=$ioPacketSize usb3=${ioPacketSize >= 1024} chunk=$preferredChunk remembered=$remembered")
                // Bytes left over from an earlier session are drained synchronously before the
                // async reader starts, so they never reach the first transaction.
                drainInSilently()
                if (allowAsyncBulkRead) startAsyncReaderIfPossible()
                android.util.Log.i(TAG, "PTP transport ready: ${device.deviceName}, iface=${iface.id} class=${iface.interfaceClass} alt=${iface.alternateSetting} bulkIn=${epIn.address}(max=${epIn.maxPacketSize}) bulkOut=${epOut.address} interruptIn=${epInt?.address}")
                PtpLog.i(TAG, "transport open ok iface=${iface.id} class=${iface.interfaceClass} in=${epIn.address} out=${epOut.address} int=${epInt?.address}")
                return true
            }
        }
        // Reached when no candidate both had bulk IN/OUT endpoints and could be claimed.
        lastOpenError = "没有找到带 bulk 端点的 PTP 接口"
        android.util.Log.e(TAG, "No PTP interface with bulk endpoints on ${device.deviceName}")
        PtpLog.e(TAG, "transport open failed: no PTP interface with bulk endpoints")
        return false
    }

    /**
     * Stops async reading before releasing the interface, then resets every field open set except
     * ioPacketSize, preferredChunk and deviceKey. The UsbDeviceConnection itself is not closed.
     * Clearing isBroken lets a later open start fresh.
     */
    fun close() {
        stopAsyncReader()
        runCatching { claimedInterface?.let { connection?.releaseInterface(it) } }
        claimedInterface = null
        connection = null
        bulkIn = null
        bulkOut = null
        interruptIn = null
        bulkBuffer = ByteArray(0)
        bulkSize = 0
        bulkBufferOffset = 0
        pendingResponse = null
        isBroken = false
    }

    /**
     * 先 cancel，再发 USB Class **DEVICE_RESET**，
     * 然后 **clear HALT + drain + 等设备复位**。
     */
    fun resetDevice(): Boolean {
        // Does nothing and returns false when not open. Otherwise it returns whether the
        // DeviceReset control transfer gave a non-negative result, after about 50 + 100 + 1500 =
        // 1650 ms of fixed waits plus transfer times.
        val conn = connection ?: return false
        // Stopping the reader first cancels its queued requests, so drainInSilently reads the
        // endpoint directly.
        stopAsyncReader()
        val t0 = SystemClock.elapsedRealtime()
        var rc = -1
        try {
            // 1. cancel 残留请求
            bestEffortCancel(conn)
            Thread.sleep(50)

            // 2. class-level DEVICE_RESET
            rc = sendDeviceReset(conn)
            Thread.sleep(100)

            // 3. 清所有端点 HALT + drain 残留数据
            clearAllHalt(conn)
            drainInSilently()
            // isBroken is cleared even when DeviceReset failed, but the async reader restarts only
            // after a non-negative result. An exception before this point leaves isBroken as it
            // was and the reader stopped.
            isBroken = false
            Thread.sleep(1500) // 等设备复位稳定
            // 复位成功后重启异步读取
            if (rc >= 0) startAsyncReaderIfPossible()
        } catch (e: Exception) {
            Log.w(TAG, "resetDevice failed: ${e.message}")
        }
        val elapsed = SystemClock.elapsedRealtime() - t0
        Log.w(TAG, "PTP DeviceReset result=$rc elapsed=${elapsed}ms")
        PtpLog.w(TAG, "DeviceReset result=$rc elapsed=${elapsed}ms")
        return rc >= 0
    }

    /**
     * Any exception becomes -1, so callers only need to test for a negative result.
     */
    private fun sendDeviceReset(conn: UsbDeviceConnection): Int {
        // bmRequestType=0x21 (Host→Device, Class, Interface), bReq=0x66 DEVICE_RESET, wValue=0, wIndex=0
        return runCatching {
            conn.controlTransfer(
                0x21, 0x66, 0, 0, null, 0, DEVICE_RESET_TIMEOUT_MS
            )
        }.getOrDefault(-1)
    }

    /** Class-interface CANCEL request (0x64); errors are ignored. */
    private fun bestEffortCancel(conn: UsbDeviceConnection) {
        runCatching {
            conn.controlTransfer(0x21, 0x64, 0, 0, null, 0, CANCEL_TIMEOUT_MS)
        }
    }

    /**
     * Clears each endpoint that open found; every clear is independent, so one failure does not
     * skip the others.
     */
    private fun clearAllHalt(conn: UsbDeviceConnection) {
        bulkOut?.let { runCatching { clearEndpointHalt(conn, it) } }
        bulkIn?.let { runCatching { clearEndpointHalt(conn, it) } }
        interruptIn?.let { runCatching { clearEndpointHalt(conn, it) } }
    }

    /**
     * Zero-length control request with the endpoint address as its index and a 1 s timeout; its
     * result and any exception are ignored, so callers cannot tell whether the halt was cleared.
     */
    private fun clearEndpointHalt(conn: UsbDeviceConnection, ep: UsbEndpoint) {
        runCatching {
            conn.controlTransfer(0x02, 0x01, 0, ep.address, null, 0, 1000)
        }
    }

    /**
     * Builds the header and parameters in one little-endian buffer: total length, type, opcode,
     * transaction id, then one 32-bit word per parameter. For example, three params give a 12 + 3
     * × 4 = 24-byte container whose first field is 24.
     */
    fun sendCommand(opCode: Int, transactionId: Int, params: IntArray) {
        val header = ByteBuffer.allocate(12 + params.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(12 + params.size * 4)
        header.putShort(1) // CMD_REQ
        header.putShort(opCode.toShort())
        header.putInt(transactionId)
        for (p in params) header.putInt(p)
        writeOut(header.array())
    }

    /**
     * Wraps the payload in a data container with the command's opcode and transaction id; the
     * whole container, header included, goes out through writeOut.
     */
    fun sendData(opCode: Int, transactionId: Int, data: ByteArray) {
        val container = buildContainer(PtpConstants.CONTAINER_DATA, opCode, transactionId, data) // DATA_BLOCK
        writeOut(container)
    }

    /**
     * @param startFailureLimit 首包读失败时允许的清 halt 重试次数。
     * @param deviceResetOnBroken transport 已 broken 时，失败后的 cancel/drain 是否再发 DeviceReset。
     */
    fun transact(
        transactionId: Int,
        opCode: Int,
        params: IntArray = IntArray(0),
        dataOut: ByteArray? = null,
        expectData: Boolean = false,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        startFailureLimit: Int = MAX_START_FAILURES,
        deviceResetOnBroken: Boolean = true,
    ): TxResult {
        // Runs one full exchange: command, optional outgoing data, then container reads until a
        // matching response. A send failure is rethrown after cleanup. Every later failure runs
        // cancelAndDrain and returns RC_GENERAL_ERROR with whatever data had arrived.
        Log.d(TAG, "tx=$transactionId send op=0x${Integer.toHexString(opCode)} params=${params.joinToString(",") { "0x${Integer.toHexString(it)}" }} dataOut=${dataOut?.size ?: 0} timeout=$timeoutMs")
        try {
            sendCommand(opCode, transactionId, params)
            if (dataOut != null) sendData(opCode, transactionId, dataOut)
        } catch (e: Exception) {
            Log.w(TAG, "send failed op=0x${Integer.toHexString(opCode)} tx=$transactionId: ${e.message}")
            PtpLog.e(TAG, "send failed op=0x${Integer.toHexString(opCode)} tx=$transactionId: ${e.message}")
            cancelAndDrain(deviceResetOnBroken)
            throw e
        }

        // Arms the first-byte timestamp for this exchange; noteFirstByte fills lastFirstByteAt
        // from the first read that returns bytes.
        firstBytePending = true
        lastFirstByteAt = 0L
        var data = ByteArray(0)
        var containers = 0
        // At most 32 non-event containers are examined. Events are skipped before the counter, so
        // they never exhaust it, while vendor containers, noise and stale data all count.
        while (containers < MAX_CONTAINERS_PER_TRANSACTION) {
            // Null means no container could be read: not open, broken, read failure or failed
            // resync.
            val raw = readContainer(bulkIn, timeoutMs, startFailureLimit, transactionId, expectData, opCode)
            if (raw == null) {
                Log.w(TAG, "tx=$transactionId op=0x${Integer.toHexString(opCode)} no response")
                PtpLog.w(TAG, "no response op=0x${Integer.toHexString(opCode)} tx=$transactionId")
                cancelAndDrain(deviceResetOnBroken)
                return TxResult(PtpConstants.RC_GENERAL_ERROR, transactionId, data)
            }

            val hdr = parseHeader(raw)
            Log.d(TAG, "tx=$transactionId recv type=${hdr.type} code=0x${Integer.toHexString(hdr.code)} bytes=${raw.size}")
            // mismatch only feeds the diagnostic log below; the decisions that follow re-check the
            // header themselves.
            val mismatch = when (hdr.type) {
                PtpConstants.CONTAINER_DATA -> hdr.transactionId != transactionId || hdr.code != opCode
                PtpConstants.CONTAINER_RESPONSE -> hdr.transactionId != transactionId
                PtpConstants.CONTAINER_EVENT -> false
                else -> true
            }
            if (mismatch) {
                PtpLog.w(TAG, "tx=$transactionId rx type=${hdr.type} code=0x${Integer.toHexString(hdr.code)} gotTx=${hdr.transactionId} bytes=${raw.size} head=${hexPreview(raw)}")
            }
            if (hdr.type == PtpConstants.CONTAINER_EVENT) { // EVENT — never a valid answer; never counts toward abort
                Log.d(TAG, "transact: skip event tx=${hdr.transactionId} code=0x${Integer.toHexString(hdr.code)}")
                continue
            }
            containers++
            when (hdr.type) {
                PtpConstants.CONTAINER_VENDOR -> {
                    // Type 0 = Sony vendor container
                    Log.i(TAG, "transact: skip Sony vendor container code=0x${Integer.toHexString(hdr.code)} bytes=${raw.size} head=${hexPreview(raw)}")
                    PtpLog.i(TAG, "skip Sony vendor container code=0x${Integer.toHexString(hdr.code)} bytes=${raw.size} head=${hexPreview(raw)}")
                }
                else -> {
                    // tx 对不上：长度=12 且 type 不在 1–4 的当噪声跳过，否则中止本次 transaction。
                    if (hdr.transactionId != transactionId) {
                        // For a stale container with a valid type, readContainerBulk returns only
                        // the 12-byte header, so that case is not treated as noise and aborts
                        // below.
                        val looksGarbage = raw.size == 12 && (hdr.type !in 1..4)
                        if (looksGarbage) {
                            Log.w(TAG, "tx=$transactionId skip non-PTP noise header tx=${hdr.transactionId} type=${hdr.type}")
                            PtpLog.w(TAG, "skip noise header tx=$transactionId got=${hdr.transactionId} type=${hdr.type}")
                            continue
                        }
                        Log.w(TAG, "tx=$transactionId abort stale container tx=${hdr.transactionId} type=${hdr.type} code=0x${Integer.toHexString(hdr.code)}")
                        PtpLog.w(TAG, "abort stale tx=$transactionId got=${hdr.transactionId} type=${hdr.type}")
                        cancelAndDrain(deviceResetOnBroken)
                        return TxResult(PtpConstants.RC_GENERAL_ERROR, transactionId, data)
                    }
                    when (hdr.type) {
                        PtpConstants.CONTAINER_DATA -> { // DATA
                            if (hdr.code != opCode) {
                                Log.w(TAG, "tx=$transactionId skip stale data code=0x${Integer.toHexString(hdr.code)} expected=0x${Integer.toHexString(opCode)}")
                                PtpLog.w(TAG, "skip stale data tx=$transactionId code=0x${Integer.toHexString(hdr.code)} expected=0x${Integer.toHexString(opCode)}")
                                continue
                            }
                            // Matching data containers are concatenated in arrival order without
                            // their 12-byte headers; for example, containers of 1012 and 512 bytes
                            // yield 1000 + 500 data bytes.
                            if (expectData) data += raw.copyOfRange(12, raw.size)
                        }
                        PtpConstants.CONTAINER_RESPONSE -> { // RESPONSE
                            // These are the same two ranges findPlausibleHeaderOffset accepts. A
                            // code outside them aborts the exchange rather than waiting for
                            // another response.
                            val standardOk = hdr.code in 0x2000..0x2FFF
                            val sonyOk = hdr.code in 0xA000..0xAFFF
                            if (!standardOk && !sonyOk) {
                                Log.w(TAG, "tx=$transactionId skip invalid response code=0x${Integer.toHexString(hdr.code)}")
                                PtpLog.w(TAG, "skip invalid response=0x${Integer.toHexString(hdr.code)} tx=$transactionId")
                                cancelAndDrain(deviceResetOnBroken)
                                return TxResult(PtpConstants.RC_GENERAL_ERROR, transactionId, data)
                            }
                            Log.d(TAG, "tx=$transactionId done op=0x${Integer.toHexString(opCode)} code=0x${Integer.toHexString(hdr.code)} data=${data.size}")
                            // The raw response code is returned whether or not it means success,
                            // and response parameters are not included.
                            return TxResult(hdr.code, transactionId, data)
                        }
                        else -> {
                            Log.w(TAG, "transact: skip unexpected container type=${hdr.type}")
                            PtpLog.w(TAG, "garbage container type=${hdr.type} tx=$transactionId")
                            cancelAndDrain(deviceResetOnBroken)
                            return TxResult(PtpConstants.RC_GENERAL_ERROR, transactionId, data)
                        }
                    }
                }
            }
        }
        // Reached after 32 counted containers without a response; the same cleanup as other
        // failures follows.
        PtpLog.w(TAG, "tx=$transactionId no matching response after $MAX_CONTAINERS_PER_TRANSACTION containers")
        cancelAndDrain(deviceResetOnBroken)
        return TxResult(PtpConstants.RC_GENERAL_ERROR, transactionId, data)
    }

    /** cancel + 清 halt + drain；transport 已 broken 时先发 DeviceReset。 */
    fun abortTransaction() {
        // Never throws, because cancelAndDrain catches its own exceptions and marks the transport
        // broken instead.
        cancelAndDrain()
    }

    /**
     * Recovery after a failed exchange runs in order: stop async reading, class CANCEL, optional
     * DeviceReset, halt clears on all endpoints, then a drain of bulk IN and the internal buffer.
     * Does nothing when not open.
     */
    private fun cancelAndDrain(deviceResetOnBroken: Boolean = true) {
        val conn = connection ?: return
        // The state at entry decides the later choices. isBroken itself is not cleared here, so a
        // broken transport stays broken until resetDevice or close.
        val broken = isBroken
        stopAsyncReader()
        try {
            bestEffortCancel(conn)
            Thread.sleep(50)
            // Worked cases: broken with deviceResetOnBroken true adds DeviceReset and a further
            // 100 ms wait. Broken with it false only logs. Not broken skips the reset and restarts
            // the async reader at the end.
            if (broken && deviceResetOnBroken) {
                val rc = sendDeviceReset(conn)
                Log.w(TAG, "data-break DeviceReset result=$rc")
                PtpLog.w(TAG, "data-break DeviceReset result=$rc")
                Thread.sleep(100)
            } else if (broken) {
                PtpLog.w(TAG, "skip DeviceReset on reconnect command; cancel+drain only")
            }
            clearAllHalt(conn)
            drainInSilently()
            Log.w(TAG, "PTP cancel + drain completed (broken=$broken)")
            PtpLog.w(TAG, "cancel+drain after failed transaction (broken=$broken)")
            if (!broken) startAsyncReaderIfPossible()
        } catch (e: Exception) {
            Log.w(TAG, "cancelAndDrain failed: ${e.message}")
            markBroken("cancelAndDrain failed: ${e.message}")
        }
    }

    /**
     * 清空 bulk IN 残留数据 + 内部 buffer。
     *
     * transact 失败时由 cancelAndDrain 调用，也公开给上层使用。
     */
    fun drainInSilently(
        packetTimeoutMs: Int = DRAIN_PACKET_TIMEOUT_MS,
        quietStreak: Int = DRAIN_QUIET_STREAK,
        maxTotalMs: Int = DRAIN_MAX_MS
    ) {
        // Does nothing when not open. It reads into a 64 KiB scratch array and throws the bytes
        // away, then also clears bulkBuffer and any response held for readResponse.
        val ep = bulkIn ?: return
        val conn = connection ?: return
        val scratch = ByteArray(65536)
        var quietCount = 0
        var drained = 0L
        val start = SystemClock.elapsedRealtime()
        while (quietCount < quietStreak) {
            val elapsed = SystemClock.elapsedRealtime() - start
            val remaining = maxTotalMs - elapsed
            if (remaining <= 0) break
            // Each read waits for the smaller of packetTimeoutMs and the time left, at least 1 ms;
            // with 150 ms left of the 3 s budget, the read waits up to 150 ms instead of 200.
            val newTimeout = remaining.coerceAtMost(packetTimeoutMs.toLong()).toInt().coerceAtLeast(1)
            val n = try {
                conn.bulkTransfer(ep, scratch, scratch.size, newTimeout)
            } catch (e: Exception) {
                Log.w(TAG, "silent drain read failed: ${e.message}")
                -1
            }
            // Empty reads, failed reads and exceptions all extend the quiet streak, and any data
            // resets it; a device that keeps sending ends the drain only through maxTotalMs.
            if (n <= 0) {
                quietCount++
            } else {
                drained += n.toLong()
                quietCount = 0
            }
        }
        bulkBuffer = ByteArray(0)
        bulkSize = 0
        bulkBufferOffset = 0
        pendingResponse = null
        Log.i(TAG, "silent drain finished: drained=$drained quiet=$quietCount")
    }

    /**
     * Throws when not open. Each transfer advances by the byte count it reports; 150,000 bytes go
     * out as 65,536 + 65,536 + 18,928 when every transfer completes fully.
     */
    private fun writeOut(bytes: ByteArray) {
        val ep = bulkOut ?: throw IllegalStateException("transport not open")
        val conn = connection ?: throw IllegalStateException("transport not open")
        var offset = 0
        while (offset < bytes.size) {
            val want = min(WRITE_CHUNK, bytes.size - offset)
            val n = conn.bulkTransfer(ep, bytes, offset, want, WRITE_TIMEOUT_MS)
            when {
                // A negative result gets one halt clear and one retry of the same piece. A second
                // failure marks the transport broken and throws, which transact turns into
                // cancelAndDrain before rethrowing.
                n < 0 -> {
                    Log.w(TAG, "bulk OUT failed at offset $offset, clearing halt and retrying once")
                    PtpLog.w(TAG, "bulk OUT failed offset=$offset, clear halt and retry")
                    runCatching { clearEndpointHalt(conn, ep) }
                    val n2 = conn.bulkTransfer(ep, bytes, offset, want, WRITE_TIMEOUT_MS)
                    if (n2 < 0) {
                        PtpLog.e(TAG, "bulk OUT transfer failed offset=$offset")
                        markBroken("bulk OUT failed at offset $offset after halt clear")
                        throw IllegalStateException("bulk OUT transfer failed at offset $offset (after halt clear)")
                    }
                    offset += n2
                }
                else -> offset += n
            }
        }
    }

    /**
     * Same header layout as sendCommand followed by the raw payload; the length field counts
     * header plus payload.
     */
    private fun buildContainer(type: Int, code: Int, transactionId: Int, payload: ByteArray): ByteArray {
        val total = 12 + payload.size
        val buf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(total)
        buf.putShort(type.toShort())
        buf.putShort(code.toShort())
        buf.putInt(transactionId)
        buf.put(payload)
        return buf.array()
    }

    /** Read one data container from bulk IN; a response container is kept for readResponse. */
    fun receiveData(timeoutMs: Int = DEFAULT_TIMEOUT_MS): ByteArray {
        // Unlike transact, no transaction id or opcode is checked, so the resync scan accepts a
        // header of any transaction. The result lacks the 12-byte header, and an empty array means
        // a response arrived instead and was stored.
        val raw = readContainer(bulkIn, timeoutMs, expectData = true)
        if (raw == null) {
            cancelAndDrain()
            throw IllegalStateException("receive data: no response")
        }
        val type = parseHeader(raw).type
        if (type == PtpConstants.CONTAINER_RESPONSE) {
            pendingResponse = parseResponse(raw)
            return ByteArray(0)
        }
        // Other container types are only logged; their payload is still returned with the header
        // stripped.
        if (type != PtpConstants.CONTAINER_DATA) {
            Log.w(TAG, "receiveData: unexpected container type=$type")
        }
        return raw.copyOfRange(12, raw.size)
    }

    /**
     * A response stored by receiveData comes first. Otherwise up to four containers are read and
     * non-responses skipped; a read that returns nothing runs cancelAndDrain before throwing, and
     * four non-responses also throw.
     */
    fun readResponse(timeoutMs: Int = DEFAULT_TIMEOUT_MS): Response {
        pendingResponse?.let {
            pendingResponse = null
            return it
        }
        repeat(4) {
            val raw = readContainer(bulkIn, timeoutMs)
                ?: run { cancelAndDrain(); throw IllegalStateException("read response: no response") }
            val type = parseHeader(raw).type
            if (type == PtpConstants.CONTAINER_RESPONSE) return parseResponse(raw)
            Log.w(TAG, "readResponse: skip container type=$type")
        }
        throw IllegalStateException("read response: no response")
    }

    /**
     * Polls the interrupt endpoint once, reading at most 1024 bytes. It returns null when there is
     * no such endpoint, when fewer than 12 bytes arrive within timeoutMs, or when the container is
     * not an event.
     */
    fun readEvent(timeoutMs: Int = EVENT_TIMEOUT_MS): Event? {
        val ep = interruptIn ?: return null
        val conn = connection ?: return null
        val buf = ByteArray(1024)
        val rc = conn.bulkTransfer(ep, buf, buf.size, timeoutMs)
        if (rc < 12) return null
        val raw = buf.copyOfRange(0, rc)
        val hdr = parseHeader(raw)
        if (hdr.type != PtpConstants.CONTAINER_EVENT) return null
        return Event(hdr.code, hdr.transactionId, parseParams(raw))
    }

    /**
     * The 16-bit fields are masked to unsigned, so a code stored as 0xA001 comes back as a
     * positive value; fewer than 12 bytes make the ByteBuffer reads throw.
     */
    private fun parseHeader(raw: ByteArray): Header {
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        b.int
        val type = b.short.toInt() and 0xFFFF
        val code = b.short.toInt() and 0xFFFF
        val tx = b.int
        return Header(type, code, tx)
    }

    private fun parseResponse(raw: ByteArray): Response {
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        b.int
        b.short
        val code = b.short.toInt() and 0xFFFF
        val tx = b.int
        val params = parseParams(raw)
        return Response(code, tx, params)
    }

    /**
     * Only whole 32-bit words after the header count: 24 bytes give 3 params, while 14 bytes give
     * none, and trailing bytes that don't fill a word are ignored.
     */
    private fun parseParams(raw: ByteArray): IntArray {
        val n = (raw.size - 12) / 4
        if (n <= 0) return IntArray(0)
        val out = IntArray(n)
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        b.position(12)
        for (i in 0 until n) out[i] = b.int
        return out
    }

    /** Space-separated hex of the first [max] bytes, " ..." appended when truncated. */
    private fun hexPreview(bytes: ByteArray, max: Int = 24): String {
        // For 30 bytes with the default max of 24, prints 24 two-digit values followed by " ...";
        // values below 16 are zero-padded, so 0x0a prints as 0a.
        val n = minOf(bytes.size, max)
        if (n <= 0) return ""
        val sb = StringBuilder(n * 3)
        for (i in 0 until n) {
            if (i > 0) sb.append(' ')
            val v = bytes[i].toInt() and 0xFF
            if (v < 16) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        if (bytes.size > n) sb.append(" ...")
        return sb.toString()
    }

    private data class Header(val type: Int, val code: Int, val transactionId: Int)
    data class Response(val code: Int, val transactionId: Int, val params: IntArray)
    data class Event(val code: Int, val transactionId: Int, val params: IntArray)
    /**
     * Only the code is checked, so data may be empty on success or partly filled on failure.
     */
    data class TxResult(val code: Int, val transactionId: Int, val data: ByteArray) {
        val isSuccess get() = code == PtpConstants.RC_OK
    }

    /**
     * Starts at most one reader, only when the transport is open and every switch allows it. For
     * USB2 (packet 512, preferred 16 KiB): min(64 KiB, max(2 KiB, 16 KiB)) = 16 KiB with 4
     * requests. For USB3 with a remembered 8 KiB: max(4 KiB, 8 KiB) = 8 KiB with 6 requests.
     */
    private fun startAsyncReaderIfPossible() {
        if (!allowAsyncBulkRead || !ENABLE_ASYNC_BULK_READ || asyncDisabled) return
        if (asyncReader != null) return
        val conn = connection ?: return
        val ep = bulkIn ?: return
        val usb3 = ioPacketSize >= 1024
        val baseChunk = if (usb3) ASYNC_CHUNK_USB3 else ASYNC_CHUNK_USB2
        val chunkSize = minOf(ASYNC_MAX_CHUNK, maxOf(ioPacketSize * 4, minOf(preferredChunk, baseChunk)))
        val requestCount = if (usb3) ASYNC_REQUEST_COUNT_USB3 else ASYNC_REQUEST_COUNT_USB2
        val reader = AsyncBulkReader(conn, ep, chunkSize, requestCount)
        // A failed start tears down whatever requests were created and disables async reading for
        // the whole process.
        if (reader.start()) {
            asyncReader = reader
            PtpLog.i(TAG, "async bulk read started chunk=$chunkSize requests=$requestCount usb3=$usb3 packet=$ioPacketSize")
        } else {
            reader.stop()
            asyncDisabled = true
            PtpLog.w(TAG, "async bulk read init failed, fallback to sync")
        }
    }

    /**
     * A no-op when no reader exists.
     */
    private fun stopAsyncReader() {
        asyncReader?.stop()
        asyncReader = null
    }

    /**
     * Only sets the process-wide flag; the caller has already stopped the current reader.
     */
    private fun disableAsyncBulkRead(reason: String) {
        // 之后的连接不再启动异步读取，改用同步读取
        asyncDisabled = true
        PtpLog.w(TAG, "async bulk read disabled: $reason (sync fallback next connection)")
    }

    /**
     * Wants of 512 or less ask for exactly one max packet. Larger wants ask for the preferred
     * chunk capped by the want, never below one packet nor above rxChunk: with packet 512 and
     * preferred 16 KiB, want 100,000 gives 16,384 and want 3,000 gives 3,000.
     */
    private fun chooseSyncRequest(wantBytes: Int): Int {
        if (wantBytes <= 512) return ioPacketSize
        val request = maxOf(ioPacketSize, minOf(preferredChunk, wantBytes))
        return minOf(rxChunk.size, request)
    }

    /**
     * Only the first successful read after transact arms the flag records a time; later reads
     * leave lastFirstByteAt unchanged.
     */
    private fun noteFirstByte() {
        if (firstBytePending) {
            firstBytePending = false
            lastFirstByteAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Sizes below one packet are ignored; a stored size seeds preferredChunk on the next open of
     * the same VID:PID.
     */
    private fun rememberChunk(chunk: Int) {
        if (deviceKey.isNotEmpty() && chunk >= ioPacketSize) {
            rememberedChunkByDevice[deviceKey] = chunk
        }
    }

    /**
     * Returns the number of bytes appended to bulkBuffer, 0 for an empty read, or -1 on failure.
     * wantBytes is ignored on the async path, where a poll timeout or error chunk stops the
     * reader, disables async process-wide and marks the transport broken.
     */
    private fun rxRead(timeoutMs: Int, wantBytes: Int): Int {
        asyncReader?.let { reader ->
            val chunk = reader.read(timeoutMs) ?: run {
                stopAsyncReader()
                disableAsyncBulkRead("timeout")
                markBroken("async bulk read timeout")
                return -1
            }
            if (chunk.error) {
                stopAsyncReader()
                disableAsyncBulkRead("error")
                markBroken("async bulk read error")
                return -1
            }
            if (chunk.length == 0) return 0
            rxAppend(chunk.data, chunk.length)
            noteFirstByte()
            return chunk.length
        }
        if (isBroken) return -1
        return rxReadSync(timeoutMs, wantBytes)
    }

    /**
     * A negative result on a large request (want over 512, above one packet) halves the request,
     * down to no less than one packet. The halved size becomes the new preferred and remembered
     * chunk, the halt is cleared and the read retried, at most 8 times. If 64 KiB and then 32 KiB
     * fail, 16 KiB remains preferred.
     */
    private fun rxReadSync(timeoutMs: Int, wantBytes: Int): Int {
        val ep = bulkIn ?: return -1
        val conn = connection ?: return -1
        var request = chooseSyncRequest(wantBytes)
        var fallbacks = 0
        var n: Int
        while (true) {
            // An exception ends the read with -1 at once, without fallback or halt clear.
            n = try {
                conn.bulkTransfer(ep, rxChunk, 0, request, timeoutMs)
            } catch (e: Exception) {
                Log.w(TAG, "bulk IN read failed: ${e.message}")
                return -1
            }
            if (n >= 0) break
            if (wantBytes > 512 && request > ioPacketSize && fallbacks < MAX_CHUNK_FALLBACKS) {
                request = maxOf(ioPacketSize, request / 2)
                preferredChunk = request
                rememberChunk(request)
                fallbacks++
                PtpLog.w(TAG, "bulk IN chunk fallback -> $request (want=$wantBytes, packet=$ioPacketSize)")
                runCatching { clearEndpointHalt(conn, ep) }
                Thread.sleep(10)
                continue
            }
            Log.w(TAG, "bulk IN read result=$n want=$wantBytes request=$request")
            return -1
        }
        if (n == 0) return 0
        // A large request that succeeds is remembered too, so a size that works is kept for the
        // next open.
        if (wantBytes > 512 && request > ioPacketSize) rememberChunk(request)
        rxAppend(rxChunk, n)
        noteFirstByte()
        return n
    }

    /**
     * Bulk IN goes through the buffered path. Any other endpoint gets one read of up to 1024
     * bytes, null if under 12, trimmed to the length field only when that field lies in
     * 13..MAX_CONTAINER_SIZE and fits the bytes received.
     */
    private fun readContainer(
        ep: UsbEndpoint?,
        timeoutMs: Int,
        startFailureLimit: Int = MAX_START_FAILURES,
        expectedTransactionId: Int? = null,
        expectData: Boolean = false,
        expectedOpCode: Int? = null,
    ): ByteArray? {
        if (ep == null) return null
        if (ep == bulkIn) {
            return readContainerBulk(timeoutMs, startFailureLimit, expectedTransactionId, expectData, expectedOpCode)
        }
        val conn = connection ?: return null
        val scratch = ByteArray(1024)
        val rc = conn.bulkTransfer(ep, scratch, scratch.size, timeoutMs)
        if (rc < 12) return null
        val raw = if (rc == scratch.size) scratch else scratch.copyOfRange(0, rc)
        val len = ByteBuffer.wrap(raw, 0, 12).order(ByteOrder.LITTLE_ENDIAN).int
        return if (len <= 12 || len > MAX_CONTAINER_SIZE) raw else raw.copyOfRange(0, if (len <= rc) len else raw.size)
    }

    /**
     * Runs in four steps over the shared buffer: fill at least 12 bytes, find a plausible header
     * and drop anything before it, validate it, then read until the whole container is buffered
     * and slice it off. Bytes beyond the container stay buffered for the next call. Returns null
     * on any failure.
     */
    private fun readContainerBulk(
        timeoutMs: Int,
        startFailureLimit: Int,
        expectedTransactionId: Int?,
        expectData: Boolean,
        expectedOpCode: Int?,
    ): ByteArray? {
        if (isBroken) return null
        val readStart = SystemClock.elapsedRealtime()
        var startFailures = 0
        var consecutiveZeroFirst = 0
        // Bytes already buffered from an earlier read count here, so this loop may not read at
        // all.
        while (bulkSize < 12) {
            val n = rxRead(timeoutMs, 512)
            if (n < 0) {
                if (isBroken) return null
                // With the default startFailureLimit of zero, the first failure here is final.
                if (startFailures >= startFailureLimit) {
                    Log.e(TAG, "bulk IN failed at 0/12")
                    PtpLog.w(TAG, "bulk IN abort at 0/12")
                    markBroken("bulk IN failed at 0/12")
                    return null
                }
                startFailures++
                runCatching {
                    val ep = bulkIn
                    if (ep != null) connection?.let { clearEndpointHalt(it, ep) }
                }
                continue
            }
            if (n == 0) {
                consecutiveZeroFirst++
                if (consecutiveZeroFirst > MAX_CONSECUTIVE_ZLP) {
                    markBroken("too many zero-length packets")
                    return null
                }
                Thread.sleep(ZLP_RETRY_DELAY_MS)
                continue
            }
            consecutiveZeroFirst = 0
            startFailures = 0
        }

        var skipped = 0
        var consecutiveZero = 0
        while (true) {
            val offset = findPlausibleHeaderOffset(
                bulkBuffer, bulkSize,
                expectedTransactionId, expectData, expectedOpCode,
            )
            if (offset < 0) {
                // When no header is found, all but the last 11 bytes are dropped, since a header
                // starting there could still be completed by the next read; 600 buffered bytes
                // lose 589 and keep 11.
                val keep = minOf(11, bulkSize)
                val discard = bulkSize - keep
                if (discard > 0) { skipped += discard; rxDiscard(discard) }
                // Resync ends after 4096 discarded bytes or when a short read fails. This method
                // itself does not mark the transport broken here, unlike in the header fill.
                if (skipped >= RESYNC_MAX_BYTES) {
                    PtpLog.w(TAG, "resync container failed: scanned=$skipped")
                    return null
                }
                val n = rxRead(RESYNC_READ_TIMEOUT_MS, RESYNC_READ_CHUNK)
                if (n < 0) {
                    if (isBroken) return null
                    PtpLog.w(TAG, "resync container failed: no more bytes (scanned=$skipped)")
                    return null
                }
                if (n == 0) {
                    consecutiveZero++
                    if (consecutiveZero > MAX_CONSECUTIVE_ZLP) {
                        PtpLog.w(TAG, "resync container failed: too many ZLP")
                        return null
                    }
                    Thread.sleep(ZLP_RETRY_DELAY_MS)
                    continue
                }
                consecutiveZero = 0
                continue
            }
            if (offset > 0) {
                val discarded = bulkBuffer.copyOfRange(0, offset)
                rxDiscard(offset)
                skipped += offset
                PtpLog.w(TAG, "resync container: discard=$offset prefix=${hexPreview(discarded)} header=${hexPreview(bulkBuffer.copyOfRange(0, 12))}")
            }
            break
        }

        val header = bulkBuffer.copyOfRange(0, 12)
        val hb = ByteBuffer.wrap(header, 0, 12).order(ByteOrder.LITTLE_ENDIAN)
        val len = hb.int
        val type = hb.short.toInt() and 0xFFFF
        val code = hb.short.toInt() and 0xFFFF
        val tx = hb.int
        // Re-check of the chosen header against the same rules findPlausibleHeaderOffset applied.
        if (len < 12 || len > MAX_CONTAINER_SIZE || type !in 1..4 ||
            (type == PtpConstants.CONTAINER_DATA && !expectData) ||
            (type == PtpConstants.CONTAINER_DATA && expectedOpCode != null && code != expectedOpCode)
        ) {
            Log.w(TAG, "implausible container header len=$len type=$type head=${hexPreview(header)}")
            return null
        }
        // A header from another transaction is returned alone, with nothing consumed from the
        // buffer, so transact sees the mismatch and aborts.
        if (expectedTransactionId != null && tx != expectedTransactionId && type != PtpConstants.CONTAINER_EVENT) {
            Log.w(TAG, "stale container header expectedTx=$expectedTransactionId gotTx=$tx type=$type len=$len")
            return header
        }

        var midFailures = 0
        var midZeroLen = 0
        // After a mid-read failure the next request shrinks to one max packet. Otherwise it asks
        // for exactly the bytes still missing: len 250,012 with 100,000 buffered asks for 150,012.
        while (bulkSize < len) {
            val want = if (midFailures > 0) (bulkIn?.maxPacketSize ?: 512).coerceAtLeast(64) else (len - bulkSize)
            val n = rxRead(timeoutMs, want)
            if (n < 0) {
                if (isBroken) return null
                if (midFailures < MAX_MID_READ_FAILURES) {
                    midFailures++
                    PtpLog.w(TAG, "bulk IN mid-read retry=$midFailures at $bulkSize/$len")
                    runCatching {
                        val ep = bulkIn
                        if (ep != null) connection?.let { clearEndpointHalt(it, ep) }
                    }
                    Thread.sleep(20)
                    continue
                }
                Log.e(TAG, "bulk IN stalled at $bulkSize/$len")
                PtpLog.w(TAG, "bulk IN abort at $bulkSize/$len")
                markBroken("bulk IN failed at $bulkSize/$len")
                return null
            }
            if (n == 0) {
                midZeroLen++
                if (midZeroLen > MAX_CONSECUTIVE_ZLP) {
                    markBroken("too many zero-length packets")
                    return null
                }
                Thread.sleep(ZLP_RETRY_DELAY_MS)
                continue
            }
            midFailures = 0
            midZeroLen = 0
        }

        // Removes exactly len bytes and shifts any surplus, such as the start of the next
        // container, to the front.
        val contained = rxConsume(len)
        // Logs throughput for containers of 1 MiB or more, timed from entry and including the
        // header wait; 10 MiB in 500 ms logs 20.0 MB/s.
        if (len >= 1024 * 1024) {
            val ms = maxOf(SystemClock.elapsedRealtime() - readStart, 1L)
            val mbps = len / 1_048_576.0 / (ms / 1000.0)
            PtpLog.i(TAG, "bulk container len=$len elapsed=${ms}ms speed=${String.format(Locale.US, "%.1f", mbps)} MB/s async=${asyncReader != null}")
        }
        return contained
    }

    // 返回 buffer 中第一个像合法 header 的偏移，找不到返回 -1
    private fun findPlausibleHeaderOffset(
        buf: ByteArray,
        bufSize: Int,
        expectedTransactionId: Int?,
        expectData: Boolean,
        expectedOpCode: Int?,
    ): Int {
        // Every offset from 0 to bufSize − 12 is tested. A header passes with a length of
        // 12..MAX_CONTAINER_SIZE and a type of 1–4; a response also needs a code in the two
        // accepted ranges, and data must be expected and match the opcode. Non-events must match
        // the expected transaction.
        if (bufSize < 12) return -1
        for (offset in 0..(bufSize - 12)) {
            val hb = ByteBuffer.wrap(buf, offset, 12).order(ByteOrder.LITTLE_ENDIAN)
            val len = hb.int
            val type = hb.short.toInt() and 0xFFFF
            val code = hb.short.toInt() and 0xFFFF
            val tx = hb.int
            // 只看 header 本身，不要求整个 container 已在 buffer 中
            if (len < 12 || len > MAX_CONTAINER_SIZE || type !in 1..4) continue
            if (type == PtpConstants.CONTAINER_RESPONSE && code !in 0x2000..0x2FFF && code !in 0xA000..0xAFFF) continue
            if (type == PtpConstants.CONTAINER_DATA && !expectData) continue
            if (type == PtpConstants.CONTAINER_DATA && expectedOpCode != null && code != expectedOpCode) continue
            if (expectedTransactionId != null && tx != expectedTransactionId && type != PtpConstants.CONTAINER_EVENT) continue
            return offset
        }
        return -1
    }

    /**
     * Capacity at least doubles and never drops below 4096. The first 512-byte append allocates
     * 4096, and needing 5000 from a 4096 buffer gives 8192, so long data phases reallocate only a
     * logarithmic number of times.
     */
    private fun rxAppend(bytes: ByteArray, length: Int = bytes.size) {
        if (length <= 0) return
        val needed = bulkSize + length
        if (needed > bulkBuffer.size) {
            var capacity = maxOf(needed, bulkBuffer.size * 2)
            if (capacity < 4096) capacity = 4096
            bulkBuffer = bulkBuffer.copyOf(capacity)
        }
        System.arraycopy(bytes, 0, bulkBuffer, bulkSize, length)
        bulkSize += length
        bulkBufferOffset = 0
    }

    /**
     * The count is clamped to what is buffered, and the remaining bytes move down to the front.
     */
    private fun rxDiscard(count: Int) {
        val n = count.coerceAtMost(bulkSize)
        if (n <= 0) return
        if (n < bulkSize) System.arraycopy(bulkBuffer, n, bulkBuffer, 0, bulkSize - n)
        bulkSize -= n
        bulkBufferOffset = 0
    }

    /**
     * Like rxDiscard but returns the removed bytes; asking for more than is buffered returns only
     * what is there.
     */
    private fun rxConsume(count: Int): ByteArray {
        val n = count.coerceAtMost(bulkSize)
        val out = bulkBuffer.copyOfRange(0, n)
        if (n < bulkSize) System.arraycopy(bulkBuffer, n, bulkBuffer, 0, bulkSize - n)
        bulkSize -= n
        bulkBufferOffset = 0
        return out
    }

    /**
     * Keeps requestCount UsbRequests queued on bulk IN. A daemon thread waits for completions,
     * copies each non-empty result into a bounded queue and requeues the request, while read polls
     * that queue. Errors are signalled by clearing the queue and posting one chunk with error set.
     */
    private class AsyncBulkReader(
        private val conn: UsbDeviceConnection,
        private val ep: UsbEndpoint,
        private val chunkSize: Int,
        private val requestCount: Int,
    ) {
        /**
         * Pairs a request with the direct buffer it was queued with, so a completion can be
         * matched back to its data.
         */
        private class Slot(val request: UsbRequest, val buffer: ByteBuffer)

        private val running = AtomicBoolean(false)
        private val slots = CopyOnWriteArrayList<Slot>()
        /**
         * When the consumer falls behind, put blocks the thread, which then stops requeueing and
         * so throttles reads from the device.
         */
        private val queue = LinkedBlockingQueue<AsyncChunk>(ASYNC_QUEUE_CAPACITY)
        private var thread: Thread? = null

        /**
         * All or nothing: if any request fails to initialize or queue, the queued ones are
         * cancelled and closed, false is returned and no thread starts.
         */
        fun start(): Boolean {
            repeat(requestCount) {
                val request = UsbRequest()
                if (!request.initialize(conn, ep)) {
                    stop()
                    return false
                }
                val buffer = ByteBuffer.allocateDirect(chunkSize)
                buffer.clear()
                if (!request.queue(buffer)) {
                    runCatching { request.close() }
                    stop()
                    return false
                }
                slots += Slot(request, buffer)
            }
            // running is set before the thread starts so the loop's first check passes.
            running.set(true)
            thread = Thread({ loop() }, "ptp-usb-async-reader").apply {
                isDaemon = true
                start()
            }
            return true
        }

        private fun loop() {
            // requestWait() blocks; stop() cancels and closes the requests to unblock it
            while (running.get()) {
                val request: UsbRequest?
                try {
                    request = conn.requestWait()
                } catch (_: Exception) {
                    if (running.get()) postError()
                    break
                }
                if (request == null) {
                    if (running.get()) postError()
                    break
                }
                // Completions that match none of this reader's slots are ignored.
                val slot = slots.firstOrNull { it.request === request } ?: continue
                val buffer = slot.buffer
                // The completed buffer's position is taken as the byte count; a negative value
                // ends the thread with an error.
                val len = buffer.position()
                if (len < 0) {
                    postError()
                    return
                }
                // Zero-length completions are not posted and the request is simply requeued; data
                // is copied out before the buffer is cleared and reused.
                if (len > 0) {
                    val copy = ByteArray(len)
                    buffer.position(0)
                    buffer.get(copy, 0, len)
                    // postChunk fails only when interrupted, which stop uses to end the thread.
                    if (!postChunk(AsyncChunk(copy, len, false))) return
                }
                buffer.clear()
                if (!running.get()) return
                // A failed requeue ends the thread after posting an error, which the next rxRead
                // turns into async shutdown and a broken transport.
                if (!request.queue(buffer)) {
                    postError()
                    return
                }
            }
        }

        /**
         * Null means timeout or interrupt, and rxRead treats both as a failed read.
         */
        fun read(timeoutMs: Int): AsyncChunk? =
            try {
                queue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                null
            }

        /**
         * Cancelling and closing every request unblocks requestWait, and interrupt unblocks a put
         * on a full queue; the thread is not joined.
         */
        fun stop() {
            running.set(false)
            for (slot in slots) {
                runCatching { slot.request.cancel() }
                runCatching { slot.request.close() }
            }
            slots.clear()
            thread?.interrupt()
            thread = null
        }

        private fun postChunk(chunk: AsyncChunk): Boolean =
            try {
                queue.put(chunk)
                true
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                false
            }

        /**
         * Only this thread adds to the queue, so clearing it first leaves room for the error
         * marker; any data still queued before the error is discarded.
         */
        private fun postError() {
            queue.clear()
            queue.offer(AsyncChunk(ByteArray(0), 0, true))
        }
    }
}
