/*
 * Owns the app's single PTP camera connection. It finds a camera by USB interface class, asks for
 * permission and opens the device, then hands it to a brand adapter chosen by vendor id. Capture,
 * manual fetch, auto-fetch polling and fallback import all go through that adapter. Adapter
 * commands run under ioLock, and broadcast work and polling run on the single ptp-io thread, so
 * USB transactions do not overlap. Connection state lives in volatile fields that state reads
 * without the lock, and dropSession clears them together. When a session dies while keepConnected
 * is set, autoRecover asks the host through onAutoRecover to reconnect.
 */
package com.melsadex.ftp.wired.ptp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.melsadex.ftp.web.PhotoThumbHelper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * PTP 联机拍摄管理器：USB 权限与拔出、会话建立与释放、拍摄、自动取图。
 *
 * 协议细节由按 vendorId 选出的 [PtpBrandAdapter] 处理（见 [createAdapter]），
 * 取回的照片经 [savePhoto] 写入目标目录并生成缩略图。
 *
 * 所有 USB 读写在 [ioLock] 下串行执行；广播触发的工作与自动取图轮询在单线程 ptp-io 上运行。
 */
class PtpCameraManager(
    private val context: Context,
    private val getTargetDir: () -> File
) {
    private val TAG = "PtpCameraManager"
    /**
     * Private action for the permission reply. The PendingIntent is pinned to this package, and
     * the receiver is registered as not exported on Android 13 and later.
     */
    private val ACTION_PTP_PERMISSION = "com.melsadex.ftp.action.PTP_USB_PERMISSION"

    /** 状态变更（连接、计数、错误、传输中等）回调 */
    var onStateChanged: (() -> Unit)? = null
    /** 照片取回并落盘后回调文件绝对路径 */
    var onPhotoCaptured: ((String) -> Unit)? = null
    /** 拍摄阶段："start" / "done" / "failed" */
    var onCapturePhase: ((String) -> Unit)? = null
    /** 用户授予 USB 权限后回调（在 ptp-io 上，由服务接着 connect） */
    var onPermissionGranted: ((UsbDevice) -> Unit)? = null
    /** 会话意外丢失、相机仍在时回调，由服务重新接管相机 */
    var onAutoRecover: (() -> Unit)? = null

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val registered = AtomicBoolean(false)
    private val ioLock = ReentrantLock()
    /**
     * A single daemon thread: permission handling, detach cleanup, polling and the final session
     * close queue up here in order, and the thread does not keep the process alive.
     */
    private val io = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ptp-io").apply { isDaemon = true }
    }
    /**
     * Guarded by the synchronized startPolling and stopPolling; null means no poll is scheduled.
     */
    private var pollFuture: ScheduledFuture<*>? = null

    /**
     * Set last in connectLocked and cleared first in dropSession, so a non-null adapter is what
     * counts as connected for readers outside the lock.
     */
    @Volatile private var adapter: PtpBrandAdapter? = null
    @Volatile private var transport: PtpUsbTransport? = null
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var heldDevice: UsbDevice? = null
    @Volatile private var autoFetch = false
    @Volatile private var capturing = false
    @Volatile private var capturedCount = 0
    @Volatile private var lastError = ""
    /** 连接成功后为 true，用户主动断开后为 false；为 true 时会话丢失会自动恢复。 */
    @Volatile private var keepConnected = false
    /** 当前拍摄方式，适配器的 capture 按它发操作码。 */
    @Volatile internal var profile = PtpConstants.DEFAULT_CAPTURE_PROFILE
        private set

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            @Suppress("DEPRECATION")
            val dev = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                ACTION_PTP_PERMISSION -> {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PtpLog.i(TAG, "USB permission granted: ${dev.deviceName}")
                        // The connect is handed to the host on ptp-io rather than done on the main
                        // thread that delivers registered broadcasts.
                        io.execute { onPermissionGranted?.invoke(dev) }
                    } else {
                        lastError = "用户拒绝了相机(${dev.deviceName})的 USB 访问权限"
                        PtpLog.w(TAG, lastError)
                        onStateChanged?.invoke()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Detaches of other USB devices are ignored. The check is repeated under the
                    // lock because the session may have been dropped or moved to another device in
                    // the meantime.
                    if (!isHoldingDevice(dev)) return
                    io.execute {
                        ioLock.withLock { if (isHoldingDevice(dev)) dropSession() }
                        // The error and notification are still issued even if the session was
                        // already gone by then.
                        lastError = "相机 USB 已断开"
                        PtpLog.w(TAG, "$lastError: ${dev.deviceName}")
                        onStateChanged?.invoke()
                    }
                }
            }
        }
    }

    /**
     * A snapshot for the UI, built from volatile fields without taking ioLock, so its values can
     * come from slightly different moments. adapter is read once so that connected and captureMode
     * agree.
     */
    val state: PtpState
        get() {
            val a = adapter
            val dev = heldDevice
            return PtpState(
                connected = a != null,
                capturing = capturing,
                cameraName = dev?.let { it.productName ?: it.deviceName } ?: "",
                vendorId = dev?.vendorId ?: 0,
                productId = dev?.productId ?: 0,
                autoFetch = autoFetch,
                capturedCount = capturedCount,
                hasEventChannel = transport?.hasInterruptEndpoint == true,
                captureMode = a?.getCaptureMode() ?: "",
                lastError = lastError,
                targetDir = getTargetDir().absolutePath,
                transferring = a?.isTransferring == true,
                downloading = a?.downloading == true,
                transferBytes = a?.transferBytes ?: 0,
            )
        }

    val isConnected: Boolean get() = adapter != null

    fun register() {
        // compareAndSet ensures that repeated register calls register the receiver only once;
        // release flips the flag back.
        if (registered.compareAndSet(false, true)) {
            val filter = IntentFilter().apply {
                addAction(ACTION_PTP_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(usbReceiver, filter)
            }
            Log.i(TAG, "PTP USB receiver registered")
        }
    }

    /**
     * Order matters: polling stops, the receiver is unregistered, and the session close is queued
     * before shutdown so it still runs. Tasks submitted to io after this are rejected.
     */
    fun release() {
        stopPolling()
        if (registered.compareAndSet(true, false)) {
            try { context.unregisterReceiver(usbReceiver) } catch (e: Exception) { Log.w(TAG, "unregisterReceiver: ${e.message}") }
        }
        // 关闭会话可能要等相机应答，放到 ptp-io 上做完再让线程结束。
        io.execute { ioLock.withLock { dropSession() } }
        io.shutdown()
        Log.i(TAG, "PtpCameraManager released")
    }

    /** 第一台带 PTP 接口（Still Image 类，或厂商/按接口类下 subclass 1、protocol 1）的 USB 设备。 */
    fun findFirstPtpCamera(): UsbDevice? = usbManager.deviceList.values.firstOrNull { dev ->
        (0 until dev.interfaceCount).map { dev.getInterface(it) }.any {
            // One matching interface is enough. Devices are checked in the device map's iteration
            // order, so which of several cameras is picked is not fixed here.
            it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
                ((it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC || it.interfaceClass == UsbConstants.USB_CLASS_PER_INTERFACE) &&
                    it.interfaceSubclass == 1 && it.interfaceProtocol == 1)
        }
    }

    /**
     * 找到相机并连接；没有 USB 权限时先申请，授权结果经 [onPermissionGranted] 再连接，此次返回 false。
     */
    fun findAndConnect(): Boolean {
        val device = findFirstPtpCamera() ?: return fail("未找到 PTP 相机")
        if (!usbManager.hasPermission(device)) {
            // 系统要往 Intent 里填 EXTRA_DEVICE / EXTRA_PERMISSION_GRANTED，所以用 MUTABLE，并指定本包。
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // With a fixed request code and FLAG_UPDATE_CURRENT, repeated permission requests
            // reuse one PendingIntent instead of creating new ones.
            val pi = PendingIntent.getBroadcast(
                context, 2, Intent(ACTION_PTP_PERMISSION).setPackage(context.packageName), flags
            )
            usbManager.requestPermission(device, pi)
            return fail("已请求相机 USB 权限，请在弹窗中允许")
        }
        return connect(device)
    }

    fun connect(device: UsbDevice): Boolean {
        // The whole open-and-handshake runs under ioLock, so it cannot interleave with polling or
        // capture; listeners are notified on success and failure alike.
        val ok = ioLock.withLock { connectLocked(device) }
        if (!ok) PtpLog.w(TAG, "connect failed: $lastError")
        onStateChanged?.invoke()
        return ok
    }

    private fun connectLocked(device: UsbDevice): Boolean {
        // If resume throws, it counts as false, and the code falls through to a full reconnect.
        adapter?.let {
            // 同一台相机且会话仍可用时直接沿用，不重新握手。
            if (it.supportsSoftReuse && it.canReuse(device) && runCatching { it.resume() }.getOrDefault(false)) {
                PtpLog.i(TAG, "reuse ${it.brand} session on ${device.deviceName}")
                return true
            }
        }
        // Any old session is closed before opening a new one, so a failed reuse check also tears
        // down the previous adapter.
        dropSession()
        lastError = ""
        val conn = try { usbManager.openDevice(device) } catch (e: Exception) { null }
        if (conn == null) {
            lastError = "无法打开相机 USB 连接（${device.deviceName}）"
            return false
        }
        val t = PtpUsbTransport()
        if (!t.open(device, conn)) {
            // Each failure path closes what was opened so far and leaves the fields null, so a
            // failed connect leaves the manager disconnected.
            conn.close()
            lastError = t.lastOpenError
            return false
        }
        val a = createAdapter(device, t)
        // Adapter handshakes throw on protocol errors. The exception message becomes lastError,
        // and a blank message is replaced below by a generic text.
        val ok = try { a.connect(device) } catch (e: Exception) {
            PtpLog.e(TAG, "${a.brand} connect failed", e)
            lastError = e.message ?: ""
            false
        }
        if (!ok) {
            t.close()
            conn.close()
            lastError = lastError.ifBlank { "PTP 会话建立失败" }
            return false
        }
        // Fields are published only after the handshake succeeds, with adapter last, because
        // isConnected and state treat a non-null adapter as connected.
        connection = conn
        transport = t
        heldDevice = device
        adapter = a
        keepConnected = true
        PtpLog.i(TAG, "connected ${a.brand} ${device.deviceName} vid=0x${Integer.toHexString(device.vendorId)} events=${t.hasInterruptEndpoint}")
        // Auto fetch that was turned on while disconnected starts here, because startPolling needs
        // an adapter for its interval.
        if (autoFetch) startPolling()
        return true
    }

    /**
     * 按 vendorId 选品牌适配器。Sony、Canon EOS 走厂商适配器，其余走标准 PTP。
     */
    private fun createAdapter(device: UsbDevice, transport: PtpUsbTransport): PtpBrandAdapter =
        when (device.vendorId) {
            PtpConstants.SONY_VENDOR_ID -> SonyPtpAdapter(this, transport)
            PtpConstants.CANON_VENDOR_ID -> CanonEosPtpAdapter(this, transport)
            else -> StandardPtpAdapter(this, transport)
        }

    /**
     * Devices are matched by deviceName, and only while a session is held.
     */
    fun isHoldingDevice(device: UsbDevice): Boolean =
        adapter != null && heldDevice?.deviceName == device.deviceName

    /** 照片传输中不允许断开。 */
    fun canDisconnect(): Boolean = adapter?.isTransferring != true

    /**
     * Only a user disconnect clears keepConnected; after a disconnect with byUser false, auto
     * recovery can still happen.
     */
    fun disconnect(byUser: Boolean) {
        if (byUser) keepConnected = false
        ioLock.withLock { dropSession() }
        PtpLog.i(TAG, "disconnected (byUser=$byUser)")
        onStateChanged?.invoke()
    }

    /** 检查会话是否还活着；丢失时释放并触发自动恢复。 */
    fun ensureAlive() {
        // With no adapter the result is keepConnected. So a session dropped earlier, for example
        // on detach, still triggers recovery if the user did not disconnect.
        val lost = ioLock.withLock {
            val a = adapter ?: return@withLock keepConnected
            val dev = heldDevice
            // Alive needs a transport that is not broken, the device still listed by UsbManager,
            // and a successful adapter resume; resume runs only if the first two hold.
            val alive = transport?.isBroken == false &&
                dev != null && usbManager.deviceList.containsKey(dev.deviceName) &&
                runCatching { a.resume() }.getOrDefault(false)
            if (!alive) sessionLost()
            !alive
        }
        // autoRecover itself checks keepConnected and that a PTP camera is still attached before
        // calling the host.
        if (lost) autoRecover()
    }

    fun capture(): Boolean {
        // capturing is set before taking ioLock, so the UI can show the shot as pending while a
        // poll still holds the lock.
        if (adapter == null) return fail("PTP 相机未连接")
        capturing = true
        onCapturePhase?.invoke("start")
        onStateChanged?.invoke()
        val ok = try {
            // The adapter is read again under the lock; if the session was dropped in the meantime
            // this gives false instead of failing on null.
            ioLock.withLock { adapter?.capture() ?: false }
        } catch (e: Exception) {
            PtpLog.e(TAG, "capture failed", e)
            false
        }
        capturing = false
        lastError = if (ok) "" else "拍摄失败"
        // Success sends no "done" here. savePhoto sends it when a picture is stored, which for
        // adapters that only trigger the shutter happens on a later fetch.
        if (!ok) onCapturePhase?.invoke("failed")
        onStateChanged?.invoke()
        return ok
    }

    fun setAutoFetch(enabled: Boolean) {
        autoFetch = enabled
        // Enabling while disconnected only records the flag; connectLocked starts polling once a
        // session exists.
        if (enabled) startPolling() else stopPolling()
        PtpLog.i(TAG, "auto fetch=$enabled")
        onStateChanged?.invoke()
    }

    fun setCaptureProfile(profile: PtpConstants.CaptureProfile) {
        // The profile is only stored here; adapters read it at their next capture.
        this.profile = profile
        PtpLog.i(TAG, "capture profile=$profile")
        onStateChanged?.invoke()
    }

    /** 手动取回相机上的新照片，返回张数。 */
    fun fetchNewObjects(): Int = ioLock.withLock {
        val a = adapter ?: throw IllegalStateException("PTP 相机未连接")
        var count = 0
        // Fetches until the adapter reports nothing new. An exception ends the loop and reaches
        // the caller, and the count so far is lost.
        while (a.fetchNewPhoto(true)) count++
        PtpLog.i(TAG, "fetchNewObjects: $count")
        count
    }

    /** MTP 打不开时的兜底：以 PTP 连上相机，导入目标目录里还没有的照片，返回张数。 */
    fun importExistingPhotos(device: UsbDevice): Int {
        // Connects only if this device is not already held. The import runs only when the chosen
        // adapter is a StandardPtpAdapter; any other brand gives 0.
        if (!isHoldingDevice(device) && !connect(device)) return 0
        val count = ioLock.withLock { (adapter as? StandardPtpAdapter)?.importMissing() ?: 0 }
        PtpLog.i(TAG, "PTP fallback imported $count photos from ${device.deviceName}")
        return count
    }

    /** 目标目录里与相机文件名对应的文件。 */
    internal fun targetFile(name: String): File =
        File(getTargetDir(), name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(200).ifBlank { "photo.jpg" })

    /** 照片落盘 + 缩略图 + 计数 + 回调；适配器取回照片后调用。 */
    internal fun savePhoto(name: String, data: ByteArray): File {
        getTargetDir().mkdirs()
        var out = targetFile(name)
        // A name that is already taken gets a millisecond-timestamp prefix, such as
        // "<millis>_IMG_01.JPG", instead of being overwritten.
        if (out.exists()) out = File(out.parentFile, "${System.currentTimeMillis()}_${out.name}")
        out.writeBytes(data)
        val token = PhotoThumbHelper.beginThumb(out)
        // endThumb runs in finally, so the thumbnail token is released even if thumbnail creation
        // throws; the exception still propagates.
        try {
            PhotoThumbHelper.ensureThumbFileFromJpeg(out, data, PhotoThumbHelper.getThumbCacheDir(context.cacheDir))
        } finally {
            PhotoThumbHelper.endThumb(token)
        }
        // Incremented from adapter calls, which the manager makes under ioLock.
        capturedCount++
        PtpLog.i(TAG, "photo saved ${out.name} (${data.size} bytes)")
        // Listeners are called in this order: capture phase, then file path, then a general state
        // refresh.
        onCapturePhase?.invoke("done")
        onPhotoCaptured?.invoke(out.absolutePath)
        onStateChanged?.invoke()
        return out
    }

    @Synchronized
    private fun startPolling() {
        // No adapter means no interval, so polling cannot start before a connection; a second call
        // while a poll is scheduled does nothing.
        val interval = adapter?.pollIntervalMs ?: return
        if (pollFuture != null) return
        // A fixed delay counts from the end of each poll, so a long download postpones the next
        // poll instead of stacking runs.
        pollFuture = io.scheduleWithFixedDelay({ pollOnce() }, interval, interval, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopPolling() {
        // cancel(false) does not interrupt a poll that is running. This matters because
        // dropSession can call this from inside pollOnce on ptp-io.
        pollFuture?.cancel(false)
        pollFuture = null
    }

    /** 自动取图：读中断端点上的事件交给适配器，再取回新照片。 */
    private fun pollOnce() {
        val lost = ioLock.withLock {
            // These returns leave pollOnce entirely when disconnected, skipping the recovery
            // check.
            val a = adapter ?: return
            val t = transport ?: return
            try {
                // Events are read until readEvent returns null after waiting up to EVENT_WAIT_MS;
                // then photos are fetched until none is left.
                while (true) a.handleEvent(t.readEvent(EVENT_WAIT_MS) ?: break)
                while (a.fetchNewPhoto(false)) Unit
                false
            } catch (e: Exception) {
                PtpLog.e(TAG, "auto fetch failed", e)
                // Only a broken transport counts as a lost session; other errors are logged, and
                // the next poll tries again.
                if (t.isBroken) sessionLost()
                t.isBroken
            }
        }
        if (lost) autoRecover()
    }

    private fun sessionLost() {
        // Both callers hold ioLock. This clears the session and reports the loss to listeners.
        dropSession()
        lastError = "相机会话已断开"
        PtpLog.w(TAG, lastError)
        onStateChanged?.invoke()
    }

    private fun autoRecover() {
        // Recovery needs a session the user did not disconnect and a PTP camera that is still
        // attached.
        if (!keepConnected || findFirstPtpCamera() == null) return
        PtpLog.i(TAG, "auto recover")
        onAutoRecover?.invoke()
    }

    private fun dropSession() {
        // Repeated calls are harmless: polling stops, and with adapter already null the method
        // returns at once.
        stopPolling()
        val a = adapter ?: return
        adapter = null
        // The adapter field is cleared before the adapter is released, so state reads see the
        // session as gone while the close runs.
        ReleaseCurrentAdapter(a)()
        transport?.close()
        connection?.close()
        transport = null
        connection = null
        heldDevice = null
        capturing = false
    }

    /**
     * Always returns false, so callers can end with return fail(message).
     */
    private fun fail(message: String): Boolean {
        lastError = message
        PtpLog.w(TAG, message)
        onStateChanged?.invoke()
        return false
    }

    private companion object {
        /** 每次轮询等待中断端点事件的时长 */
        const val EVENT_WAIT_MS = 200
    }
}
