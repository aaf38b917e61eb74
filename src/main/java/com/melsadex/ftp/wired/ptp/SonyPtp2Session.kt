/*
 * Drives a Sony camera over a PTP USB transport: it opens a session, runs the vendor handshake,
 * presses the shutter through button properties, then polls the property list until an object is
 * reported in memory and downloads it as a JPEG. Every command except OpenSession goes through
 * execute, which takes transaction ids from a shared counter and retries busy and general-error
 * replies. authenticate, captureStill, ping, pollCapturedJpeg and release are synchronized on the
 * instance so their exchanges do not interleave. captureStill resets per-shot state that
 * pollCapturedJpeg then fills in, and awaitCapturedJpeg loops over pollCapturedJpeg. Stall and
 * read-failure counters feed needsSessionReset, and the top-level functions parse property lists,
 * ObjectInfo and JPEG payloads with little-endian helpers.
 */
package com.melsadex.ftp.wired.ptp

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sony USB 电脑遥控（PTP v2 over USB）会话。
 *
 * 握手顺序：OpenSession -> SDIO_Connect 1/2 -> SDIO_GetExtDeviceInfo -> SDIO_Connect 3 -> 设置属性。
 */
class SonyPtp2Session(private val transport: PtpUsbTransport) {

    /**
     * Set from the first two bytes of the extended device info reply during the handshake; zero
     * until then.
     */
    @Volatile var protocolVersion: Int = 0
        private set
    /**
     * Filled from DeviceInfo only when that read and parse succeed; otherwise it stays empty.
     */
    @Volatile var modelName: String = ""
        private set
    /**
     * Reason the last poll produced no photo; cleared when a shot starts, when nothing is pending
     * and after a JPEG is received.
     */
    @Volatile var lastPollError: String = ""
        private set
    /** D215 读取的累计异常次数，异常多说明传输通道已混乱，需要换会话。 */
    @Volatile var d215ReadFailures: Int = 0
        private set
    /** 最近一次 ObjectInfo 中的照片文件名。 */
    @Volatile var lastObjectFilename: String = ""
        private set
    /** 大文件传输卡住（ObjectInfo 成功但 GetObject 超时）累计次数。 */
    @Volatile var transferStalls: Int = 0
        private set
    /** 是否正在取回照片（ObjectInfo/下载阶段）。 */
    @Volatile var isDownloading: Boolean = false
        private set
    /** 下载状态变化回调（true=开始下载，false=下载结束）。 */
    @Volatile var onDownloadStateChanged: ((Boolean) -> Unit)? = null
    /** 最近一张照片的实测/探测大小（字节），0 表示尚未开始。 */
    @Volatile var transferBytes: Long = 0
        private set
    /** 最近一次下载完成的时刻（elapsedRealtime）。 */
    @Volatile var lastDownloadDoneAt: Long = 0
        private set
    /** 最近一次快门触发时刻（elapsedRealtime）。 */
    private var lastCaptureAt = 0L
    /**
     * Time D215 first showed a pending object for the current shot; zero while nothing is pending.
     */
    private var d215ReadyAt = 0L
    /**
     * Lets the shutter-to-D215 timing line be logged once per shot.
     */
    private var d215TimingLogged = false
    /**
     * This and getObjectStartAt are used only for the timing logs in pollCapturedJpeg.
     */
    private var objectInfoAt = 0L
    private var getObjectStartAt = 0L
    /** 最近一次成功取回照片的时刻，用于识别连拍窗口。 */
    private var lastTransferCompletedAt = 0L

    /**
     * Set only by parseDeviceInfo when GetPartialObject is in the camera's operation list; it is
     * never cleared, and without it every download uses GetObject.
     */
    private var partialObjectSupported = false
    /**
     * Limits the property summary log to the first readProperties call of this instance.
     */
    private var loggedProperties = false

    /**
     * Source of transaction ids for every command except OpenSession, which always sends 0; the
     * first incrementAndGet gives 1.
     */
    private val tx = AtomicInteger(0)

    /**
     * Last D215 value read by pollCapturedJpeg and exposed as currentD215; -1 until the first
     * successful read.
     */
    @Volatile private var lastObjectInMemory = -1L
    /**
     * Together with consumedD215Value this stops a second download of the same object: both are
     * set after a JPEG is returned, and later polls return null while D215 still shows that value.
     */
    private var capturedObjectConsumed = false
    private var consumedD215Value = -1L

    val currentD215: Long
        get() = lastObjectInMemory

    /**
     * Runs the handshake in a fixed order. A SonyPtpException raised after OpenSession is rethrown
     * with setup advice and the same retryable flag, while errors from openSession itself pass
     * through unchanged. Passing withPrewarm = false skips the half-press cycle at the end.
     */
    @Synchronized
    fun authenticate(withPrewarm: Boolean = true) {
        openSession()
        Thread.sleep(200)
        try {
            sdioConnect(1)
            sdioConnect(2)
            readProtocolVersion()
            sdioConnect(3)
            readDeviceInfoQuietly()
            prepareStillCapture()
            if (withPrewarm) {
                prewarmShutter()
            } else {
                PtpLog.i("SonyPtp2Session", "skip shutter prewarm (recent session)")
            }
        } catch (e: SonyPtpException) {
            throw SonyPtpException(
                "Sony 电脑遥控初始化失败：${e.message}。请确认相机「USB 连接」设为「电脑遥控」，并关闭电脑上的 Imaging Edge / 其他相机软件。",
                e.retryable
            )
        }
    }

    /**
     * Loops until it succeeds or throws. SessionAlreadyOpen gets one CloseSession and one more
     * open; GeneralError and DeviceBusy are retried up to three times with growing delays; any
     * other code fails at once.
     */
    private fun openSession() {
        // OpenSession 被占用时不做 DeviceReset，只用普通 CloseSession 释放残留会话；
        // 整个过程受总时限约束，避免卡死上层调用。
        val deadlineAt = SystemClock.elapsedRealtime() + OPEN_SESSION_BUDGET_MS
        var busyRetries = 0
        while (true) {
            if (SystemClock.elapsedRealtime() >= deadlineAt) {
                throw SonyPtpException("OpenSession 超时（15 秒），请拔插 USB 后重试。", false)
            }

            var result = openSessionTransaction(deadlineAt)
            // 0x201E：SessionAlreadyOpen
            if (result.code == PtpConstants.RC_SESSION_ALREADY_OPEN) {
                PtpLog.w("SonyPtp2Session", "OpenSession: already open, try CloseSession first")
                // A failure of the CloseSession is ignored; only the result of the next
                // OpenSession matters.
                runCatching {
                    transport.transact(
                        tx.incrementAndGet(), OP_CLOSE_SESSION, intArrayOf(SESSION_ID),
                        null, false, 2000, 0, false
                    )
                }
                Thread.sleep(200)
                result = openSessionTransaction(deadlineAt)
                if (result.code == PtpConstants.RC_SESSION_ALREADY_OPEN) {
                    PtpLog.w(
                        "SonyPtp2Session",
                        "OpenSession still busy after CloseSession, reconnect without DeviceReset"
                    )
                    throw SonyPtpException("OpenSession 仍被占用，正在重新连接相机", true)
                }
            }
            if (result.isSuccess) {
                transport.drainInSilently()
                PtpLog.i("SonyPtp2Session", "Sony PTP session opened")
                return
            }
            // A broken transport ends the loop with a retryable error before any code-based retry
            // is tried.
            if (transport.isBroken) {
                throw SonyPtpException("OpenSession 无响应，USB 数据流已中断，正在重新连接相机", true)
            }

            // 0x2002：GeneralError，0x2019：DeviceBusy
            val retryable = result.code == PtpConstants.RC_GENERAL_ERROR ||
                result.code == PtpConstants.RC_DEVICE_BUSY
            val remainingMs = deadlineAt - SystemClock.elapsedRealtime()
            // Gives up when the code is not retryable, after the third retry, or when 500 ms or
            // less remain. The error is marked retryable for GeneralError and DeviceBusy.
            if (!retryable || busyRetries >= 3 || remainingMs <= 500) {
                val msg = "OpenSession 失败：0x${result.code.toString(16)}。" + when {
                    result.code == PtpConstants.RC_SESSION_ALREADY_OPEN ->
                        "相机会话被占用，请拔插 USB 后再试。"
                    else -> "请确认相机处于电脑遥控模式，并关闭电脑上的 Imaging Edge。"
                }
                throw SonyPtpException(
                    msg,
                    retryable || result.code == PtpConstants.RC_SESSION_ALREADY_OPEN
                )
            }

            // The delay grows by 1.5 s per retry and is cut to leave 250 ms of budget: retry 1
            // waits 1500 ms and retry 2 waits 3000 ms, but with 2000 ms left it waits 1750 ms.
            busyRetries++
            val delayMs = minOf(busyRetries * 1500L, remainingMs - 250)
            PtpLog.w(
                "SonyPtp2Session",
                "OpenSession 0x${result.code.toString(16)}, retry $busyRetries in ${delayMs}ms"
            )
            Thread.sleep(delayMs)
        }
    }

    // 开会话用固定 tx=0，并设置绝对截止时间，避免 OpenSession 无限卡死。
    private fun openSessionTransaction(deadlineAt: Long): PtpUsbTransport.TxResult {
        val startedAt = SystemClock.elapsedRealtime()
        // Each attempt waits at most 8 s and never past the shared deadline, with a floor of 1 ms;
        // with 3000 ms left, the timeout is 3000 ms.
        val timeoutMs = minOf(8000L, (deadlineAt - startedAt).coerceAtLeast(1)).toInt()
        PtpLog.i("SonyPtp2Session", "OpenSession send tx=0 timeout=${timeoutMs}ms transportBroken=${transport.isBroken}")
        val result = transport.transact(
            0, OP_OPEN_SESSION, intArrayOf(SESSION_ID),
            null, false, timeoutMs, 0, false
        )
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        PtpLog.i(
            "SonyPtp2Session",
            "OpenSession recv code=0x${result.code.toString(16)} elapsed=${elapsed}ms transportBroken=${transport.isBroken}"
        )
        return result
    }

    /**
     * Sends one SDIO_Connect phase with parameters (phase, 0, 0), and execute retries DeviceBusy.
     * A thrown error gets the phase number in front and keeps its retryable flag; a reply that is
     * not a success is a non-retryable failure.
     */
    private fun sdioConnect(phase: Int) {
        val result = try {
            execute(
                OP_SONY_SDIO_CONNECT,
                intArrayOf(phase, 0, 0),
                expectData = true,
                timeoutMs = 8000,
                allowBusy = true
            )
        } catch (e: SonyPtpException) {
            throw SonyPtpException("SDIO phase $phase 失败：${e.message}", e.retryable)
        }
        if (!result.isSuccess) {
            throw SonyPtpException("SDIO phase $phase 失败：0x${result.code.toString(16)}")
        }
        Log.d("SonyPtp2Session", "SDIO phase $phase ok (${result.data.size} bytes)")
    }

    /**
     * Makes up to six GetExtDeviceInfo requests 300 ms apart. execute first retries DeviceBusy and
     * then accepts it, so a busy reply, or a reply under two bytes, moves on to the next attempt.
     * The first successful reply with data sets protocolVersion from its first little-endian
     * 16-bit word.
     */
    private fun readProtocolVersion() {
        var lastCode = 0
        repeat(6) {
            val result = execute(
                OP_SONY_SDIO_GET_EXT_DEVICE_INFO,
                intArrayOf(0xC8),
                expectData = true,
                timeoutMs = 8000,
                allowBusy = true,
                acceptedResponses = intArrayOf(PtpConstants.RC_OK, PtpConstants.RC_DEVICE_BUSY)
            )
            lastCode = result.code
            if (result.isSuccess && result.data.size >= 2) {
                // 协议版本算术值至少为 200（即 2.00）。
                protocolVersion = u16(result.data, 0)
                // A version below 200 fails at once and is not retryable, unlike running out of
                // attempts, which is.
                if (protocolVersion < 200) {
                    throw SonyPtpException("相机返回的电脑遥控协议版本过低：0x${protocolVersion.toString(16)}")
                }
                PtpLog.i("SonyPtp2Session", "Sony protocol version=0x${protocolVersion.toString(16)}")
                return
            }
            Thread.sleep(300)
        }
        throw SonyPtpException(
            "电脑遥控握手没有返回协议版本（最后响应 0x${lastCode.toString(16)}）",
            retryable = true
        )
    }

    /**
     * This step is optional: any failure is only logged, leaving modelName empty and
     * partialObjectSupported false, and the handshake goes on.
     */
    private fun readDeviceInfoQuietly() {
        try {
            val result = execute(OP_GET_DEVICE_INFO, expectData = true, timeoutMs = 8000, allowBusy = true, acceptedResponses = intArrayOf(PtpConstants.RC_OK, PtpConstants.RC_DEVICE_BUSY, PtpConstants.RC_OPERATION_NOT_SUPPORTED))
            if (result.isSuccess) parseDeviceInfo(result.data)
        } catch (e: Exception) {
            PtpLog.w("SonyPtp2Session", "GetDeviceInfo failed: ${e.message}")
        }
    }

    /**
     * Walks the standard PTP DeviceInfo layout field by field. The operations array is scanned for
     * GetPartialObject, and the arrays after it are skipped, each count used only within its cap.
     * Of the two strings that follow, the second is kept as modelName. A read past the end is
     * caught and logged, and whatever was set before it stays set.
     */
    private fun parseDeviceInfo(data: ByteArray) {
        try {
            val r = PtpDataReader(data)
            r.u16() // standard version
            r.u32() // vendor
            r.u16() // ext version
            r.string()
            r.u16() // functional mode
            r.u32().toInt().takeIf { it in 0..4096 }?.let { repeat(it) { if (r.u16() == OP_GET_PARTIAL_OBJECT) partialObjectSupported = true } }
            r.u32().toInt().takeIf { it in 0..4096 }?.let { repeat(it) { r.u16() } }
            r.u32().toInt().takeIf { it in 0..65536 }?.let { repeat(it) { r.u16() } }
            r.u32().toInt().takeIf { it in 0..4096 }?.let { repeat(it) { r.u16() } }
            r.u32().toInt().takeIf { it in 0..4096 }?.let { repeat(it) { r.u16() } }
            r.string()
            modelName = r.string()
            PtpLog.i("SonyPtp2Session", "Sony camera model=$modelName partialObject=$partialObjectSupported")
        } catch (e: Exception) {
            PtpLog.w("SonyPtp2Session", "parse DeviceInfo: ${e.message}")
        }
    }

    /**
     * Writes 1 to host control and a 32-bit 1 to the still capture destination; each failure is
     * logged and ignored so the handshake continues.
     */
    private fun prepareStillCapture() {
        runCatching {
            execute(OP_SONY_SET_CONTROL_DEVICE_A, intArrayOf(PROP_HOST_CONTROL), byteArrayOf(0x01), timeoutMs = 5000)
        }.onFailure { PtpLog.w("SonyPtp2Session", "set host control: ${it.message}") }
        runCatching {
            execute(
                OP_SONY_SET_CONTROL_DEVICE_A, intArrayOf(PROP_STILL_CAPTURE_DESTINATION),
                le32(1), timeoutMs = 5000
            )
        }.onFailure { PtpLog.w("SonyPtp2Session", "set still capture destination: ${it.message}") }
    }

    /**
     * One half-press down and up, 100 ms apart. Any exception, including a non-retryable one from
     * setButton, is logged and the session goes on.
     */
    private fun prewarmShutter() {
        val started = SystemClock.elapsedRealtime()
        try {
            setButton(PROP_SHUTTER_HALF_PRESS, true)
            Thread.sleep(100)
            setButton(PROP_SHUTTER_HALF_PRESS, false)
        } catch (e: Exception) {
            // 预热失败不阻断会话，照常进入拍摄。
            PtpLog.w("SonyPtp2Session", "shutter prewarm (non-fatal): ${e.message}")
        }
        PtpLog.i("SonyPtp2Session", "shutter prewarm finished in ${SystemClock.elapsedRealtime() - started}ms")
    }

    /**
     * Resets all per-shot timing and consumption state so the next pollCapturedJpeg treats the
     * camera fresh. It then holds half-press for 350 ms, presses fully and waits for focus while
     * full press is held. The finally block releases full press and then half press, ignoring
     * failures, even if waiting throws.
     */
    @Synchronized
    fun captureStill(): Boolean {
        capturedObjectConsumed = false
        consumedD215Value = -1L
        lastPollError = ""
        transferStalls = 0
        lastCaptureAt = SystemClock.elapsedRealtime()
        d215ReadyAt = 0L
        d215TimingLogged = false
        objectInfoAt = 0L
        getObjectStartAt = 0L
        lastDownloadDoneAt = 0L
        setButton(PROP_SHUTTER_HALF_PRESS, true)
        Thread.sleep(350)
        val s2 = try {
            val code = setButton(PROP_SHUTTER_FULL_PRESS, true)
            waitForFocus()
            code
        } finally {
            runCatching { setButton(PROP_SHUTTER_FULL_PRESS, false) }
            runCatching { setButton(PROP_SHUTTER_HALF_PRESS, false) }
        }
        // s2 is the full-press response, or -1 when setButton logged a retryable stall instead of
        // throwing; both count as accepted.
        val accepted = s2 == PtpConstants.RC_OK || s2 < 0
        PtpLog.i("SonyPtp2Session", "Sony shutter released s2=0x${Integer.toHexString(s2)} accepted=$accepted")
        return accepted
    }

    /**
     * Writes a 16-bit 2 for down and 1 for up to the button property. execute returns only
     * accepted codes, so the result is RC_OK, or -1 when a retryable error was logged instead of
     * thrown (for example DeviceBusy left over after all busy retries). Non-retryable errors
     * propagate.
     */
    private fun setButton(propertyCode: Int, down: Boolean): Int {
        val result = try {
            execute(
                OP_SONY_SET_CONTROL_DEVICE_B,
                intArrayOf(propertyCode),
                le16(if (down) 0x0002 else 0x0001),
                timeoutMs = 5000,
                allowBusy = true,
            )
        } catch (e: SonyPtpException) {
            if (!e.retryable) throw e
            PtpLog.w("SonyPtp2Session", "button 0x${propertyCode.toString(16)} down=$down response stalled: ${e.message}")
            return -1
        }
        PtpLog.i("SonyPtp2Session", "button 0x${propertyCode.toString(16)} down=$down -> 0x${result.code.toString(16)}")
        return result.code
    }

    /**
     * Reads the property list every 50 ms for up to 1 s and returns as soon as D213 reads 2 or 3.
     * A read error or the timeout only logs, so this never fails the shutter sequence.
     */
    private fun waitForFocus() {
        val deadline = SystemClock.elapsedRealtime() + 1000
        var lastFocus: Long? = null
        while (SystemClock.elapsedRealtime() < deadline) {
            val props = try {
                readProperties()
            } catch (e: Exception) {
                PtpLog.w("SonyPtp2Session", "read focus state: ${e.message}")
                return
            }
            lastFocus = props[PROP_FOCUS_FOUND]
            if (lastFocus == 2L || lastFocus == 3L) {
                PtpLog.i("SonyPtp2Session", "focus D213=$lastFocus")
                return
            }
            Thread.sleep(50)
        }
        PtpLog.w("SonyPtp2Session", "focus not locked within 1s (D213=$lastFocus)")
    }

    /** 当前会话是否已坏到需要整个重连换会话才能恢复。 */
    fun needsSessionReset(): Boolean = transferStalls >= 2 || d215ReadFailures >= 4

    /** 是否处于连拍窗口：上一张照片取图的各环节尚未自然收口。 */
    fun isBurstActive(): Boolean {
        // Uses the latest of the last transfer, shutter press, D215 ready and persist times. For
        // example, a shutter at 1000 ms with the clock now at 9000 ms gives 8000 ms, which is
        // inside the 10 s window; if all four are zero there is no burst.
        val last = maxOf(lastTransferCompletedAt, lastCaptureAt, d215ReadyAt, lastPersistDoneAt)
        return last > 0L && SystemClock.elapsedRealtime() - last <= BURST_WINDOW_MS
    }

    /** 最近一次照片持久化结束的时刻，由外部通过 notePersistDone 回写，用于测算 持久化→下一张取图开始 间隔。 */
    private var lastPersistDoneAt: Long = 0L

    /**
     * The time feeds isBurstActive and the persist-to-next-download timing log in
     * pollCapturedJpeg.
     */
    fun notePersistDone(at: Long = SystemClock.elapsedRealtime()) {
        lastPersistDoneAt = at
    }

    /**
     * Liveness probe with a 2 s timeout and no busy retries. DeviceBusy counts as alive, and any
     * thrown error, including a broken transport, returns false.
     */
    @Synchronized
    fun ping(): Boolean = try {
        val probe = execute(
            OP_SONY_GET_ALL_DEVICE_PROP_DATA,
            expectData = true,
            timeoutMs = 2000,
            acceptedResponses = intArrayOf(PtpConstants.RC_OK, PtpConstants.RC_DEVICE_BUSY)
        )
        val ok = probe.code == PtpConstants.RC_OK || probe.code == PtpConstants.RC_DEVICE_BUSY
        if (!ok) {
            PtpLog.w("SonyPtp2Session", "ping failed code=0x${probe.code.toString(16)}")
        }
        ok
    } catch (e: Exception) {
        PtpLog.w("SonyPtp2Session", "ping failed: ${e.message}")
        false
    }

    /**
     * One pass of the fetch cycle: read D215, decide whether a new object is pending, read its
     * ObjectInfo, wait for its size to settle, download it and extract the JPEG. It returns null
     * with lastPollError set when nothing is ready and throws on transfer or format failures. Once
     * a download has begun, the finally block always clears isDownloading and reports false to the
     * callback.
     */
    @Synchronized
    fun pollCapturedJpeg(): ByteArray? {
        val inMemory = readObjectInMemory()
            ?: return run {
                lastPollError = "相机没有返回 D215（ObjectInMemory）属性"
                null
            }
        // A D215 value that differs from the last one clears the consumed flag, so a new object is
        // fetched even if the previous one was delivered.
        if (inMemory != lastObjectInMemory) {
            Log.d("SonyPtp2Session", "D215 objectInMemory=0x${inMemory.toString(16)}")
            lastObjectInMemory = inMemory
            capturedObjectConsumed = false
            if (inMemory >= 0x8000L) d215ReadyAt = SystemClock.elapsedRealtime()
        }

        // D215 就绪（>= 0x8000）时记录时刻。
        if (inMemory >= 0x8000L && d215ReadyAt == 0L) {
            d215ReadyAt = SystemClock.elapsedRealtime()
        }
        // 从「按下快门」到「D215 就绪」的耗时（只记录一次）。
        if (inMemory >= 0x8000L && d215ReadyAt > 0L && !d215TimingLogged
            && lastCaptureAt > 0L && d215ReadyAt - lastCaptureAt in 0..10000
        ) {
            d215TimingLogged = true
            PtpLog.i("SonyPtp2Session", "timing: shutter->D215=${d215ReadyAt - lastCaptureAt}ms")
        }

        if (inMemory < 0x8000L) {
            // 没有待取图时重置状态。
            d215ReadyAt = 0L
            d215TimingLogged = false
            capturedObjectConsumed = false
            consumedD215Value = -1L
            lastObjectFilename = ""
            lastPollError = ""
            return null
        }

        // The same object was already delivered, so there is no new download until D215 changes or
        // drops below 0x8000.
        if (capturedObjectConsumed && inMemory == consumedD215Value) {
            return null
        }

        // 连拍窗口内缩短沉淀时间，加速衔接下一张。
        val burst = isBurstActive()
        val settleMs = if (burst) 200L else 300L
        if (burst) PtpLog.i("SonyPtp2Session", "burst settle ${settleMs}ms before next object")
        Thread.sleep(settleMs)

        val pollStartAt = SystemClock.elapsedRealtime()
        if (lastPersistDoneAt > 0L) {
            PtpLog.i("SonyPtp2Session", "timing: persist->nextDownloadStart=${pollStartAt - lastPersistDoneAt}ms burst=$burst")
        }
        // The first true callback fires before ObjectInfo, and a second one fires once the
        // transfer method is chosen.
        isDownloading = true
        transferBytes = 0
        onDownloadStateChanged?.invoke(true)
        try {
        val info = execute(
            OP_GET_OBJECT_INFO,
            intArrayOf(CAPTURED_OBJECT_HANDLE),
            expectData = true,
            timeoutMs = 8000,
            acceptedResponses = intArrayOf(PtpConstants.RC_OK, PtpConstants.RC_DEVICE_BUSY, PtpConstants.RC_INVALID_OBJECT_HANDLE)
        )
        // DeviceBusy and InvalidObjectHandle are accepted, so an object that is not ready yet ends
        // this poll with a message instead of an exception.
        if (!info.isSuccess) {
            lastPollError = "相机还没有准备好回传照片（ObjectInfo 0x${info.code.toString(16)}）"
            return null
        }
        objectInfoAt = SystemClock.elapsedRealtime()
        lastObjectFilename = parseObjectInfoFilename(info.data)
        PtpLog.i("SonyPtp2Session", "ObjectInfo filename=${lastObjectFilename.ifBlank { "<none>" }}")
        if (d215ReadyAt > 0L) {
            PtpLog.i("SonyPtp2Session", "timing: D215->ObjectInfo=${objectInfoAt - d215ReadyAt}ms burst=$burst")
        }
        // In ObjectInfo the compressed size is a 32-bit value at byte 8 and the format code is at
        // byte 4; a shorter reply gives 0.
        val declaredSize = if (info.data.size >= 12) u32(info.data, 8) else 0L

        // ObjectInfo 后短稳定窗口：等到对象大小连续两次读取一致，再进入下载。
        val effectiveSize = awaitStableObjectSize(declaredSize, burst)
        transferBytes = effectiveSize
        val objectFormat = if (info.data.size >= 6) u16(info.data, 4) else 0

        // 仅大对象且相机支持时走 GetPartialObject。
        val usePartial = effectiveSize > PARTIAL_TRANSFER_THRESHOLD &&
            partialObjectSupported &&
            transferStrategy != TransferStrategy.WHOLE_OBJECT
        val mode = when {
            !usePartial -> "GetObject"
            transferStrategy == TransferStrategy.PARTIAL_1M -> "GetPartialObject(1MB)"
            else -> "GetPartialObject(4MB)"
        }
        onDownloadStateChanged?.invoke(true)
        PtpLog.i("SonyPtp2Session", "download object size=$effectiveSize fmt=0x${Integer.toHexString(objectFormat)} via $mode")
        getObjectStartAt = SystemClock.elapsedRealtime()
        val data = try {
            if (usePartial) {
                Log.d("SonyPtp2Session", "captured object size=${effectiveSize}, use $mode")
                val partial = readPartialObject(effectiveSize)
                // A partial result up to 64 KiB short is accepted. For a 10,000,000-byte object,
                // 9,900,000 bytes is 100,000 short, so it falls back to GetObject, and later
                // transfers use GetObject as well.
                if (partial.size < effectiveSize - PARTIAL_INCOMPLETE_TOLERANCE) {
                    PtpLog.w("SonyPtp2Session", "partial incomplete (${partial.size}/${effectiveSize}), fallback to GetObject")
                    transferStrategy = TransferStrategy.WHOLE_OBJECT
                    readWholeObject()
                } else partial
            } else {
                readWholeObject()
            }
        } catch (e: SonyPtpException) {
            // 传输通道已坏时切换下一次的传输方式（PARTIAL_4M→GetObject，GetObject↔PARTIAL_1M）。
            if (transport.isBroken) when (transferStrategy) {
                TransferStrategy.PARTIAL_4M -> {
                    transferStrategy = TransferStrategy.WHOLE_OBJECT
                    PtpLog.w("SonyPtp2Session", "4MB partial broke transport, next transfer uses GetObject")
                }
                TransferStrategy.WHOLE_OBJECT -> {
                    transferStrategy = TransferStrategy.PARTIAL_1M
                    PtpLog.w("SonyPtp2Session", "whole GetObject broke transport, next transfer uses 1MB partial")
                }
                TransferStrategy.PARTIAL_1M -> {
                    transferStrategy = TransferStrategy.WHOLE_OBJECT
                    PtpLog.w("SonyPtp2Session", "1MB partial broke transport, next transfer returns to GetObject")
                }
            }
            // Only retryable failures count as stalls; two within one shot make needsSessionReset
            // true, which ends awaitCapturedJpeg early.
            if (e.retryable) {
                transferStalls++
                PtpLog.w("SonyPtp2Session", "GetObject stalled (#$transferStalls): ${e.message}")
            }
            throw e
        }
        // An empty download returns null without marking the object consumed, so the next poll
        // tries it again.
        if (data.isEmpty()) {
            lastPollError = "相机返回了空照片"
            return null
        }
        val downloadDoneAt = SystemClock.elapsedRealtime()
        lastDownloadDoneAt = downloadDoneAt
        val firstByteAt = transport.lastFirstByteAt
        // First-byte latency is measured only for GetObject, where one transaction covers the
        // whole download; partial transfers report -1.
        val firstByteMs = if (!usePartial && firstByteAt > 0 && getObjectStartAt > 0) firstByteAt - getObjectStartAt else -1L
        PtpLog.i(
            "SonyPtp2Session",
            "timing: ObjectInfo->downloadStart=${getObjectStartAt - objectInfoAt}ms download=${downloadDoneAt - getObjectStartAt}ms firstByte=${firstByteMs}ms burst=$burst"
        )
        // Data that is not a JPEG is a non-retryable failure, so awaitCapturedJpeg rethrows it
        // instead of polling again.
        val jpeg = extractJpeg(data)
            ?: throw SonyPtpException("相机回传的数据不是 JPEG（${data.size} 字节）。请把相机保存格式设为 JPEG，或关闭 RAW+JPEG。")
        // The object is marked consumed only after a JPEG is extracted, so any earlier failure is
        // retried on the next poll.
        capturedObjectConsumed = true
        consumedD215Value = inMemory
        transferStalls = 0
        lastPollError = ""
        // Starts a new 10 s burst window from this download.
        lastTransferCompletedAt = SystemClock.elapsedRealtime()
        PtpLog.i("SonyPtp2Session", "Sony captured JPEG received: ${jpeg.size} bytes")
        return jpeg
        } finally {
            isDownloading = false
            onDownloadStateChanged?.invoke(false)
        }
    }

    /**
     * 大对象下载前的短稳定检查：重复读取 ObjectInfo 对象大小，
     * 连续两次一致才认为对象已稳定。对小对象直接返回，避免无谓开销。
     */
    private fun awaitStableObjectSize(initialSize: Long, burst: Boolean): Long {
        // Objects under 4 MiB return at once. Otherwise up to five rechecks (three in a burst)
        // compare ObjectInfo sizes and return on the first match; a failed, short or zero reply
        // returns the last size seen. For a 9 MiB object outside a burst: wait 500 ms, read 9.2
        // MiB (still growing), wait 300 ms, read 9.2 MiB again and return it.
        if (initialSize < GET_OBJECT_READY_MIN_SIZE) return initialSize
        var prev = initialSize
        var intervalMs = when {
            burst -> 150L
            initialSize > (8L shl 20) -> 500L
            else -> 300L
        }
        val checks = if (burst) 3 else 5
        repeat(checks) {
            Thread.sleep(intervalMs)
            intervalMs = if (burst) 150L else 300L
            val info = try {
                execute(
                    OP_GET_OBJECT_INFO,
                    intArrayOf(CAPTURED_OBJECT_HANDLE),
                    expectData = true,
                    timeoutMs = 5000,
                    acceptedResponses = intArrayOf(
                        PtpConstants.RC_OK,
                        PtpConstants.RC_DEVICE_BUSY,
                        PtpConstants.RC_INVALID_OBJECT_HANDLE
                    )
                )
            } catch (e: Exception) {
                Log.d("SonyPtp2Session", "object size recheck failed: ${e.message}")
                return prev
            }
            if (!info.isSuccess || info.data.size < 12) return prev
            // Fills in the filename if the first ObjectInfo gave none.
            if (lastObjectFilename.isBlank()) {
                lastObjectFilename = parseObjectInfoFilename(info.data)
            }
            val current = u32(info.data, 8)
            if (current <= 0L) return prev
            if (current == prev) return prev
            PtpLog.w("SonyPtp2Session", "object still growing: $prev -> $current")
            prev = current
        }
        return prev
    }

    /**
     * Not synchronized itself: each poll takes the session lock and releases it, so other
     * synchronized calls can run between polls. It loops until a JPEG, the deadline, alive()
     * turning false, or needsSessionReset. Retryable SonyPtpExceptions and any other exception are
     * stored in lastPollError and polling continues; non-retryable SonyPtpExceptions are rethrown.
     */
    fun awaitCapturedJpeg(timeoutMs: Long, alive: () -> Boolean): ByteArray? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!alive()) return null
            val jpeg = try {
                pollCapturedJpeg()
            } catch (e: SonyPtpException) {
                lastPollError = e.message ?: "取回照片失败"
                if (!e.retryable) throw e
                null
            } catch (e: Exception) {
                lastPollError = e.message ?: "取回照片失败"
                null
            }
            if (jpeg != null) return jpeg
            if (needsSessionReset()) return null
            // 连拍窗口内缩短退避，加速衔接下一张。
            Thread.sleep(if (isBurstActive()) 100L else 200L)
        }
        return null
    }

    /**
     * Returns D215 from the property table, or from a direct GetDevicePropValue query when the
     * table lacks it. A failed table read returns null without counting a failure; only an
     * exception from the direct query increments d215ReadFailures, which any successful read
     * resets.
     */
    private fun readObjectInMemory(): Long? {
        // 主通道：从属性表里取。
        val fromTable = try {
            readProperties()[PROP_OBJECT_IN_MEMORY]
        } catch (e: Exception) {
            Log.d("SonyPtp2Session", "readProperties unavailable: ${e.message}")
            return null
        }
        if (fromTable != null) {
            d215ReadFailures = 0
            return fromTable
        }

        // 回退通道：直接用 GetDevicePropValue 查询 D215。
        return try {
            val result = execute(
                opCode = OP_GET_DEVICE_PROP_VALUE,
                params = intArrayOf(PROP_OBJECT_IN_MEMORY),
                expectData = true,
                timeoutMs = 2500,
                acceptedResponses = intArrayOf(
                    PtpConstants.RC_OK,
                    PtpConstants.RC_DEVICE_BUSY,
                    PtpConstants.RC_OPERATION_NOT_SUPPORTED,
                    PtpConstants.RC_PARAMETER_NOT_SUPPORTED
                )
            )
            // The value width follows the reply length: four or more bytes give a 32-bit value,
            // exactly two give a 16-bit value, and one or three bytes give only the first byte.
            if (result.isSuccess && result.data.isNotEmpty()) {
                val extracted = when {
                    result.data.size >= 4 -> u32(result.data, 0)
                    result.data.size == 2 -> u16(result.data, 0).toLong()
                    else -> (result.data[0].toInt() and 0xFF).toLong()
                }
                d215ReadFailures = 0
                PtpLog.w("SonyPtp2Session", "D215 via 0x${OP_GET_DEVICE_PROP_VALUE.toString(16)} = 0x${extracted.toString(16)} (${result.data.size}B)")
                extracted
            } else null
        } catch (e: Exception) {
            d215ReadFailures++
            PtpLog.w("SonyPtp2Session", "D215 direct query failed: ${e.message}")
            null
        }
    }

    /**
     * Fetches all device property data, with busy retries, and parses it into a map from code to
     * value. A reply that is not a success throws, retryable for codes in RETRYABLE_CODES. When
     * the structured parse misses D215, a raw byte scan of the same payload fills it in.
     */
    private fun readProperties(): Map<Int, Long> {
        val result = execute(OP_SONY_GET_ALL_DEVICE_PROP_DATA, expectData = true, timeoutMs = 4000, allowBusy = true)
        if (!result.isSuccess) {
            throw SonyPtpException(
                "读取相机状态失败：0x${result.code.toString(16)}",
                retryable = result.code in RETRYABLE_CODES
            )
        }
        // Copied into a mutable map so the raw-scan result can be added.
        val parsed = HashMap<Int, Long>(parseProperties(result.data))
        if (!parsed.containsKey(PROP_OBJECT_IN_MEMORY)) {
            val raw = scanNumericPropertyRaw(result.data, PROP_OBJECT_IN_MEMORY)
            if (raw != null) {
                parsed[PROP_OBJECT_IN_MEMORY] = raw
                PtpLog.w("SonyPtp2Session", "D215 recovered by raw scan: 0x${raw.toString(16)} (raw=${result.data.size}B)")
            }
        }
        if (!loggedProperties) {
            loggedProperties = true
            PtpLog.i("SonyPtp2Session", "Sony properties: count=${parsed.size} raw=${result.data.size}B D213=${parsed[PROP_FOCUS_FOUND]} D215=${parsed[PROP_OBJECT_IN_MEMORY]}")
        }
        return parsed
    }

    /**
     * Up to three GetObject attempts, 200 ms apart. A non-empty payload returns at once, and an
     * empty one (possible with an accepted DeviceBusy) tries again. An exception is rethrown when
     * it is non-retryable, when the transport is broken or on the third attempt. After three empty
     * replies, the last stored exception, if any, or a retryable empty-photo error is thrown.
     */
    private fun readWholeObject(): ByteArray {
        var lastError: SonyPtpException? = null
        repeat(3) { attempt ->
            try {
                val data = execute(
                    OP_GET_OBJECT,
                    intArrayOf(CAPTURED_OBJECT_HANDLE),
                    expectData = true,
                    timeoutMs = GET_OBJECT_TIMEOUT_MS,
                    acceptedResponses = intArrayOf(PtpConstants.RC_OK, PtpConstants.RC_DEVICE_BUSY)
                ).data
                if (data.isNotEmpty()) return data
            } catch (e: SonyPtpException) {
                lastError = e
                if (!e.retryable || transport.isBroken || attempt == 2) throw e
                PtpLog.w("SonyPtp2Session", "whole GetObject stalled (retry ${attempt + 1}): ${e.message}")
            }
            Thread.sleep(200)
        }
        throw lastError ?: SonyPtpException("GetObject 返回空照片", retryable = true)
    }

    /**
     * Requests the object in chunks of 4 MiB, or 1 MiB under PARTIAL_1M, moving ahead by the bytes
     * actually returned; a 10 MiB object at 4 MiB takes requests of 4, 4 and 2 MiB. Each chunk
     * gets up to three tries. If a chunk stays empty, the loop stops and returns what it has,
     * leaving the caller to judge whether it is complete.
     */
    private fun readPartialObject(declaredSize: Long): ByteArray {
        // The starting buffer is the object size, capped at 8 MiB and at least 64 KiB; the stream
        // grows past it if needed.
        val output = ByteArrayOutputStream(minOf(declaredSize, 8L shl 20).toInt().coerceAtLeast(64 * 1024))
        var offset = 0L
        while (offset < declaredSize) {
            val chunkSize = when (transferStrategy) {
                TransferStrategy.PARTIAL_1M -> PARTIAL_FALLBACK_CHUNK
                else -> PARTIAL_TRANSFER_CHUNK
            }
            val remaining = minOf(chunkSize.toLong(), declaredSize - offset).toInt()
            PtpLog.i("SonyPtp2Session", "partial chunk request offset=$offset size=$remaining strategy=${transferStrategy.name}")
            var chunk = ByteArray(0)
            for (attempt in 0 until 3) {
                chunk = try {
                    execute(
                        OP_GET_PARTIAL_OBJECT,
                        intArrayOf(CAPTURED_OBJECT_HANDLE, offset.toInt(), remaining),
                        expectData = true,
                        timeoutMs = PARTIAL_CHUNK_TIMEOUT_MS,
                        allowBusy = true
                    ).data
                } catch (e: SonyPtpException) {
                    // A retryable exception becomes an empty chunk, so the same offset is tried
                    // again after 200 ms; the other cases rethrow.
                    if (!e.retryable || transport.isBroken || attempt == 2) throw e
                    PtpLog.w("SonyPtp2Session", "partial chunk at $offset stalled (retry ${attempt + 1}): ${e.message}")
                    ByteArray(0)
                }
                if (chunk.isNotEmpty()) break
                if (attempt < 2) {
                    PtpLog.w("SonyPtp2Session", "partial chunk at $offset empty, retry ${attempt + 1}")
                    Thread.sleep(200)
                }
            }
            if (chunk.isEmpty()) {
                PtpLog.w("SonyPtp2Session", "partial transfer ended at $offset/$declaredSize")
                break
            }
            output.write(chunk)
            offset += chunk.size
        }
        return output.toByteArray()
    }

    /**
     * Hands host control back by writing 0, then closes the session. CloseSession goes straight to
     * the transport, skipping execute's broken-transport check and retries; both failures are only
     * logged.
     */
    @Synchronized
    fun release() {
        runCatching { execute(OP_SONY_SET_CONTROL_DEVICE_A, intArrayOf(PROP_HOST_CONTROL), byteArrayOf(0x00), timeoutMs = 2000) }
            .onFailure { PtpLog.w("SonyPtp2Session", "release host control: ${it.message}") }
        runCatching { transport.transact(tx.incrementAndGet(), OP_CLOSE_SESSION, intArrayOf(SESSION_ID), timeoutMs = 3000) }
            .onFailure { PtpLog.w("SonyPtp2Session", "close session: ${it.message}") }
        PtpLog.i("SonyPtp2Session", "Sony session released")
    }

    /**
     * Central command path. It refuses a broken transport up front with a non-retryable error,
     * then sends each attempt with a fresh transaction id. With allowBusy set, DeviceBusy is
     * retried first, up to 8 times 150 ms apart, even when busy is also accepted. Accepted codes
     * return; GeneralError and the Sony not-ready code get two more tries 500 ms apart; anything
     * else throws, retryable per RETRYABLE_CODES.
     */
    private fun execute(
        opCode: Int,
        params: IntArray = IntArray(0),
        dataOut: ByteArray? = null,
        expectData: Boolean = false,
        timeoutMs: Int = 5000,
        allowBusy: Boolean = false,
        acceptedResponses: IntArray = intArrayOf(PtpConstants.RC_OK)
    ): PtpUsbTransport.TxResult {
        if (transport.isBroken) {
            throw SonyPtpException("USB 传输已中断，需要重新连接相机", retryable = false)
        }
        var busyRetries = 0
        var generalRetries = 0
        while (true) {
            val result = transport.transact(
                tx.incrementAndGet(),
                opCode,
                params,
                dataOut,
                expectData,
                timeoutMs,
            )
            // 0x2019：DeviceBusy
            if (result.code == PtpConstants.RC_DEVICE_BUSY && allowBusy && busyRetries < BUSY_RETRIES) {
                busyRetries++; Thread.sleep(BUSY_DELAY_MS); continue
            }
            if (result.code in acceptedResponses) return result
            // 0x2002：GeneralError，在同一会话内重试
            if ((result.code == PtpConstants.RC_GENERAL_ERROR || result.code == RC_SONY_NOT_READY) &&
                !transport.isBroken &&
                generalRetries < 2
            ) {
                generalRetries++
                PtpLog.w("SonyPtp2Session", "0x${opCode.toString(16)} general error, retry $generalRetries on same session")
                Thread.sleep(500)
                continue
            }
            throw SonyPtpException(
                "Sony PTP 0x${opCode.toString(16)} 失败：0x${result.code.toString(16)}",
                retryable = result.code in RETRYABLE_CODES
            )
        }
    }

    companion object {
        private const val TAG = "SonyPtp2Session"
        /**
         * Session id sent in both OpenSession and CloseSession.
         */
        private const val SESSION_ID = 1
        /**
         * With 150 ms between tries, busy waiting in execute is bounded to about 1.2 s per
         * command.
         */
        private const val BUSY_RETRIES = 8
        private const val BUSY_DELAY_MS = 150L
        /** OpenSession 整个过程（含重试）的总时限。 */
        private const val OPEN_SESSION_BUDGET_MS = 15_000L
        /** 连拍判定窗口：上一张照片各环节最近一次时刻之后多久内仍视为连拍。 */
        private const val BURST_WINDOW_MS = 10_000L

        private const val OP_SONY_SDIO_CONNECT = 0x9201
        private const val OP_SONY_SDIO_GET_EXT_DEVICE_INFO = 0x9202
        private const val OP_SONY_GET_ALL_DEVICE_PROP_DATA = 0x9209
        private const val OP_SONY_SET_CONTROL_DEVICE_A = 0x9205
        private const val OP_SONY_SET_CONTROL_DEVICE_B = 0x9207
        private const val OP_GET_DEVICE_INFO = 0x1001
        private const val OP_GET_DEVICE_PROP_VALUE = 0x1015
        private const val OP_GET_OBJECT_INFO = 0x1008
        private const val OP_GET_OBJECT = 0x1009
        private const val OP_GET_PARTIAL_OBJECT = 0x101B
        private const val OP_OPEN_SESSION = 0x1002
        private const val OP_CLOSE_SESSION = 0x1003

        private const val PROP_FOCUS_FOUND = 0xD213
        private const val PROP_OBJECT_IN_MEMORY = 0xD215
        private const val PROP_STILL_CAPTURE_DESTINATION = 0x5013
        private const val PROP_SHUTTER_HALF_PRESS = 0xD2C1
        private const val PROP_SHUTTER_FULL_PRESS = 0xD2C2
        private const val PROP_HOST_CONTROL = 0xD25A
        /**
         * Passed as the object handle for ObjectInfo, GetObject and GetPartialObject instead of a
         * handle taken from an object list.
         */
        private const val CAPTURED_OBJECT_HANDLE = 0xFFFFC001.toInt()

        /**
         * Handled like GeneralError: retried in execute and counted as retryable.
         */
        private const val RC_SONY_NOT_READY = 0xA101

        /**
         * Objects below this size skip the size-stability wait.
         */
        private const val GET_OBJECT_READY_MIN_SIZE = 4 * 1024 * 1024L
        private const val GET_OBJECT_TIMEOUT_MS = 12_000

        /**
         * Partial transfer is considered only for objects above 6 MiB.
         */
        private const val PARTIAL_TRANSFER_THRESHOLD = 6 * 1024 * 1024L
        private const val PARTIAL_TRANSFER_CHUNK = 4 * 1024 * 1024
        private const val PARTIAL_CHUNK_RETRIES = 2
        private const val PARTIAL_FALLBACK_CHUNK = 1024 * 1024
        private const val PARTIAL_CHUNK_TIMEOUT_MS = 15_000
        /**
         * The largest shortfall of a partial download that is still accepted as complete.
         */
        private const val PARTIAL_INCOMPLETE_TOLERANCE = 64L * 1024

        /**
         * Download method; PARTIAL_4M and PARTIAL_1M differ only in chunk size.
         */
        private enum class TransferStrategy { PARTIAL_4M, WHOLE_OBJECT, PARTIAL_1M }

        /**
         * Lives in the companion, so every SonyPtp2Session instance shares it, and a choice made
         * after a broken transfer carries over to sessions opened later in the process. It starts
         * as WHOLE_OBJECT.
         */
        @Volatile
        private var transferStrategy: TransferStrategy = TransferStrategy.WHOLE_OBJECT

        /**
         * Response codes whose failures execute and readProperties report as retryable.
         */
        private val RETRYABLE_CODES = setOf(
            PtpConstants.RC_DEVICE_BUSY,
            PtpConstants.RC_ACCESS_DENIED,
            PtpConstants.RC_INVALID_OBJECT_HANDLE,
            PtpConstants.RC_GENERAL_ERROR,
            RC_SONY_NOT_READY,
        )
    }
}


/**
 * Parses a Sony device property list into property code -> current value.
 * Parsing stops quietly at the first malformed entry, keeping what was read.
 */
internal fun parseProperties(data: ByteArray): Map<Int, Long> {
    val out = mutableMapOf<Int, Long>()
    // The advertised count is capped at 4,096 so a misread header cannot
    // make the loop run away.
    try {
        val reader = PtpDataReader(data)
        val count = reader.u64()
        // A count outside 0..4096, including one read as negative, becomes 4096, and the
        // remaining-bytes check then ends the loop at the true end of the data.
        val limit = if (count in 0..4096) count.toInt() else 4096
        for (i in 0 until limit) {
            if (reader.remaining() < 6) break // truncated tail, not an error
            val code = reader.u16()
            // Each entry holds the code, data type, two flag bytes, the factory default and the
            // current value, then a form flag; the current value is stored only when reader.value
            // returns non-null.
            val type = reader.u16()
            reader.u8() // get/set flags
            reader.u8() // get/set flags
            reader.value(type)
            val current = reader.value(type)
            if (current != null) out[code] = current
            // Form flag 1 skips three values, as in a PTP range form; flag 2 skips a counted list,
            // as in an enumeration form; any other value skips nothing.
            when (reader.u8()) {
                0 -> { /* none */ }
                1 -> { reader.value(type); reader.value(type); reader.value(type) }
                2 -> {
                    val n = reader.u16()
                    for (j in 0 until n) reader.value(type)
                    if (reader.remaining() >= 2) {
                        val start = reader.position()
                        val trailingCount = reader.u16()
                        // Only fixed-width types qualify. The header counts as plausible when the
                        // count is at most 1024 and the array leaves six spare bytes, the same
                        // minimum the loop needs to start another entry; for a 16-bit type with 3
                        // entries, 12 bytes must remain.
                        val width = fixedValueSize(type)
                        // The trailing array is optional: read it only when
                        // its header looks plausible, otherwise rewind.
                        val ok = width > 0 && trailingCount in 0..1024 &&
                            reader.remaining() >= trailingCount * width + 6
                        if (ok) {
                            for (j in 0 until trailingCount) reader.value(type)
                        } else {
                            reader.seek(start)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.d("SonyPtp2Session", "parse properties stopped: ${e.message}")
    }
    return out
}

/**
 * Locates the embedded JPEG (SOI up to the last EOI) in a payload, preferring
 * the offset given by its first four bytes.
 */
internal fun extractJpeg(data: ByteArray): ByteArray? {
    // With fewer than four bytes there is no offset header to read, so nothing is returned.
    if (data.size < 4) return null
    val advertised = u32(data, 0).toInt()
    // The hint is used only when it points at least two bytes before the end; otherwise, or when
    // no SOI follows it, the search starts at byte 0. For 100 bytes with 16 in the header and FF
    // D8 at offset 16, the JPEG starts at 16.
    val preferred = if (advertised in 0 until data.size - 1) advertised else 0
    val start = findJpegStart(data, preferred) ?: findJpegStart(data, 0) ?: return null
    // Scans backwards so the last FF D9 after the start ends the image, and an earlier FF D9 does
    // not cut it short; with no EOI, the rest of the data is kept.
    for (i in data.lastIndex downTo start + 1) {
        if (data[i - 1] == 0xFF.toByte() && data[i] == 0xD9.toByte()) {
            return data.copyOfRange(start, i + 1)
        }
    }
    return data.copyOfRange(start, data.size)
}

/**
 * Returns the first FF D8 pair at or after from, or null.
 */
private fun findJpegStart(data: ByteArray, from: Int): Int? {
    for (i in from.coerceAtLeast(0) until data.size - 1) {
        if (data[i] == 0xFF.toByte() && data[i + 1] == 0xD8.toByte()) return i
    }
    return null
}

/** Byte width of a fixed-size PTP data type, or 0 for variable-size types. */
private fun fixedValueSize(dataType: Int): Int = when (dataType) {
    // PTP numbers signed and unsigned integer types in pairs of 8, 16, 32, 64 and 128 bits.
    0x0001, 0x0002 -> 1
    0x0003, 0x0004 -> 2
    0x0005, 0x0006 -> 4
    0x0007, 0x0008 -> 8
    0x0009, 0x000A -> 16
    else -> 0
}

/**
 * Searches the raw property list byte by byte for [propCode] and returns its
 * current value, accepting only a match whose header looks plausible.
 */
internal fun scanNumericPropertyRaw(data: ByteArray, propCode: Int): Long? {
    // The code is matched as its little-endian byte pair, so 0xD215 is searched for as 15 D2.
    val low = (propCode and 0xFF).toByte()
    val high = ((propCode shr 8) and 0xFF).toByte()
    // Starts after the 8-byte entry count that parseProperties reads.
    var pos = 8
    while (pos + 6 <= data.size) {
        if (data[pos] == low && data[pos + 1] == high) {
            val getSet = data[pos + 4].toInt() and 0xFF
            val formFlag = data[pos + 5].toInt() and 0xFF
            val dataType = u16(data, pos + 2)
            val width = fixedValueSize(dataType)
            val plausible = (getSet <= 4 || getSet in 0x80..0x84) && formFlag <= 2 && width > 0
            // Both the default and current values must fit after the 6 header bytes, so a 32-bit
            // type needs 14 bytes from the match.
            if (plausible && pos + 6 + width * 2 <= data.size) {
                // The current value follows the factory default value.
                val value = readNumeric(data, pos + 6 + width, dataType)
                // A match whose value falls outside 0..0x80FF, or whose type readNumeric cannot
                // decode, is skipped, and the scan continues one byte later.
                if (value != null && value in 0..0x80FF) return value
            }
        }
        pos++
    }
    return null
}

/**
 * 128-bit types return null, so the raw scan never accepts them. 64-bit values are read signed,
 * and negative ones fail the caller's range check.
 */
private fun readNumeric(data: ByteArray, offset: Int, dataType: Int): Long? = when (dataType) {
    0x0001, 0x0002 -> (data[offset].toInt() and 0xFF).toLong()
    0x0003, 0x0004 -> u16(data, offset).toLong()
    0x0005, 0x0006 -> u32(data, offset)
    0x0007, 0x0008 -> u64(data, offset)
    else -> null
}

/** Reads the filename from an ObjectInfo block: a length byte at offset 52, then UTF-16LE characters. */
internal fun parseObjectInfoFilename(data: ByteArray): String {
    // Offset 52 comes right after the fixed-size ObjectInfo fields, and the count byte is in
    // characters, so 9 characters read 18 bytes starting at offset 53. Trailing NULs and
    // whitespace are trimmed, and an out-of-range count or a decode error gives an empty string.
    val countOffset = 52
    if (data.size <= countOffset) return ""
    val chars = data[countOffset].toInt() and 0xFF
    if (chars <= 0) return ""
    val start = countOffset + 1
    val byteCount = chars * 2
    if (start + byteCount > data.size) return ""
    return try {
        String(data, start, byteCount, Charsets.UTF_16LE).trimEnd('\u0000').trim()
    } catch (e: Exception) {
        ""
    }
}

/**
 * An offset too close to the end of the array makes ByteBuffer.wrap throw
 * IndexOutOfBoundsException, so callers either check sizes first or catch the exception.
 */
internal fun u16(data: ByteArray, offset: Int): Int =
    ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

/**
 * Masked to an unsigned value in a Long, from 0 to 4294967295.
 */
internal fun u32(data: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL

/**
 * Not masked, so values above Long.MAX_VALUE come back negative.
 */
private fun u64(data: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long

/**
 * Little-endian encoders for command payloads; le16 keeps only the low 16 bits.
 */
internal fun le16(value: Int): ByteArray =
    ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array()

internal fun le32(value: Int): ByteArray =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
