/*
 * Pulls photos from USB cameras over MTP into the directory returned by getTargetDir, and hands a
 * camera to an injected PTP manager when the MTP open fails. Devices come in through
 * onDeviceAttached: they are opened at once, or after a permission broadcast that usbReceiver
 * passes to the single mtp-io thread, and detach broadcasts close them on that same thread. Each
 * open device stays in openDevices, and an import pass walks every storage's DCIM tree, or its
 * root when no DCIM folder exists. The pass skips objects already recorded by fingerprint, or by
 * name and size in the target directory. Opening, importing and closing all hold
 * deviceOperationLock, while openDevices also has its own monitor so the state snapshot can read
 * it without waiting for an import.
 */
package com.melsadex.ftp.wired

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import android.os.Build
import android.util.Log
import com.melsadex.ftp.wired.ptp.PtpCameraManager
import com.melsadex.ftp.wired.ptp.PtpConstants
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 相机 MTP（Media Transfer Protocol）传图引擎 —— 接收端（手机）枚举目标相机，
 * 通过 Android 的 android.mtp.MtpDevice 拉取照片写入直连目标目录。
 *
 * 与 [WiredTransferManager] 互补：U 盘等 USB Mass Storage 设备由其处理，相机走 MTP。
 *
 * 工作原理：
 *   1. 相机插入 → 本管理器通过 USB 权限流程拿到授权
 *   2. 用 UsbDeviceConnection/MtpDevice 打开设备，遍历每个 storage
 *   3. 遍历 storage 里的 DCIM 目录树，找到图片对象句柄
 *   4. 用 MtpDevice.importFile(handle, destPath) 把文件直接拉到直连目标目录
 *   5. 断开时自动清理
 *
 * 设备打开、导入与释放都在 deviceOperationLock 下串行执行。
 */
class MtpTransferManager(
    private val context: Context,
    private val getTargetDir: () -> File
) {
    /**
     * 注入的 PTP 兜底管理器。
     * MtpDevice.open() 失败时，调用其 importExistingPhotos 接管导入。
     */
    private var ptpFallback: PtpCameraManager? = null

    /**
     * PTP 兜底管理器导入照片后回调此方法递增计数（保持 MTP 统一状态）。
     */
    fun onPtpPhotoImported(path: String) {
        // The path is only logged; it is not added to importedFingerprints or to a pass's
        // existingFiles, so the MTP walk knows nothing about it.
        importedCount++
        Log.i(TAG, "MTP state: PTP fallback photo recorded: $path (importedCount=$importedCount)")
        onStateChanged?.invoke()
    }

    /**
     * With null, a failed MTP open ends as an error instead of a PTP import.
     */
    fun setPtpFallback(manager: PtpCameraManager?) {
        ptpFallback = manager
    }

    /**
     * Returns true only when the PTP manager reports more than zero photos; zero and an exception
     * both count as failure, so a camera with nothing new still ends with the MTP-open error.
     */
    private fun tryPtpFallback(device: UsbDevice): Boolean {
        val fb = ptpFallback ?: return false
        return try {
            Log.i(TAG, "MTP open failed, falling back to raw PTP for ${device.deviceName}")
            fb.importExistingPhotos(device) > 0
        } catch (e: Exception) {
            Log.e(TAG, "PTP fallback failed: ${e.message}")
            false
        }
    }

    /** 导入开始 / 结束回调。 */
    var onImportPhase: ((String) -> Unit)? = null   // "start" / "done"
    /**
     * Runs on the importing thread once per copied file, after the file is counted and listed for
     * the pass.
     */
    var onPhotoImported: ((String) -> Unit)? = null    // 导入完成后回调文件绝对路径

    /**
     * KNOWN_CAMERA_VIDS is read only by isMtpCamera. MAX_DEPTH bounds walkHandles, where depth 0
     * is the first level under DCIM or the storage root, so at most seven folder levels are read.
     * isImage accepts an object by extension or by format code.
     */
    companion object {
        /**
         * 常见相机 VID。
         * 用作快速判断依据，避免无差别枚举。
         */
        private val KNOWN_CAMERA_VIDS = setOf(
            PtpConstants.SONY_VENDOR_ID,
            PtpConstants.CANON_VENDOR_ID,
            0x04B0,
            0x04CB,
            0x04DA,
            0x07B4,
            0x05CA,
            0x06E1,
            0x0A17,
            0x2672,
            0x2CA3
        )

        /** 递归枚举深度上限。 */
        private const val MAX_DEPTH = 6
        /** 支持的图像扩展名。 */
        private val IMAGE_EXT = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "tif", "tiff",
            "arw", "cr2", "cr3", "nef", "nrw", "dng", "raw", "rw2", "orf", "sr2", "pef", "raf"
        )
        /** 视为图片的 MTP 对象格式码。 */
        private val IMAGE_FORMATS = setOf(
            0x3800, 0x3801, 0x3802,
            0x3803, 0x3804, 0x3805,
            0x3806, 0x3807, 0xB101
        )
    }

    private val TAG = "MtpTransferManager"
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Makes register and release pair up: the receiver is registered at most once and unregistered
     * only if it was registered.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Written by setAutoImport and read on every poll.
     */
    @Volatile private var autoImport = false
    /**
     * Running total of files copied since construction; release does not reset it.
     */
    @Volatile private var importedCount = 0
    @Volatile private var importing = false
    /**
     * Empty means no error. Each failure stores a newly built string, which importFromOpenLocked
     * relies on to detect a new error by identity.
     */
    @Volatile private var lastError = ""
    /**
     * Non-null exactly while polling is on.
     */
    private var scheduler: ScheduledExecutorService? = null

    /** 当前打开的 MTP 设备：UsbDevice -> UsbDeviceConnection + MtpDevice */
    private val openDevices = mutableMapOf<UsbDevice, OpenMtp>()
    /**
     * Must be reentrant: openAndImportLocked calls importFromOpen while already holding it, and a
     * non-reentrant lock would deadlock there.
     */
    private val deviceOperationLock = ReentrantLock()

    /** 已导入文件的内容指纹（storageId:handle:size），保证幂等、不重复拉取。 */
    private val importedFingerprints = mutableSetOf<String>()
    /**
     * A single daemon thread runs permission-granted opens and detach closes in arrival order,
     * which keeps USB I/O off the broadcast thread.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mtp-io").apply { isDaemon = true }
    }
    /**
     * Used both for the permission PendingIntent and the receiver filter, so the two always match.
     */
    private val ACTION_MTP_PERMISSION = "com.melsadex.ftp.action.MTP_USB_PERMISSION"

    /**
     * Fired after nearly every change, from whichever thread made it, including mtp-io and
     * mtp-poll.
     */
    var onStateChanged: (() -> Unit)? = null

    /**
     * Only queues work; the open or close then runs on ioExecutor under deviceOperationLock.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_MTP_PERMISSION -> {
                    val dev = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // A missing grant extra counts as a refusal.
                    val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
                    if (dev != null) {
                        if (granted) {
                            Log.i(TAG, "MTP USB permission granted: ${dev.deviceName}")
                            ioExecutor.execute { openAndImport(dev) }
                        } else {
                            lastError = "用户拒绝了相机(${dev.deviceName})的 USB 访问权限"
                            Log.w(TAG, lastError)
                            onStateChanged?.invoke()
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val dev = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (dev != null) {
                        Log.i(TAG, "USB device detached: ${dev.deviceName}")
                        // closeDevice needs deviceOperationLock, so a detach that arrives during
                        // an import waits for that pass to end.
                        ioExecutor.execute { closeDevice(dev) }
                    }
                }
            }
        }
    }

    /**
     * Queries the package manager on every read rather than caching.
     */
    val usbHostSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    fun register() {
        // Repeated calls do nothing until release sets the flag back to false.
        if (registered.compareAndSet(false, true)) {
            val filter = IntentFilter().apply {
                addAction(ACTION_MTP_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED
            // still receives system broadcasts such as the detach action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(usbReceiver, filter)
            }
            Log.i(TAG, "MTP USB receiver registered (usbHostSupported=$usbHostSupported)")
        }
    }

    /**
     * Polling stops first so no new pass starts. Then the I/O thread is interrupted, the receiver
     * is removed, and every open device is closed under both locks. Clearing the fingerprints
     * means a later pass relies only on the name-and-size check against the target directory.
     */
    fun release() {
        stopAutoImport()
        ioExecutor.shutdownNow()
        if (registered.compareAndSet(true, false)) {
            try { context.unregisterReceiver(usbReceiver) } catch (e: Exception) { Log.w(TAG, "unregisterReceiver: ${e.message}") }
        }
        deviceOperationLock.withLock {
            synchronized(openDevices) { openDevices.values.forEach { safeClose(it) }; openDevices.clear() }
        }
        importedFingerprints.clear()
        Log.i(TAG, "MtpTransferManager released")
    }

    /** 检测到新 USB 设备时调用。 */
    fun onDeviceAttached(device: UsbDevice) {
        if (!usbHostSupported) {
            lastError = "当前设备不支持 USB host，无法使用相机 MTP 传图"
            onStateChanged?.invoke()
            return
        }

        // 跳过 MSC 设备（由 WiredTransferManager 处理）
        if (isMassStorage(device)) {
            Log.d(TAG, "MSC device, skip (handled by WiredTransferManager): ${device.deviceName}")
            return
        }

        // With permission already held, the device is opened on the caller's thread, so this call
        // can block for a whole import pass.
        if (usbManager.hasPermission(device)) {
            Log.i(TAG, "Already has permission, open MTP: ${device.deviceName}")
            openAndImport(device)
        } else {
            Log.i(TAG, "Requesting MTP USB permission: ${device.deviceName}")
            // FLAG_UPDATE_CURRENT means a new request reuses the same PendingIntent for request
            // code 1. The system fills in the device and the grant flag, so the intent is mutable
            // and names this package.
            val pi = PendingIntent.getBroadcast(context, 1,
                Intent(ACTION_MTP_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            // The result comes back as ACTION_MTP_PERMISSION, and usbReceiver only gets it after
            // register has been called.
            usbManager.requestPermission(device, pi)
        }
    }

    /** 判断是否是支持 MTP 的相机。 */
    fun isMtpCamera(device: UsbDevice): Boolean {
        // A listed vendor ID is enough on its own, whatever the interfaces are.
        if (device.vendorId in KNOWN_CAMERA_VIDS) return true
        // 自描述：接口类为 Still Image (0x06) 或接口协议 MTP
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) return true
            // A vendor-specific or unspecified class with subclass 1 and protocol 1 also counts.
            if ((iface.interfaceClass == 0xFF || iface.interfaceClass == 0x00) &&
                iface.interfaceSubclass == 0x01 && iface.interfaceProtocol == 0x01) return true
        }
        return false
    }

    /**
     * True if any interface is mass storage, even on a composite device that also has an image
     * interface; onDeviceAttached then skips the device entirely.
     */
    fun isMassStorage(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        }
        return false
    }

    private fun openAndImport(device: UsbDevice) {
        deviceOperationLock.withLock { openAndImportLocked(device) }
    }

    /**
     * Either reruns an import for a device that is already open, or opens a connection and an
     * MtpDevice, falls back to PTP on failure, and on success records the pair before the first
     * import.
     */
    private fun openAndImportLocked(device: UsbDevice) {
        // 已经打开过，直接重新导入
        if (synchronized(openDevices) { device in openDevices }) {
            // An already open device is not reopened. Only a new import pass is run, outside the
            // openDevices monitor so that getState does not wait for it.
            importFromOpen()
            return
        }
        // An exception and a null return are handled the same way: an error is set and nothing is
        // stored.
        val connection = try { usbManager.openDevice(device) } catch (e: Exception) {
            Log.e(TAG, "openDevice failed: ${e.message}"); null
        }
        if (connection == null) {
            lastError = "无法打开相机 USB 连接（${device.deviceName}）"
            onStateChanged?.invoke(); return
        }
        val mtp = MtpDevice(device)
        val ok = try { mtp.open(connection) } catch (e: Exception) {
            Log.e(TAG, "mtp.open failed: ${e.message}"); false
        }
        if (!ok) {
            // Both handles are closed first, so this manager no longer holds the USB connection
            // while the fallback uses the device.
            runCatching { mtp.close() }; runCatching { connection.close() }
            // MTP 打开失败时尝试 PTP 兜底，能用则直接导入。
            if (tryPtpFallback(device)) {
                // A successful fallback clears the error, but the device is never put in
                // openDevices, so later passes and polls do not touch it.
                lastError = ""
                onStateChanged?.invoke()
                return
            }
            lastError = "无法以 MTP 方式打开相机（${device.deviceName}）"
            onStateChanged?.invoke(); return
        }
        // Stored only after open succeeds, so every entry has a working MtpDevice and connection
        // for safeClose to release.
        synchronized(openDevices) { openDevices[device] = OpenMtp(device, connection, mtp) }
        lastError = ""
        Log.i(TAG, "Opened MTP camera: ${device.deviceName}, storages=${mtp.storageIds?.size ?: 0}")
        onStateChanged?.invoke()
        importFromOpen()
    }

    /**
     * If the device was never opened or was already released, only the callback fires.
     */
    private fun closeDevice(device: UsbDevice) {
        deviceOperationLock.withLock {
            synchronized(openDevices) { openDevices.remove(device)?.let { safeClose(it) } }
            onStateChanged?.invoke()
        }
    }

    /**
     * PTP 接管前释放指定设备。
     * @return 是否释放了设备
     */
    fun releaseDevice(device: UsbDevice): Boolean {
        // Returns true only when this call removed an entry, and the callback fires only then.
        val removed = deviceOperationLock.withLock {
            synchronized(openDevices) { openDevices.remove(device)?.let { safeClose(it); true } ?: false }
        }
        if (removed) {
            Log.i(TAG, "Released device for PTP takeover: ${device.deviceName}")
            onStateChanged?.invoke()
        }
        return removed
    }

    /** PTP 接管前释放所有 MTP 设备。 */
    fun releaseAllDevices() {
        // Copies and clears the map under its monitor, then closes outside that monitor but still
        // under deviceOperationLock, so state readers do not wait on the close calls.
        val devices: List<OpenMtp>
        deviceOperationLock.withLock {
            synchronized(openDevices) {
                devices = openDevices.values.toList()
                openDevices.clear()
            }
            devices.forEach { safeClose(it) }
        }
        // When nothing was open, there is no log and no callback.
        if (devices.isEmpty()) return
        Log.i(TAG, "Released all MTP devices for PTP takeover (${devices.size})")
        onStateChanged?.invoke()
    }

    /**
     * Closes the MtpDevice before its connection, each in its own try, so a failure in the first
     * still lets the second close.
     */
    private fun safeClose(open: OpenMtp) {
        try { open.mtp.close() } catch (e: Exception) { Log.w(TAG, "mtp.close: ${e.message}") }
        try { open.connection.close() } catch (e: Exception) { Log.w(TAG, "connection.close: ${e.message}") }
    }

    /**
     * The flag is stored before the scheduler starts, because every poll checks it.
     */
    fun setAutoImport(enabled: Boolean) {
        autoImport = enabled
        if (enabled) startAutoImport() else stopAutoImport()
        onStateChanged?.invoke()
    }
    val isAutoImport get() = autoImport

    private fun startAutoImport() {
        // A second enable keeps the existing scheduler.
        if (scheduler != null) return
        scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "mtp-poll").apply { isDaemon = true }
        }
        // The first poll runs after 2 s, then 3 s after each run ends, so runs never overlap. Each
        // run goes through importFromOpen and so waits for any open, import or close in progress.
        scheduler?.scheduleWithFixedDelay({
            try { if (autoImport && openDevices.isNotEmpty()) importFromOpen() } catch (e: Exception) {
                Log.e(TAG, "auto import poll: ${e.message}")
            }
        }, 2, 3, TimeUnit.SECONDS)
        Log.i(TAG, "Auto-import polling started")
    }

    private fun stopAutoImport() {
        scheduler?.shutdownNow(); scheduler = null
        Log.i(TAG, "Auto-import polling stopped")
    }

    /** 手动：遍历所有在线 MTP 相机，扫描并导入 DCIM 新照片。 */
    fun scanAndImport(): Int {
        // Returns how many files this pass newly copied. An exception that escapes the pass, such
        // as one from getTargetDir, becomes lastError and 0.
        return try { importFromOpen() } catch (e: Exception) {
            lastError = "扫描导入失败：${e.message}"
            Log.e(TAG, lastError, e)
            0
        }
    }

    private fun importFromOpen(): Int {
        // The return inside the inline withLock leaves the method, and withLock's finally releases
        // the lock.
        deviceOperationLock.withLock { return importFromOpenLocked() }
    }

    private fun importFromOpenLocked(): Int {
        // Takes a snapshot. No device can be closed during the pass, because every close path
        // needs the lock held here.
        val targets = synchronized(openDevices) { openDevices.values.toList() }
        // With nothing open, no start or done phase is reported, only a state refresh.
        if (targets.isEmpty()) { onStateChanged?.invoke(); return 0 }
        val destDir = getTargetDir()
        if (!destDir.exists()) destDir.mkdirs()

        val newlyImported = mutableListOf<String>()
        // Name:length signatures of the files already in the target, built once per pass and
        // extended as files are copied. Example: a 2048-byte IMG_0001.JPG gives
        // "IMG_0001.JPG:2048".
        val existingFiles = destDir.listFiles()?.filter { it.isFile }?.map {
            it.name + ":" + it.length()
        }?.toMutableSet() ?: mutableSetOf()

        // Kept so the finally block can tell whether this pass set its own error.
        val errorBefore = lastError
        importing = true
        onImportPhase?.invoke("start")
        onStateChanged?.invoke()

        try {
        for (open in targets) {
            val mtp = open.mtp
            // A device that reports null or no storages is skipped without an error.
            val storageIds = mtp.storageIds ?: continue
            if (storageIds.isEmpty()) continue
            for (sid in storageIds) {
                // 找 DCIM 根
                val roots = queryRootHandles(mtp, sid)
                if (roots.isEmpty()) continue
                // Shared across the walk of one storage, so a handle listed twice, or a folder
                // that reaches itself, is handled once.
                val visited = mutableSetOf<Int>()
                val dcim = findChildDir(mtp, roots, "DCIM")
                if (dcim != null) {
                    visited += dcim
                    // Only the DCIM folder's children are walked, starting at depth 0.
                    val children = mtp.getObjectHandles(sid, 0, dcim)
                    if (children != null && children.isNotEmpty()) {
                        walkHandles(mtp, sid, children, destDir, visited, newlyImported, existingFiles, 0)
                    }
                } else {
                    // 无 DCIM 时退回遍历整个 storage 根
                    walkHandles(mtp, sid, roots, destDir, visited, newlyImported, existingFiles, 0)
                }
            }
        }
        } catch (e: Exception) {
            lastError = "MTP 导入过程异常：${e.message}"
            Log.e(TAG, lastError, e)
        } finally {
            importing = false
            // An earlier error is cleared only when this pass imported something new and recorded
            // no error of its own (each error is a new string).
            if (newlyImported.isNotEmpty() && lastError === errorBefore) lastError = ""
            onImportPhase?.invoke("done")
            onStateChanged?.invoke()
        }

        Log.i(TAG, "MTP import cycle done, newly imported=${newlyImported.size}, total=$importedCount")
        return newlyImported.size
    }

    /**
     * Returns an empty array rather than null when both queries fail, so callers only need the
     * isEmpty check.
     */
    private fun queryRootHandles(mtp: MtpDevice, storageId: Int): IntArray {
        // 先查根级对象（parent = -1）
        val root = mtp.getObjectHandles(storageId, 0, -1)
        if (root != null && root.isNotEmpty()) return root
        // 回退：parent = 0
        val all = mtp.getObjectHandles(storageId, 0, 0)
        return all ?: intArrayOf()
    }

    /**
     * Returns the first folder among the handles whose name matches case-insensitively; objects
     * whose info cannot be read are skipped.
     */
    private fun findChildDir(mtp: MtpDevice, handles: IntArray, dirName: String): Int? {
        for (h in handles) {
            val info = mtp.getObjectInfo(h) ?: continue
            if (isAssociation(info.format) && info.name.equals(dirName, ignoreCase = true)) return h
        }
        return null
    }

    private fun walkHandles(
        mtp: MtpDevice, storageId: Int, handles: IntArray, destDir: File,
        visited: MutableSet<Int>, newlyImported: MutableList<String>,
        existingFiles: MutableSet<String>, depth: Int
    ) {
        // Folders nested deeper than MAX_DEPTH are dropped without reading.
        if (depth > MAX_DEPTH) return
        for (h in handles) {
            // add returns false for a handle already seen, which skips it.
            if (!visited.add(h)) continue
            val info = mtp.getObjectInfo(h) ?: continue
            if (isAssociation(info.format)) {
                val children = mtp.getObjectHandles(storageId, 0, h)
                if (children != null && children.isNotEmpty()) {
                    walkHandles(mtp, storageId, children, destDir, visited, newlyImported, existingFiles, depth + 1)
                }
            } else if (isImage(info.name, info.format)) {
                // Uses the 64-bit size. Example: storage 65537, handle 42 and 3000000 bytes give
                // "65537:42:3000000".
                val fp = "$storageId:$h:${info.compressedSizeLong}"
                if (fp in importedFingerprints) continue
                val fileName = sanitizeName(info.name)
                // This second check compares the sanitised name and size against files already in
                // the target directory, under the plain name or uniqueDest's storage/handle-prefixed
                // one. Photos copied in an earlier run are therefore skipped.
                val signature = fileName + ":" + info.compressedSizeLong
                if (signature in existingFiles || "${storageId}_${h}_$signature" in existingFiles) {
                    importedFingerprints += fp
                    continue
                }
                // A failed copy records nothing, so the object is tried again on the next pass.
                val dest = copyToDest(mtp, h, info, destDir, storageId) ?: continue
                importedFingerprints += fp
                // Uses the name actually written, so a later object in this pass with the same
                // name and size is skipped, in plain or prefixed form.
                existingFiles += dest.name + ":" + dest.length()
                importedCount++
                newlyImported += dest.absolutePath
                onPhotoImported?.invoke(dest.absolutePath)
            }
        }
    }

    private fun isAssociation(format: Int): Boolean =
        format == MtpConstants.FORMAT_ASSOCIATION

    /**
     * The extension is checked first, and the format code only when the name has no listed
     * extension. Example: "A.CR3" gives "cr3" and matches; a name with no dot gives "" and falls
     * to the format check.
     */
    private fun isImage(name: String, format: Int): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in IMAGE_EXT) return true
        return format in IMAGE_FORMATS
    }

    /**
     * Tries importFile straight into dest first. If that fails, reads the whole object into memory
     * and writes it. Returns null on any failure, and dest is deleted once the fallback path has
     * been reached.
     */
    private fun copyToDest(mtp: MtpDevice, handle: Int, info: MtpObjectInfo, destDir: File, storageId: Int): File? {
        val dest = try { uniqueDest(destDir, sanitizeName(info.name), storageId, handle) } catch (e: Exception) {
            lastError = "创建目标文件失败 ${info.name}：${e.message}"
            Log.e(TAG, lastError, e)
            return null
        }
        val ok = try {
            mtp.importFile(handle, dest.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "importFile failed for ${info.name}: ${e.message}")
            false
        }
        if (ok) {
            applyCameraProtection(dest, info)
            Log.i(TAG, "MTP imported -> ${dest.absolutePath}")
            return dest
        }
        val data = readObjectBytes(mtp, handle, info) ?: run {
            // dest 可能被部分写入，清理掉
            dest.delete()
            return null
        }
        return try {
            // use closes the stream even when write throws, before dest is deleted below.
            dest.outputStream().use { it.write(data) }
            applyCameraProtection(dest, info)
            Log.i(TAG, "MTP imported(fallback) -> ${dest.absolutePath}")
            dest
        } catch (e: Exception) {
            dest.delete()
            lastError = "写入失败 ${info.name}：${e.message}"
            Log.e(TAG, lastError, e)
            null
        }
    }

    /**
     * Only the local copy changes; a failure here is logged and the import still counts.
     */
    private fun applyCameraProtection(dest: File, info: MtpObjectInfo) {
        try {
            // MTP 对象保护状态非 0 时，将导入后的本地文件设为只读。
            if (info.protectionStatus != MtpConstants.PROTECTION_STATUS_NONE) {
                dest.setReadOnly()
            }
        } catch (e: Exception) {
            Log.w(TAG, "set protection failed for ${info.name}: ${e.message}")
        }
    }

    /**
     * Reads the object in one call of compressedSize bytes, so memory use equals the file size.
     */
    private fun readObjectBytes(mtp: MtpDevice, handle: Int, info: MtpObjectInfo): ByteArray? {
        // compressedSize is an Int, and a negative value is refused here, with a message that
        // treats it as too large, instead of being passed to getObject.
        if (info.compressedSize < 0) {
            lastError = "照片过大，无法用兜底方式读取：${info.name}"
            Log.w(TAG, lastError)
            return null
        }
        return try {
            // A null result is logged and returned as is, and copyToDest treats it as a failure.
            mtp.getObject(handle, info.compressedSize).also { data ->
                if (data == null) {
                    lastError = "MTP 取对象失败：${info.name}"
                    Log.e(TAG, lastError)
                }
            }
        } catch (e: Exception) {
            lastError = "MTP 读取失败 ${info.name}：${e.message}"
            Log.e(TAG, lastError, e)
            null
        }
    }

    /**
     * Tries the plain name, then the storage/handle-prefixed name, then the base name with _1, _2
     * and so on before the extension. Example: with photo.jpg and 3_7_photo.jpg present, it
     * returns photo_1.jpg. A leading dot is not treated as an extension.
     */
    private fun uniqueDest(destDir: File, baseName: String, storageId: Int, handle: Int): File {
        var out = File(destDir, baseName)
        if (out.exists()) out = File(destDir, "${storageId}_${handle}_$baseName")
        var suffix = 1
        while (out.exists() && suffix < 1000) {
            val dot = baseName.lastIndexOf('.')
            val nameNoExt = if (dot > 0) baseName.substring(0, dot) else baseName
            val ext = if (dot > 0) baseName.substring(dot) else ""
            out = File(destDir, "${nameNoExt}_$suffix$ext"); suffix++
        }
        return out
    }

    /**
     * Every character outside A-Z, a-z, 0-9, dot, underscore and hyphen becomes _, the result is
     * cut to 200 characters, and a blank result becomes photo.jpg. Example: "IMG 01.JPG" gives
     * "IMG_01.JPG".
     */
    private fun sanitizeName(name: String): String {
        return name.map { c ->
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '_' || c == '-') c else '_'
        }.joinToString("").take(200).ifBlank { "photo.jpg" }
    }

    /**
     * Builds a fresh snapshot on each read and makes MTP calls for every open camera while holding
     * the openDevices monitor.
     */
    val state: MtpState get() {
        val mtpDevices = synchronized(openDevices) { openDevices.values.map {
            // A camera without storages is queried with storage id 0, and any failure gives an
            // empty description.
            val sid = it.mtp.storageIds?.firstOrNull() ?: 0
            val storageName = try { it.mtp.getStorageInfo(sid)?.description ?: "" } catch (e: Exception) { "" }
            MtpDeviceInfo(
                (it.device.productName ?: it.device.deviceName ?: "相机"),
                it.device.vendorId,
                it.device.productId,
                storageName,
                true
            )
        } }
        // 把 PTP 兜底设备也并入设备列表
        val ptpState = ptpFallback?.state
        // A connected PTP fallback shows up as one extra entry with zero IDs and the target
        // directory in the storage field.
        val ptpDevices: List<MtpDeviceInfo> = if (ptpState != null && ptpState.connected) {
            listOf(MtpDeviceInfo(
                (ptpState.cameraName.ifBlank { "PTP 相机" }) + " (PTP 兜底)",
                0, 0,
                ptpState.targetDir,
                true
            ))
        } else emptyList()
        val devices = mtpDevices + ptpDevices
        // The connected flag and the count cover both MTP and PTP entries.
        return MtpState(
            usbHostSupported,
            devices.isNotEmpty(),
            devices.size,
            devices,
            autoImport,
            importing,
            importedCount,
            lastError,
            getTargetDir().absolutePath
        )
    }

    /**
     * Keeps each connection with the MtpDevice opened on it, so safeClose releases both together.
     */
    private data class OpenMtp(
        val device: UsbDevice,
        val connection: UsbDeviceConnection,
        val mtp: MtpDevice
    )
}
