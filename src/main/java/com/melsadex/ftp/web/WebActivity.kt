/*
 * Hosts the web UI in a DSBridge WebView, starts and binds the foreground service, and relays the
 * service's events into the page. When the binding connects, listeners are registered that push
 * status, photo-change and receiving events through five bridge objects, and each bridge evaluates
 * a `window.__onNative…Event` callback in the page. USB devices arrive through attach intents, an
 * enumeration when the service connects and a delayed re-enumeration after `onStart`. Each device
 * is routed on one background thread to the mass-storage manager, the MTP manager or both, unless
 * a PTP session already holds it. File-chooser requests from the page go to the system image
 * picker and are answered through the stored callbacks. Resource requests are served from assets
 * or local photo folders before the default loader.
 */
package com.melsadex.ftp.web

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.melsadex.ftp.BuildConfig
import com.melsadex.ftp.R
import com.melsadex.ftp.service.FtpForegroundService
import com.melsadex.ftp.update.ApkUpdater
import com.melsadex.ftp.update.UpdateJsBridge
import com.melsadex.ftp.web.bridge.CacheJsBridge
import com.melsadex.ftp.web.bridge.FtpJsBridge
import com.melsadex.ftp.wired.MtpJsBridge
import com.melsadex.ftp.wired.WiredJsBridge
import com.melsadex.ftp.wired.WiredState
import com.melsadex.ftp.wired.ptp.PtpJsBridge
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.concurrent.Executors

import wendu.dsbridge.DWebView

/**
 * The bridges are created before the service is bound and read `ftpService` through a lambda on
 * every call, so they see null until `onServiceConnected` and the live service after it.
 */
class WebActivity : AppCompatActivity() {

    private val TAG = "WebActivity"

    private lateinit var webView: DWebView
    private lateinit var progressBar: ProgressBar
    /**
     * Set only in `onServiceConnected` and cleared in `onServiceDisconnected`; every listener,
     * bridge and resource handler reads it at call time.
     */
    private var ftpService: FtpForegroundService? = null
    private var ftpBridge: FtpJsBridge? = null
    private var wiredBridge: WiredJsBridge? = null
    private var mtpBridge: MtpJsBridge? = null
    private var ptpBridge: PtpJsBridge? = null
    private var cacheBridge: CacheJsBridge? = null
    /**
     * Gates unbinding in `onDestroy`; it is cleared on disconnect or after unbinding, so
     * `unbindService` runs at most once per binding.
     */
    private var bound = false
    /**
     * Makes `injectBridge` idempotent: only the first call registers objects, and it is reset in
     * `onDestroy`.
     */
    private var bridgeInjected = false

    /** 当前待回传的单个 / 多选文件回调 */
    private var filePathCallback: ValueCallback<Uri>? = null
    /**
     * At most one of the two callbacks is set at a time, because both launch functions cancel any
     * pending callback before storing the new one.
     */
    private var filePathsCallback: ValueCallback<Array<Uri>>? = null

    /** 启动系统图库选择器 */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val singleCb = filePathCallback
        // Both fields are cleared before any callback runs, so each callback is answered exactly
        // once and a picker started from inside a callback begins with empty fields.
        val multiCb = filePathsCallback
        filePathCallback = null
        filePathsCallback = null

        // A cancelled or failed picker answers with null, so the page learns that the choice was
        // abandoned.
        if (result.resultCode != RESULT_OK) {
            singleCb?.onReceiveValue(null)
            multiCb?.onReceiveValue(null)
            return@registerForActivityResult
        }
        // The multi-select callback takes precedence. For example, with three picked images the
        // multi callback gets an array of three, while a single callback gets the first URI, or
        // null when the list is empty.
        val uris = extractImageUris(result.data)
        when {
            multiCb != null -> multiCb.onReceiveValue(uris.toTypedArray())
            singleCb != null -> singleCb.onReceiveValue(uris.firstOrNull())
        }
    }

    /**
     * The `?.` call means events that arrive before the bridge exists are dropped;
     * `pushStatusToPage` reuses this lambda to send the current state once the page is ready.
     */
    private val statusListener: (FtpState) -> Unit = { state ->
        ftpBridge?.pushStatusToWeb(state.toJson())
    }

    /**
     * One photo-change event from the service fans out to all four transport bridges, so every
     * page view can refresh.
     */
    private val photoChangeListener: () -> Unit = {
        ftpBridge?.pushPhotosChangedToWeb()
        wiredBridge?.pushPhotosChangedToWeb()
        mtpBridge?.pushPhotosChangedToWeb()
        ptpBridge?.pushPhotosChangedToWeb()
    }

    private val receivingListener: (String) -> Unit = { json ->
        ftpBridge?.pushPhotoReceivingToWeb(json)
    }

    /**
     * Each wired, MTP and PTP listener forwards only to its own bridge, turning the state into
     * JSON before it is pushed.
     */
    private val wiredStatusListener: (WiredState) -> Unit = { state ->
        wiredBridge?.pushStatusToWeb(state.toJson())
    }
    private val wiredReceivingListener: (String) -> Unit = { json ->
        wiredBridge?.pushReceivingToWeb(json)
    }

    private val mtpStatusListener: (com.melsadex.ftp.wired.MtpState) -> Unit = { state ->
        mtpBridge?.pushStatusToWeb(state.toJson())
    }
    private val mtpReceivingListener: (String) -> Unit = { json ->
        mtpBridge?.pushReceivingToWeb(json)
    }

    private val ptpStatusListener: (com.melsadex.ftp.wired.ptp.PtpState) -> Unit = { state ->
        ptpBridge?.pushStatusToWeb(state.toJson())
    }
    private val ptpCaptureListener: (String) -> Unit = { json ->
        ptpBridge?.pushCapturePhaseToWeb(json)
    }

    /** 主线程 Handler，用于延迟重试 USB 枚举 */
    private val enumerateHandler = Handler(Looper.getMainLooper())

    /**
     * A single daemon thread runs every routing task one at a time, in submission order, off the
     * main thread; `onDestroy` shuts it down.
     */
    private val usbRouteExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "web-usb-route").apply { isDaemon = true }
    }

    // onStart 后延迟 1.2s 再枚举一次当前已接入的 USB 设备
    private val enumerateRetryRunnable = Runnable {
        // This does nothing if the service is not bound yet; in that case `onServiceConnected`
        // performs its own enumeration.
        Log.i(TAG, "enumerate: retry after 1.2s")
        ftpService?.let { enumerateAndRouteCurrentUsbDevices(it) }
    }

    private val serviceConnection = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName?, binder: android.os.IBinder?) {
            // The cast requires the service to return its `LocalBinder`, that is, a binder from
            // the same process.
            val service = (binder as FtpForegroundService.LocalBinder).getService()
            ftpService = service
            bound = true
            // Listeners are registered before the bridges are injected and before the first status
            // push, so no event is lost once the page callbacks exist.
            ftpService!!.addStatusListener(statusListener)
            ftpService!!.addPhotoChangeListener(photoChangeListener)
            ftpService!!.addReceivingListener(receivingListener)
            ftpService!!.addWiredStatusListener(wiredStatusListener)
            ftpService!!.addWiredReceivingListener(wiredReceivingListener)
            ftpService!!.addMtpStatusListener(mtpStatusListener)
            ftpService!!.addMtpReceivingListener(mtpReceivingListener)
            ftpService!!.addPtpStatusListener(ptpStatusListener)
            ftpService!!.addPtpCaptureListener(ptpCaptureListener)
            injectBridge()
            pushStatusToPage()

            // USB attach intent 可能早于 service 连接 → 先缓存，此处补处理。
            pendingUsbDevice?.let { pd ->
                pendingUsbDevice = null
                usbRouteExecutor.execute {
                    routeUsbDevice(service, pd)
                }
            }
            // 再枚举一次当前已接入的 USB 设备
            enumerateAndRouteCurrentUsbDevices(service)
            Log.i(TAG, "FTP service bound")
        }

        // The bridges see null from here on, and `bound=false` makes `onDestroy` skip unbinding
        // and listener removal.
        override fun onServiceDisconnected(name: android.content.ComponentName?) {
            ftpService = null
            bound = false
        }
    }

    /**
     * Holds at most one device: a second attach before binding replaces the first.
     */
    private var pendingUsbDevice: UsbDevice? = null

    /**
     * 扫描当前已接入的 USB 设备，逐个交给 routeUsbDevice 路由到正确的管理器。
     */
    private fun enumerateAndRouteCurrentUsbDevices(service: com.melsadex.ftp.service.FtpForegroundService) {
        // The method returns without routing anything if the USB system service is unavailable.
        val usbManager = getSystemService(USB_SERVICE) as? android.hardware.usb.UsbManager ?: return
        val devices = usbManager.deviceList.values
        for (dev in devices) {
            val name = dev.deviceName
            val vid = dev.vendorId
            val hasPerm = usbManager.hasPermission(dev)
            // The VID is logged as four hex digits, for example 1356 prints as 0x054C. Permission
            // is only logged here, because routing runs whether or not it is granted.
            Log.i(TAG, "enumerate: $name VID=0x${"%04X".format(vid)} hasPerm=$hasPerm")
            usbRouteExecutor.execute {
                routeUsbDevice(service, dev)
            }
        }
    }

    private fun handleUsbAttachIntent(intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        // From API 33 the typed overload is used; older releases fall back to the deprecated
        // untyped call.
        val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
        if (device == null) return
        // Reads the field into a local once, so the queued task uses the service seen at this
        // moment. Without a service the device waits in `pendingUsbDevice`.
        val svc = ftpService
        if (svc != null) {
            usbRouteExecutor.execute { routeUsbDevice(svc, device) }
        } else {
            pendingUsbDevice = device
        }
    }

    /**
     * 按 PTP 接管状态 + VID 白名单把 USB 设备交给正确的管理器。
     */
    private fun routeUsbDevice(
        service: com.melsadex.ftp.service.FtpForegroundService,
        device: UsbDevice,
    ) {
        // Checked first, so a device under a PTP remote session never reaches the MSC or MTP
        // managers.
        if (service.ptpManager.isHoldingDevice(device)) {
            // PTP 远控会话正占用该设备
            Log.i(TAG, "USB route skipped: PTP remote session is holding ${device.deviceName}")
            return
        }
        val mtpMgr = service.mtpManager
        val wiredMgr = service.wiredManager
        // The order decides the route. A device reporting mass storage goes only to the wired
        // manager, even if its VID is listed. A listed VID that is not mass storage goes only to
        // MTP. Any other device is offered to both managers, wired first.
        when {
            mtpMgr.isMassStorage(device) -> {
                Log.i(TAG, "USB route -> MSC storage: ${device.deviceName}")
                wiredMgr.onDeviceAttached(device)
            }
            device.vendorId in knownMtpVids -> {
                Log.i(TAG, "USB route -> MTP camera (skip MSC, suppress libaums noise): ${device.deviceName}")
                mtpMgr.onDeviceAttached(device)
            }
            else -> {
                Log.i(TAG, "USB route -> MTP camera (also try MSC as fallback): ${device.deviceName}")
                wiredMgr.onDeviceAttached(device)
                mtpMgr.onDeviceAttached(device)
            }
        }
    }

    /**
     * 已知用 MTP 协议的相机 VID。
     * 这些设备只交给 MTP 处理，不走 libaums 的 MSC 流程。
     */
    private val knownMtpVids = setOf(
        0x054C, // Sony
        0x04A9, // Canon
        0x04B0, // Nikon
        0x04CB, // Fujifilm
        0x04DA, // Panasonic
        0x07B4, // Olympus
        0x05CA, // Ricoh
        0x06E1,
        0x0A17, // Pentax
        0x2672, // GoPro
        0x2CA3, // DJI
    )

    /**
     * Binding completes asynchronously on the main thread, so when the attach intent is handled at
     * the end, `ftpService` is still null and the device is cached for `onServiceConnected`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        // The layout extends under a transparent status bar with dark icons;
        // `getStatusBarHeightDp` lets the page read that inset.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_web)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        // Remote WebView debugging is turned on only in debug builds.
        DWebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        setupWebView()
        checkPermissions()
        startAndBindFtpService()
        handleUsbAttachIntent(intent)
    }

    /**
     * Attach intents delivered to an already running instance are routed the same way as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleUsbAttachIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        ApkUpdater.attach(this)
        // 延迟重新枚举一次当前 USB 设备
        enumerateHandler.postDelayed(enumerateRetryRunnable, 1200L)
    }

    override fun onStop() {
        super.onStop()
        enumerateHandler.removeCallbacks(enumerateRetryRunnable)
    }

    override fun onResume() {
        super.onResume()
        ApkUpdater.resume()
    }

    private fun setupWebView() {
        val settings = webView.settings
        // JavaScript and DOM storage are needed for the bridges and the web app. `textZoom=100`
        // keeps the system font scale from resizing the page.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.textZoom = 100

        // A plain `@JavascriptInterface` object registered under `photoLiveUi`, separate from the
        // DSBridge namespaces.
        webView.addJavascriptInterface(NativeUiBridge(), "photoLiveUi")

        webView.webViewClient = FtpWebViewClient()
        webView.webChromeClient = createFileChooserChromeClient()
        // Window properties do not survive navigation, so the flag and the bridges are applied
        // again on page start and page finish.
        markPhotoLiveAppShell()
        injectBridge()

        // 把启动 Intent 的 initial_tab 透传到 Web 首页
        val initialTab = intent?.getStringExtra(EXTRA_INITIAL_TAB)
        var url = WebViewUrls.getUrl(this)
        // For example, a base ending in `index.html#` with tab `ptp` becomes
        // `index.html#/pages/wired-console/index?tab=ptp`.
        if (!initialTab.isNullOrBlank()) {
            url = appendHashRoute(url, "/pages/wired-console/index", initialTab)
        }
        Log.i(TAG, "Loading WebView URL: $url (DEBUG=${BuildConfig.DEBUG}, initialTab=$initialTab)")
        // DEBUG 包在屏幕上显示当前 URL
        if (BuildConfig.DEBUG) {
            Toast.makeText(this, "WebView: $url", Toast.LENGTH_LONG).show()
        }
        webView.loadUrl(url)
    }

    /** 拼接 hash 路由带 query 参数。已有 ?... → 用 &，否则用 ?。 */
    private fun appendHashRoute(baseUrl: String, route: String, tab: String): String {
        val r = if (route.startsWith("/")) route else "/$route"
        // The check finds a `?` anywhere in the base, including before the hash, and then joins
        // the tab with `&`.
        val sep = if (baseUrl.contains("?")) "&" else "?"
        return "${baseUrl}$r${sep}tab=$tab"
    }

    private fun injectBridge() {
        // Later calls from `onServiceConnected`, `onPageStarted` and `onPageFinished` return here,
        // so each namespace is registered once per activity.
        if (bridgeInjected) return
        if (ftpBridge == null) {
            // The emitter calls the page handler only if it is defined. The event goes in single
            // quotes and the payload is inserted as raw JSON, for example
            // `window.__onNativeFtpEvent('e',{"a":1})`.
            ftpBridge = FtpJsBridge(
                { ftpService },
                { event, payload ->
                    val js = "javascript:window.__onNativeFtpEvent && window.__onNativeFtpEvent('$event',$payload)"
                    webView.evaluateJavascript(js, null)
                }
            )
        }
        // Page code reaches this bridge through the `ftp` namespace; the other bridges follow the
        // same pattern under their own names.
        webView.addJavascriptObject(ftpBridge, "ftp")
        if (wiredBridge == null) {
            wiredBridge = WiredJsBridge(
                { ftpService },
                { event, payload ->
                    val js = "javascript:window.__onNativeWiredEvent && window.__onNativeWiredEvent('$event',$payload)"
                    webView.evaluateJavascript(js, null)
                }
            )
        }
        webView.addJavascriptObject(wiredBridge, "wired")
        if (mtpBridge == null) {
            mtpBridge = MtpJsBridge(
                { ftpService },
                { event, payload ->
                    val js = "javascript:window.__onNativeMtpEvent && window.__onNativeMtpEvent('$event',$payload)"
                    webView.evaluateJavascript(js, null)
                }
            )
        }
        webView.addJavascriptObject(mtpBridge, "mtp")
        if (ptpBridge == null) {
            ptpBridge = PtpJsBridge(
                { ftpService },
                { event, payload ->
                    val js = "javascript:window.__onNativePtpEvent && window.__onNativePtpEvent('$event',$payload)"
                    webView.evaluateJavascript(js, null)
                }
            )
        }
        webView.addJavascriptObject(ptpBridge, "ptp")
        if (cacheBridge == null) {
            // This bridge keeps the activity and the WebView and is released in `onDestroy`.
            cacheBridge = CacheJsBridge(this, webView)
        }
        webView.addJavascriptObject(cacheBridge, "cache")
        webView.addJavascriptObject(UpdateJsBridge(), "appUpdate")
        bridgeInjected = true
        Log.i(TAG, "DSBridge injected (ftp/wired/mtp/ptp/cache)")
    }

    private fun pushStatusToPage() {
        // Reuses the status listener's JSON path; before binding this does nothing.
        ftpService?.let { statusListener(it.state) }
    }

    private fun markPhotoLiveAppShell() {
        webView.evaluateJavascript("window.__PHOTOLIVE_APP__=true;", null)
    }

    private fun startAndBindFtpService() {
        val intent = Intent(this, FtpForegroundService::class.java)
        // From API 26 a background start needs `startForegroundService`, and Android then expects
        // the service to call `startForeground` promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        // bound is set here too, so onDestroy unbinds even before onServiceConnected has run.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun checkPermissions() {
        val perms = mutableListOf<String>()
        perms.add(Manifest.permission.INTERNET)
        perms.add(Manifest.permission.ACCESS_NETWORK_STATE)
        perms.add(Manifest.permission.ACCESS_WIFI_STATE)
        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // These two permissions exist only from API 33, so they are requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        }

        perms.add(Manifest.permission.ACCESS_FINE_LOCATION)

        // Only permissions not yet granted are requested, all in one request; when none are
        // missing, no dialog is shown.
        val needRequest = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needRequest.toTypedArray(), 2001)
        }
    }

    override fun onDestroy() {
        // Listeners are removed before unbinding so the service stops calling into bridges whose
        // WebView is about to be destroyed.
        ApkUpdater.detach(this)
        if (bound) {
            ftpService?.removeStatusListener(statusListener)
            ftpService?.removePhotoChangeListener(photoChangeListener)
            ftpService?.removeReceivingListener(receivingListener)
            ftpService?.removeWiredStatusListener(wiredStatusListener)
            ftpService?.removeWiredReceivingListener(wiredReceivingListener)
            ftpService?.removeMtpStatusListener(mtpStatusListener)
            ftpService?.removeMtpReceivingListener(mtpReceivingListener)
            ftpService?.removePtpStatusListener(ptpStatusListener)
            ftpService?.removePtpCaptureListener(ptpCaptureListener)
            unbindService(serviceConnection)
            bound = false
        }
        webView.destroy()
        // `shutdownNow` discards routing tasks that are still queued.
        usbRouteExecutor.shutdownNow()
        cacheBridge?.release(); cacheBridge = null
        bridgeInjected = false
        super.onDestroy()
    }

    /** 从系统图库 Intent 中抽取所有返回的 URI（兼容单选 / 多选）。 */
    private fun extractImageUris(data: Intent?): List<Uri> {
        val uris = mutableListOf<Uri>()
        // A null result yields an empty list, which becomes an empty array for multi-select or
        // null for single-select.
        if (data == null) return uris
        // Single picks usually fill `data` and multiple picks fill `clipData`; both are read so
        // that either form is handled.
        data.data?.let { uris.add(it) }
        data.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        }
        return uris
    }

    /** 单选回传系统图库 URI。 */
    internal fun launchImagePickerSingle(callback: ValueCallback<Uri>?): Boolean {
        // A null callback returns false without opening a picker and leaves any pending callback
        // as it is.
        if (callback == null) return false
        // Any earlier request still waiting is answered with null first, so the WebView never
        // holds an unanswered callback.
        cancelPendingFileCallbacks()
        filePathCallback = callback
        return launchImagePickerIntent()
    }

    /** 多选回传系统图库 URI 数组。 */
    internal fun launchImagePickerMultiple(callback: ValueCallback<Array<Uri>>?): Boolean {
        if (callback == null) return false
        cancelPendingFileCallbacks()
        filePathsCallback = callback
        return launchImagePickerIntent()
    }

    private fun cancelPendingFileCallbacks() {
        filePathCallback?.onReceiveValue(null)
        filePathsCallback?.onReceiveValue(null)
        filePathCallback = null
        filePathsCallback = null
    }

    /** 调起系统图库选择器，返回 true 表示已成功发起。 */
    private fun launchImagePickerIntent(): Boolean {
        // Multiple selection is always allowed; single-select callers receive only the first URI.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // If the launch throws, the stored callbacks are answered with null and false is returned.
        return try {
            fileChooserLauncher.launch(
                Intent.createChooser(intent, getString(R.string.web_pick_images))
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "launchImagePickerIntent: ${e.message}")
            cancelPendingFileCallbacks()
            false
        }
    }

    private fun createFileChooserChromeClient(): WebFileChooserChromeClient {
        // Adapts the chrome client's picker host to the two launch functions; their boolean
        // results are not used here.
        return object : WebFileChooserChromeClient(object : WebFileChooserChromeClient.PickerHost {
            override fun onOpenFileChooser(callback: ValueCallback<Uri>) {
                launchImagePickerSingle(callback)
            }

            override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>) {
                launchImagePickerMultiple(callback)
            }
        }) {}
    }

    override fun onBackPressed() {
        // Back first walks the WebView history; at its root a hint is shown and the default back
        // handling runs.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            Toast.makeText(this, R.string.web_back_hint, Toast.LENGTH_SHORT).show()
            super.onBackPressed()
        }
    }

    private inner class FtpWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load every URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        /**
         * Both overloads use the same order: assets first, then local photo previews, then the
         * default loader.
         */
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            AssetsResourceHandler.maybeServe(this@WebActivity, url)?.let { return it }
            return interceptPhotoPreview(url) ?: super.shouldInterceptRequest(view, url)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url?.toString()
            AssetsResourceHandler.maybeServe(this@WebActivity, url)?.let { return it }
            return interceptPhotoPreview(url) ?: super.shouldInterceptRequest(view, request)
        }

        private fun interceptPhotoPreview(url: String?): WebResourceResponse? {
            // Before binding, the service is null, so null photo and thumbnail directories are
            // passed to the handler.
            val ftp = ftpService
            return LocalPhotoResourceHandler.maybeServe(ftp?.getPhotosDir(), url, ftp?.getThumbCacheDir())
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
            // 加载阶段先标记 App Shell 并注入桥
            markPhotoLiveAppShell()
            injectBridge()
        }

        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = View.GONE
            injectBridge()
            markPhotoLiveAppShell()
            // 页面就绪后推送当前 FTP 状态
            pushStatusToPage()
        }
    }

    private inner class NativeUiBridge {
        /** 读取 Android 系统状态栏高度（px→dp） */
        @JavascriptInterface
        fun getStatusBarHeightDp(): Int {
            // Falls back to 24 when the system dimension is missing. The pixel value is divided by
            // density and truncated, for example 63 px at density 2.625 gives 24.
            val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId <= 0) return 24
            val px = resources.getDimensionPixelSize(resId)
            val density = resources.displayMetrics.density
            return (px / density).toInt()
        }
    }

    /**
     * Callers put a String under `EXTRA_INITIAL_TAB` in the launch intent; `setupWebView` adds it
     * to the start URL when it is not blank.
     */
    companion object {
        /**
         * 启动 Intent Extra（String）：指定首页 initial tab。
         */
        const val EXTRA_INITIAL_TAB = "initial_tab"
    }
}
