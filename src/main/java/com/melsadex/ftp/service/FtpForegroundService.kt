/*
 * Runs the app's foreground service, which hosts the FTP server and three USB import paths (mass
 * storage, MTP and PTP camera) that all save into one photos folder. Events from these managers
 * are passed to listener sets, either as state objects or as small JSON strings, and clients reach
 * the instance through LocalBinder to register listeners and call the public methods. The
 * foreground type switches between data sync and connected device when the PTP connection changes.
 * While the screen is off, photo-change and PTP status pushes are deferred and counted, then
 * flushed on screen-on. A partial wake lock is held only while the screen is off, the screen-off
 * switch is on and PTP is connected.
 */
package com.melsadex.ftp.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.melsadex.ftp.FtpServerManager
import com.melsadex.ftp.data.SecurePreferences
import com.melsadex.ftp.R
import com.melsadex.ftp.ftp.NetworkAddressHelper
import com.melsadex.ftp.web.FtpState
import com.melsadex.ftp.web.PhotoExifHelper
import com.melsadex.ftp.web.PhotoMarkHelper
import com.melsadex.ftp.web.PhotoThumbHelper
import com.melsadex.ftp.web.WebActivity
import com.melsadex.ftp.wired.MtpState
import com.melsadex.ftp.wired.MtpTransferManager
import com.melsadex.ftp.wired.WiredState
import com.melsadex.ftp.wired.WiredTransferManager
import com.melsadex.ftp.wired.ptp.PtpCameraManager
import com.melsadex.ftp.wired.ptp.PtpConstants
import com.melsadex.ftp.wired.ptp.PtpLog
import com.melsadex.ftp.wired.ptp.PtpState

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

class FtpForegroundService : Service() {

    /**
     * Bound clients in the same process call getService() on this binder to reach the live service
     * instance.
     */
    private val binder = LocalBinder()
    /**
     * Stores port, username, cloud URL and the screen-off switch; the FTP password is kept apart
     * through SecurePreferences.
     */
    private val prefs by lazy { getSharedPreferences("photo_live_ftp", Context.MODE_PRIVATE) }
    private lateinit var ftpManager: FtpServerManager
    /**
     * Assigned only in onCreate, so reading it from outside before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wiredManager: WiredTransferManager
        private set
    lateinit var mtpManager: MtpTransferManager
        private set
    lateinit var ptpManager: PtpCameraManager
        private set
    /**
     * Status listener sets get the current state as soon as they are added; the receiving and
     * capture sets get JSON strings only on events. Because these are sets, adding the same lambda
     * instance twice keeps one entry.
     */
    private val statusListeners = mutableSetOf<(FtpState) -> Unit>()
    private val receivingListeners = mutableSetOf<(String) -> Unit>()
    private val wiredStatusListeners = mutableSetOf<(WiredState) -> Unit>()
    private val wiredReceivingListeners = mutableSetOf<(String) -> Unit>()
    private val mtpStatusListeners = mutableSetOf<(MtpState) -> Unit>()
    private val mtpReceivingListeners = mutableSetOf<(String) -> Unit>()
    private val ptpStatusListeners = mutableSetOf<(PtpState) -> Unit>()
    private val ptpCaptureListeners = mutableSetOf<(String) -> Unit>()
    /**
     * 当前 startForeground 用过的 type 掩码。
     */
    @Volatile private var lastForegroundMask: Int = -1
    /**
     * 上次已知的 PTP 连接状态，变化时更新前台服务类型。
     */
    @Volatile private var lastPtpConnected = false
    /**
     * Created on the first acquire and then reused; it is not reference counted, so a single
     * release drops it however many acquires came before.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Non-null means the screen receiver is registered, which stops it being registered twice.
     */
    private var screenReceiver: BroadcastReceiver? = null

    /** 串行线程处理 USB attach 路由，避免阻塞 BroadcastReceiver 线程。 */
    private val usbRouteExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "usb-route").apply { isDaemon = true } }

    /**
     * Entries are lowercase, and callers lowercase the file extension before checking, so
     * "IMG_1.JPG" matches; files with any other extension are left out of listing and counting.
     */
    private val PHOTO_EXT = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
        "tif", "tiff", "arw", "cr2", "cr3", "nef", "nrw", "dng",
        "raw", "rw2", "orf", "sr2", "pef", "raf"
    )

    /**
     * Serialized on the service instance. On Android 14+ the type mask is compared with
     * lastForegroundMask, whose starting value of -1 makes the first call always reach
     * startForeground. If the chosen type throws, the call is retried with dataSync. If both fail,
     * the error is only logged and lastForegroundMask keeps its old value, so the next call tries
     * again. Older releases call the two-argument form every time.
     */
    private fun startForegroundCompat() {
        // PTP 相机连接时使用 CONNECTED_DEVICE 类型，否则使用 DATA_SYNC。
        // 去抖：相同 type 已生效就只更新 notification，避免反复 startForeground。
        synchronized(this) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val base = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            val ptpType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            // The isInitialized check keeps this from throwing if it runs before onCreate has
            // assigned ptpManager.
            val mask = if (::ptpManager.isInitialized && ptpManager.isConnected) ptpType else base
            // With the type unchanged, only the content is refreshed: posting under the same
            // NOTIFICATION_ID replaces the visible notification, for example after FTP starts or
            // the screen-off switch flips.
            if (mask == lastForegroundMask) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIFICATION_ID, buildNotification())
                return
            }
            try {
                startForeground(NOTIFICATION_ID, buildNotification(), mask)
                lastForegroundMask = mask
            } catch (e: Exception) {
                Log.w(TAG, "startForeground(type=$mask) failed: ${e.message}; fallback to dataSync")
                try {
                    startForeground(NOTIFICATION_ID, buildNotification(), base)
                    lastForegroundMask = base
                } catch (e2: Exception) {
                    Log.e(TAG, "startForeground(dataSync) failed: ${e2.message}")
                }
            }
        } else {
            // Below Android 14 no type is passed, so every call promotes again with fresh
            // notification content.
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        }
    }

    /** 息屏取回总开关，默认开启。 */
    private val isScreenOffTransferEnabled: Boolean
        get() = prefs.getBoolean(PREFS_SCREEN_OFF_TRANSFER, true)

    /**
     * 用户手动开启/关闭息屏取回（持久化），并刷新 WakeLock 状态与前台通知。
     */
    fun setScreenOffTransferEnabled(enabled: Boolean) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // updateScreenOffWakeState below already sees the new setting.
        prefs.edit().putBoolean(PREFS_SCREEN_OFF_TRANSFER, enabled).apply()
        Log.i(TAG, "screen-off transfer enabled=$enabled")
        updateScreenOffWakeState()
        // 立刻刷新前台通知，让"开启/暂停息屏取回"按钮文案即时生效
        startForegroundCompat()
    }

    /**
     * SCREEN_ON and USER_PRESENT both map to interactive; when both arrive, the second is dropped
     * by the equality check in onScreenInteractiveChanged.
     */
    private fun registerScreenReceiver() {
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> onScreenInteractiveChanged(false)
                    Intent.ACTION_SCREEN_ON -> onScreenInteractiveChanged(true)
                    Intent.ACTION_USER_PRESENT -> onScreenInteractiveChanged(true)
                }
            }
        }
        screenReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ the receiver is registered as not exported; it listens only to these
            // system broadcasts.
            registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Unregister errors, such as the receiver not being registered, are logged and ignored. The
     * field is always cleared so a later register can run again.
     */
    private fun unregisterScreenReceiver() {
        val r = screenReceiver
        if (r != null) {
            try { unregisterReceiver(r) } catch (e: Exception) {
                Log.w(TAG, "unregisterScreenReceiver: ${e.message}")
            }
        }
        screenReceiver = null
    }

    /**
     * Tied to the main looper, so the wake-lock renewal runs on the main thread.
     */
    private val screenOffHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var screenInteractive: Boolean = true
    /**
     * Counts photo-change events while the screen is off. It is zeroed when the screen turns off
     * and consumed when it turns on.
     */
    private val screenOffPendingPhotos = AtomicInteger(0)
    // 定期重新评估并续期息屏 WakeLock
    private val wakeRenewRunnable = Runnable {
        updateScreenOffWakeState()
    }

    /**
     * Acts only on real transitions. The flag is set first so the notify calls below pass their
     * own screen checks. On screen-on the lock is released and the pending count is taken and
     * zeroed in one step. PTP status is always pushed; a photo refresh is pushed only if something
     * arrived. Example: three photos while dark give pending=3, getAndSet returns 3, and listeners
     * get one refresh, not three.
     */
    private fun onScreenInteractiveChanged(interactive: Boolean) {
        if (screenInteractive == interactive) return
        screenInteractive = interactive
        Log.i(TAG, "screen interactive=$interactive")
        if (interactive) {
            releaseWakeLock()
            val pending = screenOffPendingPhotos.getAndSet(0)
            if (pending > 0) {
                // 息屏期间累积照片在亮屏后一次性刷给 H5
                Log.i(TAG, "screen on: flush $pending pending photos to H5")
                notifyPtpStatusChanged()
                notifyPhotosChanged()
            } else {
                notifyPtpStatusChanged()
            }
        } else {
            // A new dark period starts counting from zero before the wake lock is re-evaluated.
            screenOffPendingPhotos.set(0)
            updateScreenOffWakeState()
        }
    }

    /**
     * All four must hold: screen off, switch enabled, PTP manager created and PTP connected. Any
     * other case returns false and leads to a release.
     */
    private fun shouldHoldWakeLock(): Boolean {
        if (screenInteractive) return false
        if (!isScreenOffTransferEnabled) return false
        if (!::ptpManager.isInitialized) return false
        return ptpManager.isConnected
    }

    /**
     * Synchronized so the acquire-or-release choice and the lock changes are not interleaved
     * between the main thread, the receivers and the manager callbacks.
     */
    @Synchronized
    private fun updateScreenOffWakeState() {
        if (shouldHoldWakeLock()) {
            acquireWakeLock()
        } else {
            releaseWakeLock()
        }
    }

    /**
     * Each call acquires again with a fresh WAKE_TIMEOUT_MS, 30 minutes, and reschedules renewal
     * for WAKE_RENEW_MS, 10 minutes. While the conditions hold, the lock is renewed well before
     * its timeout. If renewal stops, the timeout still ends the lock.
     */
    @Synchronized
    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKE_TAG
            ).apply { setReferenceCounted(false) }
        }
        try {
            wakeLock?.acquire(WAKE_TIMEOUT_MS)
            Log.i(TAG, "screen-off wakelock acquired; ignoringBatteryOptimizations=$isIgnoringBatteryOptimizations")
        } catch (e: Exception) {
            Log.w(TAG, "acquire wakelock failed: ${e.message}")
        }
        // Removing first leaves at most one pending renewal, however often acquire is called.
        screenOffHandler.removeCallbacks(wakeRenewRunnable)
        screenOffHandler.postDelayed(wakeRenewRunnable, WAKE_RENEW_MS)
    }

    @Synchronized
    private fun releaseWakeLock() {
        // Renewal is cancelled first so a queued run cannot re-acquire after this release. The
        // WakeLock object is kept for reuse.
        screenOffHandler.removeCallbacks(wakeRenewRunnable)
        val w = wakeLock
        if (w != null) {
            try {
                if (w.isHeld) {
                    w.release()
                    Log.i(TAG, "screen-off wakelock released")
                } else {
                    Log.d(TAG, "screen-off wakelock already released")
                }
            } catch (e: Exception) {
                Log.w(TAG, "release wakelock failed: ${e.message}")
            }
        }
    }

    /** 当前应用是否已忽略电池优化（DOZE 白名单）。 */
    private val isIgnoringBatteryOptimizations: Boolean
        get() = try {
            // Any exception is treated as not ignoring, which makes buildNotification offer the
            // battery-settings action.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {
            false
        }

    /**
     * Each manager gets its callbacks before its register() call. The PTP manager must exist
     * before setPtpFallback and before the screen state is first evaluated. The screen state is
     * read directly because the receiver only reports later changes. The channel is created here,
     * and the notification is first posted from onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        ftpManager = FtpServerManager(this)
        // Upload start reports only the phase and name; the counter changes on completion.
        ftpManager.onPhotoUploadStarted = { path ->
            notifyPhotoReceiving("start", path)
        }
        // The counter is incremented before notifying, so the "done" JSON already includes this
        // file in sessionReceived.
        ftpManager.onPhotoUploaded = { path ->
            sessionReceivedCount++
            notifyPhotoReceiving("done", path)
            notifyPhotosChanged()
        }
        // Each manager is given getPhotosDir as its target, so every import path writes to the
        // folder that listPhotosJson and countPhotos read.
        wiredManager = WiredTransferManager(this) { getPhotosDir() }
        wiredManager.onStateChanged = { notifyWiredStatusChanged() }
        // Phase events have no file, so listeners get an empty name together with the manager's
        // current imported count.
        wiredManager.onImportPhase = { phase ->
            notifyWiredReceiving(phase, null, wiredManager.state.importedCount)
        }
        wiredManager.onPhotoImported = { path ->
            notifyWiredReceiving("done", path, wiredManager.state.importedCount)
            notifyPhotosChanged()
        }
        wiredManager.register()
        mtpManager = MtpTransferManager(this) { getPhotosDir() }
        mtpManager.onStateChanged = { notifyMtpStatusChanged() }
        mtpManager.onImportPhase = { phase ->
            notifyMtpReceiving(phase, null, mtpManager.state.importedCount)
        }
        mtpManager.onPhotoImported = { path ->
            notifyMtpReceiving("done", path, mtpManager.state.importedCount)
            notifyPhotosChanged()
        }
        mtpManager.register()
        ptpManager = PtpCameraManager(this) { getPhotosDir() }
        ptpManager.onStateChanged = { notifyPtpStatusChanged() }
        // A PTP capture is passed to the MTP manager and then raised as a photo change. The
        // Canon-only log lines record elapsed-time stamps before and after dispatch.
        ptpManager.onPhotoCaptured = { path ->
            Log.i(TAG, "PTP captured photo: $path")
            if (ptpManager.state.vendorId == PtpConstants.CANON_VENDOR_ID) {
                PtpLog.i(TAG, "Canon photo callback path=$path at=${SystemClock.elapsedRealtime()}ms")
            }
            mtpManager.onPtpPhotoImported(path)
            notifyPhotosChanged()
            if (ptpManager.state.vendorId == PtpConstants.CANON_VENDOR_ID) {
                PtpLog.i(TAG, "Canon photo notification dispatched interactive=$screenInteractive at=${SystemClock.elapsedRealtime()}ms")
            }
        }
        ptpManager.onCapturePhase = { phase ->
            notifyPtpCapture(phase)
        }
        // The MTP side releases the granted device, then all of its devices, before PTP connects,
        // so both managers never hold the camera at once.
        ptpManager.onPermissionGranted = { device ->
            mtpManager.releaseDevice(device)
            mtpManager.releaseAllDevices()
            ptpManager.connect(device)
        }
        // Auto-recovery uses the same release-then-connect path as a manual takeover.
        ptpManager.onAutoRecover = {
            takeOverCameraForPtp()
        }
        ptpManager.register()
        mtpManager.setPtpFallback(ptpManager)
        registerUsbAttachReceiver()
        // 初始化屏幕状态
        screenInteractive = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        registerScreenReceiver()
        updateScreenOffWakeState()
        createNotificationChannel()
        Log.i(TAG, "Service created; screenInteractive=$screenInteractive " +
            "screenOffTransfer=$isScreenOffTransferEnabled " +
            "ignoringBatteryOptimizations=$isIgnoringBatteryOptimizations")
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * A null intent (as in a sticky restart) or any unrecognized action matches no branch, and the
     * service is still promoted to the foreground. START_STICKY asks the system to recreate the
     * service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_FTP -> startFtpInternal()
            ACTION_STOP_FTP -> stopFtpInternal()
            ACTION_SCREEN_OFF_TRANSFER_ON -> setScreenOffTransferEnabled(true)
            ACTION_SCREEN_OFF_TRANSFER_OFF -> setScreenOffTransferEnabled(false)
        }
        startForegroundCompat()
        return START_STICKY
    }

    /**
     * The new listener is called at once with a freshly built state, so it never waits for the
     * next change.
     */
    fun addStatusListener(listener: (FtpState) -> Unit) {
        statusListeners.add(listener)
        listener(buildState())
    }

    fun removeStatusListener(listener: (FtpState) -> Unit) {
        statusListeners.remove(listener)
    }

    /**
     * Built on every read, which includes a directory scan for photoCount.
     */
    val state: FtpState get() = buildState()

    /**
     * A null argument falls back to the saved value, then to the defaults 2121, "admin" and
     * "admin123". The values are saved before starting, so they persist even if the start fails.
     * The session counter is reset on every call. The notification is refreshed only on success,
     * while listeners are told in both cases.
     */
    fun startFtp(
        port: Int? = null,
        username: String? = null,
        password: String? = null
    ): Boolean {
        val port = port ?: prefs.getInt("ftp_port", 2121)
        val user = username ?: prefs.getString("ftp_username", "admin") ?: "admin"
        val pass = password ?: SecurePreferences.getFtpPassword(this, "admin123")
        prefs.edit()
            .putInt("ftp_port", port)
            .putString("ftp_username", user)
            .apply()
        SecurePreferences.setFtpPassword(this, pass)
        sessionReceivedCount = 0
        val ok = ftpManager.updateConfigAndStart(port, user, pass, this)
        if (ok) startForegroundCompat()
        notifyStatusChanged()
        return ok
    }

    fun stopFtp() {
        stopFtpInternal()
        notifyStatusChanged()
    }

    /**
     * Used by ACTION_START_FTP, so that path always starts with the saved or default
     * configuration.
     */
    private fun startFtpInternal() {
        startFtp()
    }

    /**
     * Stops the server and refreshes the notification text, but does not leave the foreground
     * state.
     */
    private fun stopFtpInternal() {
        ftpManager.stop()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Always saves the new settings. A null or blank cloudUrl keeps the stored one. A running
     * server gets the new values at once; otherwise they are used on the next startFtp.
     */
    fun updateConfig(port: Int, username: String, password: String, cloudUrl: String?) {
        prefs.edit()
            .putInt("ftp_port", port)
            .putString("ftp_username", username)
            .apply()
        SecurePreferences.setFtpPassword(this, password)
        if (!cloudUrl.isNullOrBlank()) {
            prefs.edit().putString("cloud_server", cloudUrl).apply()
        }
        if (ftpManager.isRunning) {
            ftpManager.updateConfig(port, username, password)
        }
        notifyStatusChanged()
    }

    /**
     * Paging over the newest-first listing. A limit of 0 or less returns everything and reports
     * total as the limit; other limits are clamped to 1..5000. Example: 45 photos, offset 40,
     * limit 10 give a slice of indices 40..44 (5 items) and hasMore=false, because 40+5 is not
     * below 45. An offset of total or more gives an empty page. An empty folder gives total 0 and
     * no items.
     */
    fun listPhotosJson(offset: Int = 0, limit: Int = 0): String {
        // The directory is not created here; if it is missing, listFiles returns null and the
        // result is empty.
        val dir = getExternalFilesDir("photos") ?: filesDir
        val allFiles = dir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in PHOTO_EXT }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

        val total = allFiles.size
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = if (limit <= 0) total.coerceAtLeast(0) else limit.coerceIn(1, 5000)
        val slice = if (safeOffset >= total || safeLimit == 0) {
            emptyList()
        } else {
            allFiles.subList(safeOffset, minOf(safeOffset + safeLimit, total))
        }

        val arr = JSONArray()
        slice.forEach { f ->
            val mark = PhotoMarkHelper.read(f)
            arr.put(JSONObject().apply {
                put("id", f.name.hashCode().toLong())
                put("name", f.name)
                put("path", f.absolutePath)
                put("previewUrl", PhotoThumbHelper.buildThumbUrl(f))
                put("size", f.length())
                put("mtime", f.lastModified())
                put("rating", mark.rating)
                put("protected", mark.protected)
            })
        }

        return JSONObject().apply {
            put("success", true)
            put("items", arr)
            put("total", total)
            put("offset", safeOffset)
            put("limit", if (limit <= 0) total else safeLimit)
            put("hasMore", safeOffset + slice.size < total)
        }.toString()
    }

    /**
     * Thumbnail cache location comes from PhotoThumbHelper, based on the app cache directory.
     */
    fun getThumbCacheDir(): File = PhotoThumbHelper.getThumbCacheDir(cacheDir)

    /**
     * Creates the folder when it is missing, so every import manager can write to it directly.
     */
    fun getPhotosDir(): File {
        val dir = getExternalFilesDir("photos") ?: filesDir
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * absolutePath wins over name, and with neither the call returns false. Any failure returns
     * false: outside the root, not a regular file, delete failure or exception. Listeners are told
     * only after a real deletion.
     */
    fun deletePhotoFile(name: String?, absolutePath: String?): Boolean {
        val dir = getPhotosDir()
        val photosRoot = dir.canonicalPath
        val target = when {
            !absolutePath.isNullOrBlank() -> File(absolutePath)
            !name.isNullOrBlank() -> File(dir, name)
            else -> return false
        }
        return try {
            val filePath = target.canonicalPath
            // Canonicalizing resolves ".." and links before the prefix test. Requiring the
            // separator after the root rejects the root itself and siblings such as "photos2".
            // Example: with root /x/photos, name "../a.jpg" resolves to /x/a.jpg and is refused.
            if (!filePath.startsWith(photosRoot + File.separator) || !target.isFile) {
                Log.w(TAG, "deletePhoto blocked or missing: $name $absolutePath")
                return false
            }
            val deleted = target.delete()
            if (deleted) {
                Log.i(TAG, "Deleted local FTP photo: ${target.name}")
                notifyPhotosChanged()
            }
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "deletePhoto failed: ${e.message}")
            false
        }
    }

    /**
     * Same target choice and path rule as deletePhotoFile. Every outcome, errors included, is
     * returned as JSON with a success flag, and only the success case carries the EXIF rows.
     */
    fun getPhotoInfoJson(name: String?, absolutePath: String?): String {
        val dir = getPhotosDir()
        val photosRoot = dir.canonicalPath
        val target = when {
            !absolutePath.isNullOrBlank() -> File(absolutePath)
            !name.isNullOrBlank() -> File(dir, name)
            else -> return JSONObject().apply {
                put("success", false)
                put("message", "name or path required")
            }.toString()
        }
        return try {
            val file = target.canonicalFile
            val filePath = file.canonicalPath
            if (!filePath.startsWith(photosRoot + java.io.File.separator) || !file.isFile) {
                Log.w(TAG, "getPhotoInfo blocked or missing: $name $absolutePath")
                return JSONObject().apply {
                    put("success", false)
                    put("message", "照片不存在或路径不允许")
                }.toString()
            }
            JSONObject().apply {
                put("success", true)
                put("name", file.name)
                put("path", filePath)
                put("items", PhotoExifHelper.readRows(file))
            }.toString()
        } catch (e: Exception) {
            Log.e(TAG, "getPhotoInfo failed: ${e.message}")
            JSONObject().apply {
                put("success", false)
                put("message", e.message ?: "读取图片信息失败")
            }.toString()
        }
    }

    /**
     * The port shown comes from preferences, and the password is read back from SecurePreferences
     * with the same default startFtp uses. The emulator hint is filled only when running in an
     * emulator.
     */
    private fun buildState(): FtpState {
        val port = prefs.getInt("ftp_port", 2121)
        val isEmu = ftpManager.isEmulatorEnvironment()
        return FtpState(
            running = ftpManager.isRunning,
            ip = ftpManager.getLocalIP(),
            controlPort = port,
            pasvPort = ftpManager.getPasvPort(),
            username = prefs.getString("ftp_username", "admin") ?: "admin",
            password = SecurePreferences.getFtpPassword(this, "admin123"),
            isEmulator = isEmu,
            adbHint = if (isEmu) NetworkAddressHelper.getEmulatorForwardHint(port) else "",
            pcConnectHost = NetworkAddressHelper.getPcConnectHost(),
            pcConnectNote = NetworkAddressHelper.getPcConnectNote(isEmu, port),
            cloudServerUrl = prefs.getString("cloud_server", "") ?: "",
            photoCount = countPhotos()
        )
    }

    /**
     * Same filter as listPhotosJson. It rescans the folder on every call, including each status
     * build and each receive event.
     */
    private fun countPhotos(): Int {
        val dir = getExternalFilesDir("photos") ?: filesDir
        return dir.listFiles()
            ?.count { it.isFile && it.extension.lowercase() in PHOTO_EXT } ?: 0
    }

    /**
     * One state object is built and the same instance is given to every status listener.
     */
    private fun notifyStatusChanged() {
        val state = buildState()
        statusListeners.forEach { it(state) }
    }

    /**
     * 通知 web 层"图片文件变更"事件。
     *
     * 息屏期间不推送，只累计待刷新照片数量，在亮屏时一次性 flush。
     */
    fun notifyPhotosChanged() {
        if (!screenInteractive) {
            val n = screenOffPendingPhotos.incrementAndGet()
            Log.i(TAG, "photo changed while screen off; pending=$n")
            return
        }
        // Status listeners get the updated photoCount before the no-argument photo listeners run.
        notifyStatusChanged()
        photoChangeListeners.forEach { it() }
    }

    /**
     * The JSON carries phase, file name, a fresh folder count and the session counter. These
     * events are not held back when the screen is off.
     */
    private fun notifyPhotoReceiving(phase: String, absolutePath: String) {
        val name = File(absolutePath).name
        val json = JSONObject().apply {
            put("phase", phase)
            put("name", name)
            put("photoCount", countPhotos())
            put("sessionReceived", sessionReceivedCount)
        }.toString()
        receivingListeners.forEach { it(json) }
    }

    /**
     * Reset by each startFtp and incremented once per completed FTP upload.
     */
    @Volatile
    private var sessionReceivedCount: Int = 0

    /**
     * Photo-change listeners take no arguments and are not called on registration.
     */
    private val photoChangeListeners = mutableSetOf<() -> Unit>()

    fun addPhotoChangeListener(listener: () -> Unit) {
        photoChangeListeners.add(listener)
    }

    fun removePhotoChangeListener(listener: () -> Unit) {
        photoChangeListeners.remove(listener)
    }

    fun addReceivingListener(listener: (String) -> Unit) {
        receivingListeners.add(listener)
    }

    fun removeReceivingListener(listener: (String) -> Unit) {
        receivingListeners.remove(listener)
    }

    fun getWiredState(): WiredState = wiredManager.state

    /**
     * The current wired state is delivered at once on registration.
     */
    fun addWiredStatusListener(listener: (WiredState) -> Unit) {
        wiredStatusListeners.add(listener)
        listener(wiredManager.state)
    }

    fun removeWiredStatusListener(listener: (WiredState) -> Unit) {
        wiredStatusListeners.remove(listener)
    }

    fun addWiredReceivingListener(listener: (String) -> Unit) {
        wiredReceivingListeners.add(listener)
    }

    fun removeWiredReceivingListener(listener: (String) -> Unit) {
        wiredReceivingListeners.remove(listener)
    }

    /**
     * Reads the manager's state once and gives the same value to every wired listener.
     */
    private fun notifyWiredStatusChanged() {
        val state = wiredManager.state
        wiredStatusListeners.forEach { it(state) }
    }

    /**
     * Produces phase, file name (empty for phase-only events or a blank path) and the manager's
     * imported count.
     */
    private fun notifyWiredReceiving(phase: String, absolutePath: String?, importedCount: Int) {
        val name = absolutePath?.takeIf { it.isNotBlank() }?.let { File(it).name } ?: ""
        val json = JSONObject().apply {
            put("phase", phase)
            put("name", name)
            put("importedCount", importedCount)
        }.toString()
        wiredReceivingListeners.forEach { it(json) }
    }

    fun getMtpState(): MtpState = mtpManager.state

    /**
     * Non-null means the attach receiver is registered.
     */
    private var usbAttachReceiver: BroadcastReceiver? = null

    /**
     * Only attach events that carry a UsbDevice are handled. The extra is read with the typed API
     * on Android 13+ and the older form below it. Routing goes to the single-thread executor, so
     * attached devices are handled one at a time in arrival order.
     */
    private fun registerUsbAttachReceiver() {
        if (usbAttachReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context?, intent: Intent?) {
                if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
                val device: UsbDevice = when {
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ->
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    else -> @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                } ?: return
                Log.i(TAG, "Service received USB attach: ${device.deviceName}")
                // 路由逻辑在后台线程串行执行，避免阻塞 BroadcastReceiver 主线程
                usbRouteExecutor.execute { routeUsbDevice(device) }
            }
        }
        usbAttachReceiver = receiver
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Mirrors unregisterScreenReceiver: errors are logged and the field is always cleared.
     */
    private fun unregisterUsbAttachReceiver() {
        val r = usbAttachReceiver
        if (r != null) {
            try { unregisterReceiver(r) } catch (e: Exception) {
                Log.w(TAG, "unregisterUsbAttachReceiver: ${e.message}")
            }
        }
        usbAttachReceiver = null
    }

    /**
     * 路由 USB 设备：被 PTP 会话持有时跳过，
     * 大容量存储走 MSC，其余走 MTP。
     */
    private fun routeUsbDevice(device: UsbDevice) {
        // Runs on the usb-route thread, so the managers' onDeviceAttached calls happen off the
        // main thread.
        if (ptpManager.isHoldingDevice(device)) {
            Log.i(TAG, "USB route skipped: PTP remote session is holding ${device.deviceName}")
            return
        }
        if (mtpManager.isMassStorage(device)) {
            Log.i(TAG, "USB route -> MSC storage: ${device.deviceName}")
            wiredManager.onDeviceAttached(device)
        } else {
            Log.i(TAG, "USB route -> MTP camera: ${device.deviceName}")
            mtpManager.onDeviceAttached(device)
        }
    }

    /**
     * The current MTP state is delivered at once on registration.
     */
    fun addMtpStatusListener(listener: (MtpState) -> Unit) {
        mtpStatusListeners.add(listener)
        listener(mtpManager.state)
    }

    fun removeMtpStatusListener(listener: (MtpState) -> Unit) {
        mtpStatusListeners.remove(listener)
    }

    fun addMtpReceivingListener(listener: (String) -> Unit) {
        mtpReceivingListeners.add(listener)
    }

    fun removeMtpReceivingListener(listener: (String) -> Unit) {
        mtpReceivingListeners.remove(listener)
    }

    private fun notifyMtpStatusChanged() {
        val state = mtpManager.state
        mtpStatusListeners.forEach { it(state) }
    }

    /**
     * Same JSON shape as the wired events, sent to the MTP receiving listeners.
     */
    private fun notifyMtpReceiving(phase: String, absolutePath: String?, importedCount: Int) {
        val name = absolutePath?.takeIf { it.isNotBlank() }?.let { File(it).name } ?: ""
        val json = JSONObject().apply {
            put("phase", phase)
            put("name", name)
            put("importedCount", importedCount)
        }.toString()
        mtpReceivingListeners.forEach { it(json) }
    }

    fun getPtpState(): PtpState = ptpManager.state

    /**
     * The current PTP state is delivered at once, even while the screen is off, unlike later
     * pushes.
     */
    fun addPtpStatusListener(listener: (PtpState) -> Unit) {
        ptpStatusListeners.add(listener)
        listener(ptpManager.state)
    }

    fun removePtpStatusListener(listener: (PtpState) -> Unit) {
        ptpStatusListeners.remove(listener)
    }

    fun addPtpCaptureListener(listener: (String) -> Unit) {
        ptpCaptureListeners.add(listener)
    }

    fun removePtpCaptureListener(listener: (String) -> Unit) {
        ptpCaptureListeners.remove(listener)
    }

    /**
     * 先释放 MTP 持有的相机，再由 PTP 查找并连接相机。
     * @return ptpManager.findAndConnect() 的结果
     */
    fun takeOverCameraForPtp(): Boolean {
        // If a camera is found, it is released from MTP first. All MTP devices are released either
        // way, and findAndConnect does its own search.
        val device = ptpManager.findFirstPtpCamera()
        if (device != null) mtpManager.releaseDevice(device)
        mtpManager.releaseAllDevices()
        return ptpManager.findAndConnect()
    }

    /**
     * Passes the byUser flag on to the PTP manager's disconnect.
     */
    fun releaseCameraFromPtp(byUser: Boolean = false) {
        ptpManager.disconnect(byUser)
    }

    /**
     * Only a change in the connected flag re-runs startForegroundCompat to switch the foreground
     * type; lastPtpConnected starts false. The wake state is re-checked on every call, even while
     * dark. Listener pushes are skipped while dark, and the screen-on handler calls this again, so
     * listeners get the latest state then.
     */
    private fun notifyPtpStatusChanged() {
        val state = ptpManager.state
        // PTP 连接状态变化时刷新前台服务类型
        if (state.connected != lastPtpConnected) {
            lastPtpConnected = state.connected
            Log.i(TAG, "PTP connected=${state.connected}; refresh foreground/wakelock")
            startForegroundCompat()
        }
        updateScreenOffWakeState()
        // 息屏期间跳过状态推送，亮屏时再统一刷新。
        if (!screenInteractive) return
        ptpStatusListeners.forEach { it(state) }
    }

    /**
     * Capture-phase JSON goes out right away, with no screen check.
     */
    private fun notifyPtpCapture(phase: String) {
        val json = JSONObject().apply { put("phase", phase) }.toString()
        ptpCaptureListeners.forEach { it(json) }
    }

    /**
     * Each call runs buildState, including a folder scan. Request codes 0, 10 and 11 keep the
     * three PendingIntents apart, so updating one does not replace another. The body text shows
     * FTP IP and port or a stopped label, plus the screen-off switch state while PTP is connected.
     */
    private fun buildNotification(): Notification {
        val intent = Intent(this, WebActivity::class.java)
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val state = buildState()
        // 通知正文展示 FTP 状态（IP/端口）与息屏取回开关。
        val ptpConnected = ::ptpManager.isInitialized && ptpManager.isConnected
        val screenOffOn = isScreenOffTransferEnabled
        val text = buildString {
            append(
                if (state.running) {
                    "FTP 运行中 ${state.ip}:${state.controlPort}"
                } else {
                    "FTP 已停止"
                }
            )
            if (ptpConnected) {
                append(if (screenOffOn) " · 息屏取回已开" else " · 息屏取回已关")
            }
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentIntent(pending)
            .setOngoing(state.running || ptpConnected)
        if (ptpConnected) {
            // 仅在 PTP 已连上时展示息屏取回开关按钮。
            val toggleAction = if (screenOffOn) ACTION_SCREEN_OFF_TRANSFER_OFF
                               else ACTION_SCREEN_OFF_TRANSFER_ON
            // The button sends the opposite action back to this service, which onStartCommand
            // handles by saving the switch and redrawing the notification.
            val toggleIntent = Intent(this, FtpForegroundService::class.java).setAction(toggleAction)
            val togglePending = PendingIntent.getService(
                this, 10, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                0,
                if (screenOffOn) "暂停息屏取回" else "开启息屏取回",
                togglePending
            )
        }
        // 未忽略电池优化时，引导用户把应用设为"无限制"。
        if (!isIgnoringBatteryOptimizations) {
            // 优先直接请求加入 DOZE 白名单，无法处理时打开电池优化设置页
            val pkgUri = android.net.Uri.parse("package:$packageName")
            // The direct request is used when an activity can handle it; otherwise the general
            // battery-optimization settings list opens.
            val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri)
            val batteryIntent = if (direct.resolveActivity(packageManager) != null) {
                direct
            } else {
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            }
            val pi = PendingIntent.getActivity(
                this, 11, batteryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                0,
                "省电设为无限制",
                pi
            )
        }
        return builder.build()
    }

    private fun createNotificationChannel() {
        // Channels exist only on Android 8+. Low importance keeps the persistent notification from
        // making sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.ftp_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Receivers, the renewal timer and the wake lock are handled first, so no callback can
     * re-acquire the lock or route a new device during teardown. shutdownNow drops queued routing
     * tasks and interrupts a running one before the managers are released.
     */
    override fun onDestroy() {
        unregisterScreenReceiver()
        screenOffHandler.removeCallbacksAndMessages(null)
        releaseWakeLock()
        unregisterUsbAttachReceiver()
        usbRouteExecutor.shutdownNow()
        ftpManager.stop()
        wiredManager.release()
        mtpManager.release()
        ptpManager.release()
        super.onDestroy()
    }

    /**
     * Inner class, so getService returns the enclosing service instance.
     */
    inner class LocalBinder : android.os.Binder() {
        fun getService(): FtpForegroundService = this@FtpForegroundService
    }

    companion object {
        const val ACTION_START_FTP = "com.melsadex.ftp.action.START_FTP"
        const val ACTION_STOP_FTP = "com.melsadex.ftp.action.STOP_FTP"
        const val ACTION_SCREEN_OFF_TRANSFER_ON = "com.melsadex.ftp.action.SCREEN_OFF_TRANSFER_ON"
        const val ACTION_SCREEN_OFF_TRANSFER_OFF = "com.melsadex.ftp.action.SCREEN_OFF_TRANSFER_OFF"
        /**
         * Shared by startForeground and every notify call, so all updates replace one
         * notification.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "ftp_server_channel"
        private const val WAKE_TAG = "PhotoLive:ptp-screen-off"
        /**
         * Thirty minutes is three renewal intervals, so the lock cannot lapse between ten-minute
         * renewals while the conditions still hold.
         */
        private const val WAKE_TIMEOUT_MS = 30 * 60 * 1000L // 长会话兜底
        private const val WAKE_RENEW_MS = 10 * 60 * 1000L
        private const val PREFS_SCREEN_OFF_TRANSFER = "screen_off_transfer_enabled"
        private const val TAG = "FtpForegroundService"
    }
}
