/*
 * Copies image files from USB mass-storage devices, read through libaums, into a local target
 * directory. A broadcast receiver handles permission results and detach events and hands the work
 * to a single "wired-io" thread. mountAndImport initializes a device, records it in mountedDevices
 * and runs one import pass. importFromMounted walks each partition's DCIM directories, or the
 * whole root when there are none, and copies files that are not already known, giving each copy a
 * name that does not collide. An optional scheduler repeats the pass, state builds a snapshot for
 * the UI, and release tears everything down.
 */
package com.melsadex.ftp.wired

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.fs.UsbFileInputStream

/**
 * 有线（USB OTG Host）传图管理器。
 *
 * 功能：
 *  1. 监听 USB 权限结果与设备拔出（[usbReceiver]），自动申请权限并挂载 Mass Storage；
 *  2. 通过 libaums 的文件系统遍历相机 DCIM 目录，将照片复制到目标目录；
 *  3. 支持"轮询自动导入"，新插入的相机一经挂载立即尝试拉图。
 */
class WiredTransferManager(
    private val context: Context,
    /** 返回目标落盘目录 */
    private val getTargetDir: () -> File
) {
    /**
     * Tag shared by every Log call in this class.
     */
    private val TAG = "WiredTransferManager"

    /** 导入到本地成功的单张图片路径 */
    var onPhotoImported: ((String) -> Unit)? = null

    /** 导入开始/结束（传 "start"/"done"） */
    var onImportPhase: ((String) -> Unit)? = null

    /** 状态变更（设备数量、导入计数、错误等）回调 */
    var onStateChanged: (() -> Unit)? = null

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Guards register and release, so the receiver is registered at most once and unregistered
     * only after a successful register.
     */
    private val registered = AtomicBoolean(false)
    @Volatile private var autoImport: Boolean = false
    @Volatile private var importing: Boolean = false
    @Volatile private var lastError: String = ""
    @Volatile private var importedCount: Int = 0

    /** 已挂载的 Mass Storage 设备列表 */
    private val mountedDevices = mutableListOf<UsbMassStorageDevice>()
    /** 已导入的指纹集合（serial:relPath:size） */
    private val importedFingerprints = mutableSetOf<String>()

    /**
     * Permission and detach work runs one task at a time in submission order; the daemon thread
     * does not keep the process alive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wired-io").apply { isDaemon = true }
    }
    /**
     * Null while polling is off. startAutoImport creates it, and stopAutoImport shuts it down and
     * sets it back to null.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * The same string is used by the filter in register() and by the PendingIntent in
     * onDeviceAttached, so the two must match for permission results to arrive.
     */
    private val ACTION_USB_PERMISSION = "com.melsadex.ftp.action.USB_PERMISSION"

    /** USB 广播接收器：监听权限结果与设备拔出 */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_USB_PERMISSION -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (device != null) {
                        if (granted) {
                            Log.i(TAG, "USB permission granted: ${device.deviceName}")
                            // Mounting and importing do blocking USB I/O, so they run on the io
                            // thread instead of the broadcast thread.
                            ioExecutor.execute { mountAndImport(device) }
                        } else {
                            // A refusal only records the error. The device is asked for permission
                            // again only when onDeviceAttached is called for it.
                            lastError = "用户拒绝了 USB 设备(${device.deviceName})的访问权限"
                            Log.w(TAG, lastError)
                            onStateChanged?.invoke()
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (device != null) {
                        Log.i(TAG, "USB device detached: ${device.deviceName}")
                        // Detach work is queued on the same executor, so it runs after any mount
                        // already queued for that device.
                        ioExecutor.execute { unmountDevice(device) }
                    }
                }
            }
        }
    }

    /** 开关自动导入，同时启停轮询 */
    fun setAutoImport(enabled: Boolean) {
        // autoImport is set before the scheduler starts, so the first poll tick already sees the
        // new value.
        autoImport = enabled
        if (enabled) startAutoImport() else stopAutoImport()
        onStateChanged?.invoke()
    }

    fun isAutoImport(): Boolean = autoImport

    /** 设备是否带 USB host 能力（运行时判断） */
    val usbHostSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /** 注册 USB 接收器，并尝试挂载已插入的设备 */
    fun register() {
        // Repeated calls do nothing until release() resets the flag.
        if (registered.compareAndSet(false, true)) {
            val filter = IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the overload
            // without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(usbReceiver, filter)
            }
            Log.i(TAG, "USB receiver registered (usbHostSupported=$usbHostSupported)")
            // 挂载已插入的设备
            for (d in UsbMassStorageDevice.getMassStorageDevices(context)) {
                onDeviceAttached(d.usbDevice)
            }
        }
    }

    /** 释放资源 */
    fun release() {
        // Polling stops first, so no tick starts an import during teardown.
        stopAutoImport()
        // shutdownNow interrupts a running task and drops queued mount and unmount tasks.
        ioExecutor.shutdownNow()
        if (registered.compareAndSet(true, false)) {
            try {
                context.unregisterReceiver(usbReceiver)
            } catch (e: Exception) {
                Log.w(TAG, "unregisterReceiver: ${e.message}")
            }
        }
        synchronized(mountedDevices) {
            for (d in mountedDevices) safeClose(d)
            mountedDevices.clear()
        }
        // A new instance skips files seen in this session by their copies in the target folder.
        importedFingerprints.clear()
        Log.i(TAG, "WiredTransferManager released")
    }

    /**
     * 由外部在检测到新的 Mass Storage 设备后调用；已有权限时直接 mount + 导入，否则申请权限。
     */
    fun onDeviceAttached(device: UsbDevice) {
        // Without the host feature no permission is requested; only the error is recorded.
        if (!usbHostSupported) {
            lastError = "当前设备不支持 USB host，无法使用有线传图"
            onStateChanged?.invoke()
            return
        }
        // With permission already held, mounting and the first import run synchronously on the
        // calling thread.
        if (usbManager.hasPermission(device)) {
            Log.i(TAG, "Already has permission, mount: ${device.deviceName}")
            mountAndImport(device)
        } else {
            Log.i(TAG, "Requesting USB permission: ${device.deviceName}")
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every device.
            // The system fills in the device and the grant flag, so the intent is mutable and
            // names this package.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            // The answer arrives through the ACTION_USB_PERMISSION branch of usbReceiver.
            usbManager.requestPermission(device, pi)
        }
    }

    /** 挂载设备并立即导入一次 */
    @Synchronized
    private fun mountAndImport(device: UsbDevice) {
        // First looks up the device by equality, then by device name. If neither finds it, an
        // error is recorded and nothing is mounted.
        val storage = findStorageFor(device) ?: run {
            // 按设备名再匹配一次
            try {
                UsbMassStorageDevice.getMassStorageDevices(context)
                    .firstOrNull { it.usbDevice.deviceName == device.deviceName }
            } catch (e: Exception) {
                Log.e(TAG, "resolve storage failed: ${e.message}")
                null
            }
        } ?: run {
            lastError = "无法识别该 USB 存储设备（${device.deviceName}）"
            onStateChanged?.invoke()
            return
        }
        // Avoids a second init when both the register scan and a permission broadcast reach the
        // same device; the import below still runs.
        val alreadyMounted = synchronized(mountedDevices) {
            mountedDevices.any { it.usbDevice == device }
        }
        try {
            if (!alreadyMounted) {
                // If init throws, the storage is not added and the catch records the failure.
                storage.init()
                synchronized(mountedDevices) {
                    mountedDevices.add(storage)
                }
                Log.i(TAG, "Mounted USB device: ${device.deviceName}, partitions=${storage.partitions.size}")
            }
            onStateChanged?.invoke()
            // 直接尝试一次导入（不依赖轮询值）
            importFromMounted()
        } catch (e: Exception) {
            lastError = "挂载/导入失败：${e.message}"
            Log.e(TAG, lastError, e)
            onStateChanged?.invoke()
        }
    }

    /** 根据 UsbDevice 解析成对应的 UsbMassStorageDevice */
    private fun findStorageFor(device: UsbDevice): UsbMassStorageDevice? {
        return try {
            // Lists every mass-storage device on each call. Any exception becomes null, so the
            // caller's name-based fallback runs.
            UsbMassStorageDevice.getMassStorageDevices(context).firstOrNull { it.usbDevice == device }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Closes and removes every entry that matches the device, using the iterator so removal during
     * the loop is allowed.
     */
    private fun unmountDevice(device: UsbDevice) {
        synchronized(mountedDevices) {
            val it = mountedDevices.iterator()
            while (it.hasNext()) {
                val s = it.next()
                if (s.usbDevice == device) {
                    safeClose(s)
                    it.remove()
                }
            }
        }
        onStateChanged?.invoke()
    }

    /**
     * Close failures are only logged, so the loops that call this go on closing the other devices.
     */
    private fun safeClose(s: UsbMassStorageDevice) {
        try {
            s.close()
        } catch (e: Exception) {
            Log.w(TAG, "close storage: ${e.message}")
        }
    }

    // ======== 自动导入轮询 ========

    private fun startAutoImport() {
        // The null check keeps a repeated setAutoImport(true) from starting a second scheduler.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "wired-poll").apply { isDaemon = true }
            }
            // Fixed delay means the first run is after 2 s and each later run is 3 s after the
            // previous one finished, so passes never overlap. The catch matters because a thrown
            // exception would cancel all further runs.
            scheduler?.scheduleWithFixedDelay({
                try {
                    if (autoImport && mountedDevices.isNotEmpty()) importFromMounted()
                } catch (e: Exception) {
                    Log.e(TAG, "auto import poll: ${e.message}")
                }
            }, 2, 3, TimeUnit.SECONDS)
            Log.i(TAG, "Auto-import polling started")
        }
    }

    private fun stopAutoImport() {
        // shutdownNow interrupts a poll that is in progress.
        scheduler?.shutdownNow()
        scheduler = null
        Log.i(TAG, "Auto-import polling stopped")
    }

    /** 手动触发一次扫描导入（供 UI 刷新按钮调用） */
    fun scanAndImport(): Int {
        // Runs on the caller's thread and waits for this object's monitor if a mount or a poll
        // import holds it. Returns the number of new files, or 0 after an exception.
        return try {
            importFromMounted()
        } catch (e: Exception) {
            lastError = "扫描导入失败：${e.message}"
            Log.e(TAG, lastError, e)
            0
        }
    }

    /**
     * 从所有已挂载设备的 DCIM 下（没有 DCIM 时从根目录）扫描照片并复制。
     * @return 本次新导入的数量
     */
    @Synchronized
    private fun importFromMounted(): Int {
        // Works on a copy, so a detach during the pass cannot modify the list being iterated.
        val targets = synchronized(mountedDevices) { mountedDevices.toList() }
        if (targets.isEmpty()) {
            onStateChanged?.invoke()
            return 0
        }
        // The result of mkdirs is not checked; a missing directory shows up later as copy errors.
        val dest = getTargetDir()
        if (!dest.exists()) dest.mkdirs()

        var newCount = 0
        // The reference is kept for the identity comparison in the finally block.
        val errorBefore = lastError
        importing = true
        onImportPhase?.invoke("start")
        onStateChanged?.invoke()
        try {
            for (storage in targets) {
                // The serial goes into the fingerprint and into the prefix used for colliding file
                // names.
                val serial = safeSerial(storage)
                for (part in storage.partitions) {
                    val rootDir: UsbFile = try {
                        // A partition whose file system cannot be read is skipped, and the next
                        // one is tried.
                        part.fileSystem.rootDirectory
                    } catch (e: Exception) {
                        Log.w(TAG, "part fs: ${e.message}")
                        continue
                    }
                    // 寻找名为 DCIM 的目录（大小写不敏感）
                    val dcimDirs = findDirsNamed(rootDir, "DCIM")
                    // For a card holding DCIM/100CANON, roots is [DCIM]. A card without any DCIM
                    // directory is scanned in full from its root.
                    val roots = if (dcimDirs.isNotEmpty()) dcimDirs else listOf(rootDir)
                    for (root in roots) {
                        // 扫描该目录下所有照片文件
                        collectImages(root, root.name.equals("DCIM", true).let {
                            if (it) "DCIM" else root.name
                        }) { file, relPath ->
                            val fp = "$serial:$relPath:${file.length}"
                            // return@collectImages leaves only this file's lambda; the traversal
                            // continues.
                            if (fp in importedFingerprints) return@collectImages
                            // A copy already in the target folder under its plain or serial-prefixed
                            // name, with the same size, counts as imported (e.g. after a restart).
                            val name = sanitizeName(file.name)
                            val onDisk = listOf(name, "${serial}_$name").map { n -> File(dest, n) }
                            if (onDisk.any { f -> f.isFile && f.length() == file.length }) {
                                importedFingerprints.add(fp)
                                return@collectImages
                            }
                            // A null result adds no fingerprint, so the file is tried again on the
                            // next pass.
                            val copied = copyToDest(file, dest, serial)
                            if (copied != null) {
                                importedFingerprints.add(fp)
                                // Counts every pass and is never reset, not even by release().
                                importedCount++
                                newCount++
                                onPhotoImported?.invoke(copied.absolutePath)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception here ends the whole pass. Files already copied stay counted in
            // newCount.
            lastError = "导入过程异常：${e.message}"
            Log.e(TAG, lastError, e)
        } finally {
            importing = false
            // An earlier error is cleared only when this cycle imported at least one file and
            // recorded no error of its own (each error is a new string).
            if (newCount > 0 && lastError === errorBefore) lastError = ""
            // "done" is sent even after an exception, so it always pairs with the earlier "start".
            onImportPhase?.invoke("done")
            onStateChanged?.invoke()
        }
        Log.i(TAG, "import cycle done, newly imported=$newCount, total=$importedCount")
        return newCount
    }

    /** 递归查找所有名为 [name]（不区分大小写）的目录 */
    private fun findDirsNamed(dir: UsbFile, name: String): List<UsbFile> {
        // Does not descend into a matching directory. An exception at this level returns what was
        // collected so far.
        val res = mutableListOf<UsbFile>()
        try {
            if (!dir.isDirectory) return res
            val children = dir.listFiles() ?: return res
            for (child in children) {
                if (child.isDirectory) {
                    if (child.name.equals(name, true)) res.add(child)
                    else res.addAll(findDirsNamed(child, name))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "findDirsNamed ${dir.name}: ${e.message}")
        }
        return res
    }

    /** 遍历目录树收集图片文件。path 用于稳定指纹与相对路径去重 */
    private fun collectImages(
        dir: UsbFile,
        basePath: String,
        onImage: (UsbFile, String) -> Unit
    ) {
        try {
            // Covers a root that is a plain file; basePath then serves as its relative path.
            if (!dir.isDirectory) {
                // 单文件也判定
                if (isImage(dir)) onImage(dir, basePath)
                return
            }
            val children = dir.listFiles() ?: return
            for (child in children) {
                // Appends each name, so relPath mirrors the directory path below the scan root.
                val childPath = "$basePath/${child.name}"
                if (child.isDirectory) {
                    collectImages(child, childPath, onImage)
                } else if (isImage(child)) {
                    onImage(child, childPath)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "collectImages $basePath: ${e.message}")
        }
    }

    private fun isImage(f: UsbFile): Boolean {
        // Takes the text after the last dot, in lowercase, so "IMG.JPG" gives "jpg". A name
        // without a dot gives an empty extension, which is never in IMAGE_EXT.
        val ext = f.name.substringAfterLast('.', "").lowercase()
        return ext in IMAGE_EXT
    }

    /** 复制单张图片到目标目录；同名时加相机序列号前缀，仍冲突则追加序号 */
    private fun copyToDest(src: UsbFile, destDir: File, serial: String): File? {
        // If IMG_0001.JPG exists, the copy is named ABC123_IMG_0001.JPG. If that exists too,
        // IMG_0001_1.JPG, IMG_0001_2.JPG and so on are tried; the numbered names come from the
        // unprefixed name.
        try {
            val rawName = sanitizeName(src.name)
            var finalName = rawName
            var out = File(destDir, finalName)
            if (out.exists()) {
                // 加相机 serial 前缀
                finalName = "${serial}_$rawName"
                out = File(destDir, finalName)
            }
            var idx = 1
            while (out.exists()) {
                // dot > 0 makes a name that starts with its only dot, like ".jpg", keep its whole
                // text as the base.
                val dot = rawName.lastIndexOf('.')
                val base = if (dot > 0) rawName.substring(0, dot) else rawName
                val ext = if (dot > 0) rawName.substring(dot) else ""
                finalName = "${base}_$idx$ext"
                out = File(destDir, finalName)
                idx++
            }
            try {
                FileOutputStream(out).use { fos ->
                    UsbFileInputStream(src).use { input ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        // read returns -1 at the end of the file, which ends the copy loop.
                        while (input.read(buf).also { n = it } >= 0) {
                            fos.write(buf, 0, n)
                        }
                    }
                }
            } catch (e: Exception) {
                // A partial copy is removed, so no truncated image stays in the target folder.
                out.delete()
                throw e
            }
            Log.i(TAG, "Imported -> ${out.absolutePath}")
            return out
        } catch (e: Exception) {
            // The failure is recorded in lastError, and null tells the caller not to count or
            // fingerprint the file.
            lastError = "拷贝失败 ${src.name}：${e.message}"
            Log.e(TAG, lastError, e)
            return null
        }
    }

    /** 去掉文件名中的非法字符，保留字母数字/点/下划线/横线 */
    private fun sanitizeName(n: String): String =
        n.map { c ->
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                c == '.' || c == '_' || c == '-') c else '_'
        }.joinToString("").take(200).ifBlank { "photo.jpg" }

    /**
     * Uses the serial number, then the device name, then "usb", keeping only letters, digits and
     * underscores. For example, "/dev/bus/usb/001/002" becomes "devbususb001002". Any exception
     * also gives "usb".
     */
    private fun safeSerial(storage: UsbMassStorageDevice): String {
        return try {
            val s = storage.usbDevice.serialNumber
                ?: storage.usbDevice.deviceName
                ?: "usb"
            s.filter { it.isLetterOrDigit() || it == '_' }
                .ifBlank { "usb" }
        } catch (e: Exception) {
            "usb"
        }
    }

    /** 当前状态快照 */
    val state: WiredState get() {
        // Built under the list lock. A volume label that cannot be read becomes an empty string.
        val infos = synchronized(mountedDevices) {
            mountedDevices.map { s ->
                val d = s.usbDevice
                WiredDeviceInfo(
                    d.productName ?: d.deviceName ?: "USB 存储",
                    d.vendorId,
                    d.productId,
                    try { s.partitions.firstOrNull()?.fileSystem?.volumeLabel ?: "" } catch (e: Exception) { "" },
                    true
                )
            }
        }
        // getTargetDir() is called again on every read of state.
        return WiredState(
            usbHostSupported,
            infos.isNotEmpty(),
            infos.size,
            infos,
            autoImport,
            importing,
            importedCount,
            lastError,
            getTargetDir().absolutePath
        )
    }

    companion object {
        /**
         * Entries are lowercase to match the lowercased extension from isImage.
         */
        private val IMAGE_EXT = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
            "tif", "tiff", "arw", "cr2", "cr3", "nef", "nrw", "dng",
            "raw", "rw2", "orf", "sr2", "pef", "raf"
        )
    }
}
