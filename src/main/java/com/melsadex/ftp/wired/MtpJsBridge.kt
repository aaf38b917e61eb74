/*
 * Lets the WebView page read and control wired camera import through DSBridge. Each call looks up
 * the service's MtpTransferManager afresh through serviceProvider, so with no service it answers
 * {success:false, message:"service not bound"} instead of crashing. getStatus and getConfig answer
 * directly on the calling thread. The other calls queue on one I/O thread, run in order, and post
 * their reply to the main looper. scanAndImport adds a 3-second window that replays the last
 * count, and may first feed attached USB devices to the managers. The push methods go the other
 * way, posting named events to the page through onPushToWeb.
 */
package com.melsadex.ftp.wired

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.melsadex.ftp.service.FtpForegroundService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * 暴露给 WebView 的「有线连接」JS 桥，基于 DSBridge。
 *
 * method 列表：
 *   - getStatus()         → 同步返回当前连接/接收状态快照（MtpState.toJson()）
 *   - getConfig()         → 返回 {targetDir, autoImport, usbHostSupported}
 *   - enable()            → 开启自动导入
 *   - disable()           → 关闭自动导入
 *   - setAutoImport({enabled: bool}) → 设置自动导入
 *   - scanAndImport()     → 手动拉取当前相机照片到本机
 *   - listDevices()       → 返回当前已识别的相机列表
 *
 * 耗时操作在 I/O 线程跑；dsbridge complete 一律 post 回主线程。
 */
class MtpJsBridge(
    private val serviceProvider: () -> FtpForegroundService?,
    private val onPushToWeb: (String, String) -> Unit
) {
    private val TAG = "MtpJsBridge"
    /**
     * One thread, so enable, disable and setAutoImport take effect in the order the page sent
     * them, and two scans never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The manager is looked up on every call rather than stored, so it follows the service as it
     * is bound, rebound or gone.
     */
    private fun manager(): MtpTransferManager? = serviceProvider()?.mtpManager

    // ---- 同步方法 ----

    /** 同步返回当前 MtpState 快照 */
    @JavascriptInterface
    fun getStatus(msg: Any?): String {
        // This runs on whichever thread the bridge calls it from, not the I/O thread. The result
        // is returned directly rather than through a handler.
        return manager()?.state?.toJson() ?: errorJson("service not bound")
    }

    /** 返回 {targetDir, autoImport, usbHostSupported} */
    @JavascriptInterface
    fun getConfig(msg: Any?): String {
        val mgr = manager() ?: return errorJson("service not bound")
        val st = mgr.state
        return JSONObject().apply {
            put("targetDir", st.targetDir)
            put("autoImport", st.autoImport)
            put("usbHostSupported", st.usbHostSupported)
        }.toString()
    }

    // ---- 异步开关 ----

    /** 打开 autoImport */
    @JavascriptInterface
    fun enable(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                // Throwing here lets the catch turn an unbound service into the usual error reply.
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                mgr.setAutoImport(true)
                // okResult also embeds the full state after the change, so the page need not call
                // getStatus again.
                complete(handler, okResult("enabled", true))
            } catch (e: Exception) {
                Log.e(TAG, "enable: ${e.message}")
                complete(handler, errorJson(e.message ?: "enable failed"))
            }
        }
    }

    /** 关闭 autoImport */
    @JavascriptInterface
    fun disable(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                mgr.setAutoImport(false)
                complete(handler, okResult("disabled", true))
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "disable failed"))
            }
        }
    }

    /** 单独设置 autoImport；msg: {enabled: bool} */
    @JavascriptInterface
    fun setAutoImport(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                // A missing or blank msg becomes an empty object, so enabled falls back to true
                // and a bare setAutoImport() turns import on. A msg that is not valid JSON throws
                // and is answered with an error.
                val obj = parseObject(msg) ?: JSONObject()
                val enabled = obj.optBoolean("enabled", true)
                mgr.setAutoImport(enabled)
                complete(handler, okResult("enabled", enabled))
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "setAutoImport failed"))
            }
        }
    }

    /** 按时间窗合并重复调用：3s 内多次调用直接返回上一次结果，避免并发重复导入。 */
    @Volatile
    private var lastScanAtMs = 0L
    @Volatile
    private var lastScanImported = 0
    /**
     * Example: a scan starts at uptime 10000 ms. A call at 12500 gives 2500 < 3000, so it replays
     * the last count. A call at 13000 gives 3000, which is not below 3000, so it scans again.
     */
    private val SCAN_DEBOUNCE_MS = 3000L

    /** 手动导入当前已连接相机的照片；返回 {success, imported} */
    @JavascriptInterface
    fun scanAndImport(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                // uptimeMillis never goes backward, so wall-clock changes cannot open or close the
                // window.
                val now = android.os.SystemClock.uptimeMillis()
                if (now - lastScanAtMs < SCAN_DEBOUNCE_MS) {
                    Log.i(TAG, "scanAndImport: debounced, return lastImported=$lastScanImported")
                    complete(handler, JSONObject().apply {
                        put("success", true); put("imported", lastScanImported); put("debounced", true)
                    }.toString())
                    // This only leaves the executor task. A replayed reply carries
                    // "debounced":true, so the page can tell it from a fresh scan.
                    return@execute
                }
                // The time is stamped before the scan runs, so the window counts from when this
                // scan started, not when it finished.
                lastScanAtMs = now
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                // The service itself is needed for its UsbManager and its wiredManager.
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                // 尚无已识别设备时，主动枚举 USB 设备：大容量存储交给有线管理器，其余交给 MTP 管理器。
                if (mgr.state.deviceCount == 0) {
                    val um = svc.getSystemService(Context.USB_SERVICE) as? UsbManager
                    val wired = svc.wiredManager
                    // If the USB service is missing or of another type, the safe cast gives null.
                    // Nothing is enumerated and the scan still runs.
                    um?.deviceList?.values?.forEach { dev ->
                        Log.i(TAG, "scanAndImport: enumerate 喂 device ${dev.deviceName}")
                        // isMassStorage routes each device to exactly one of the two managers.
                        if (mgr.isMassStorage(dev)) wired.onDeviceAttached(dev) else mgr.onDeviceAttached(dev)
                    }
                }
                val n = mgr.scanAndImport()
                // This count is what calls inside the next 3-second window receive.
                lastScanImported = n
                complete(handler, JSONObject().apply { put("success", true); put("imported", n) }.toString())
            } catch (e: Exception) {
                Log.e(TAG, "scanAndImport: ${e.message}")
                complete(handler, errorJson(e.message ?: "scanAndImport failed"))
            }
        }
    }

    /** 返回当前已识别相机列表：{success, deviceCount, deviceConnected, devices:[{name,vendorId,productId,storageLabel,connected}]} */
    @JavascriptInterface
    fun listDevices(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                val st = mgr.state
                val obj = JSONObject().apply {
                    put("success", true)
                    put("deviceConnected", st.deviceConnected)
                    put("deviceCount", st.deviceCount)
                    // Each MtpDeviceInfo becomes one object with the same five fields. An empty
                    // device list gives "devices":[].
                    val arr = st.devices.map { d ->
                        JSONObject().apply {
                            put("name", d.name)
                            put("vendorId", d.vendorId)
                            put("productId", d.productId)
                            put("storageLabel", d.storageLabel)
                            put("connected", d.connected)
                        }
                    }
                    put("devices", JSONArray(arr))
                }
                complete(handler, obj.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "listDevices failed"))
            }
        }
    }

    // ---- 主动推页面 ----

    /** 把链路状态通过 onPushToWeb 推给 web。 */
    fun pushStatusToWeb(json: String) {
        // Posting to the main looper means onPushToWeb runs on the main thread whatever thread the
        // caller is on. The page receives the event as onMtpStatusChanged.
        mainHandler.post { onPushToWeb("onMtpStatusChanged", json) }
    }

    /** 通知页面照片已变化；payload 为 null。 */
    fun pushPhotosChangedToWeb() {
        // The payload is the four-character string "null", which is JSON null, not a Kotlin null.
        mainHandler.post { onPushToWeb("onPhotosChanged", "null") }
    }

    /** 把导入进度推给页面 */
    fun pushReceivingToWeb(json: String) {
        mainHandler.post { onPushToWeb("onMtpReceiving", json) }
    }

    // ---- 工具 ----

    private fun complete(handler: CompletionHandler<String>, value: String) {
        // dsbridge complete 在主线程回调。
        mainHandler.post { handler.complete(value) }
    }

    /**
     * A JSONObject passes through unchanged. Any other non-null value is parsed from its string
     * form, and a parse failure throws JSONException, which every caller turns into an error
     * reply.
     */
    private fun parseObject(msg: Any?): JSONObject? = when (msg) {
        null -> null
        is JSONObject -> msg
        is String -> if (msg.isBlank()) null else JSONObject(msg)
        else -> JSONObject(msg.toString())
    }

    private fun okResult(key: String, value: Boolean): String = JSONObject().apply {
        put("success", true)
        put(key, value)
        // With no service the status becomes an empty object, so the key is still present.
        put("status", JSONObject(manager()?.state?.toJson() ?: "{}"))
    }.toString()

    private fun errorJson(message: String): String = JSONObject().apply {
        put("success", false)
        put("message", message)
    }.toString()
}
