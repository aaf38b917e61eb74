/*
 * Exposes PTP camera control to a web page through DSBridge, with each call answering in a JSON
 * object that carries a "success" flag. Simple queries answer at once on the calling thread.
 * Camera operations run on a background pool and later hand their result to a CompletionHandler on
 * the main thread. The camera manager is looked up through the service provider on every call, so
 * an unbound service becomes a "service not bound" error rather than a crash. The push methods let
 * native code send status, capture-phase and photo-change events to the page, also on the main
 * thread.
 */
package com.melsadex.ftp.wired.ptp

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.melsadex.ftp.service.FtpForegroundService
import org.json.JSONArray
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** DSBridge 供 Web 页调用的 PTP 方法。 */
class PtpJsBridge(
    private val serviceProvider: () -> FtpForegroundService?,
    private val onPushToWeb: (method: String, jsonArg: String?) -> Unit
) {
    private val TAG = "PtpJsBridge"
    /**
     * A cached pool starts threads as concurrent calls need them, so a slow capture does not hold
     * up a status or disconnect request. The threads are daemon threads named "ptp-bridge".
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ptp-bridge").apply { isDaemon = true }
    }
    /**
     * Every completion and every push is posted through this handler, so the page's callbacks
     * always run on the main thread, whichever pool thread produced the result.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The manager is not cached, so a service that has been re-bound is picked up on the next
     * call. The result is null when the provider returns null or the service has no manager.
     */
    private fun manager(): PtpCameraManager? = serviceProvider()?.ptpManager

    @Suppress("unused")
    @JavascriptInterface
    fun getStatus(msg: Any?): String =
        manager()?.state?.toJson() ?: errorJson("service not bound")

    @Suppress("unused")
    @JavascriptInterface
    fun ensureAlive(msg: Any?): String {
        // This is fire-and-forget. Any exception is swallowed by runCatching, and success is
        // returned before the task has even run, so it only means the work was queued.
        io.execute {
            runCatching { manager()?.ensureAlive() }
        }
        return JSONObject().apply { put("success", true) }.toString()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getLog(msg: Any?): String =
        JSONObject().apply { put("text", PtpLog.snapshot()) }.toString()

    @Suppress("unused")
    @JavascriptInterface
    fun clearLog(msg: Any?): String {
        PtpLog.clear()
        return JSONObject().apply { put("success", true) }.toString()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun connect(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                val ok = serviceProvider()?.takeOverCameraForPtp() ?: false
                if (!ok) {
                    val error = m.state.lastError
                    // When the manager recorded no reason, a fixed message is reported instead.
                    complete(handler, errorJson(error.ifBlank { "未找到 PTP 相机或连接失败" }))
                    return@execute
                }
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                Log.e(TAG, "connect: ${e.message}", e)
                complete(handler, errorJson(e.message ?: "connect failed"))
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun disconnect(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                // The disconnect is refused while a photo transfer is still in progress, and
                // nothing is released.
                if (!m.canDisconnect()) {
                    complete(handler, errorJson("照片正在传输，请等传输完成后再断开"))
                    return@execute
                }
                // The manager's own disconnect runs only when the left side is null, for example
                // when the service has gone away.
                serviceProvider()?.releaseCameraFromPtp(true)
                    ?: m.disconnect(true)
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                // Unlike connect and capture, failures here are returned to the page without being
                // written to Logcat.
                complete(handler, errorJson(e.message ?: "disconnect failed"))
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun capture(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                val ok = m.capture()
                if (!ok) {
                    complete(handler, errorJson(m.state.lastError.ifBlank { "拍摄失败" }))
                    return@execute
                }
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                Log.e(TAG, "capture: ${e.message}", e)
                complete(handler, errorJson(e.message ?: "capture failed"))
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setAutoFetch(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                // A missing or blank argument becomes an empty object, so "enabled" defaults to
                // true.
                val json = parseObject(msg) ?: JSONObject()
                val enabled = json.optBoolean("enabled", true)
                m.setAutoFetch(enabled)
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("enabled", enabled)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "setAutoFetch failed"))
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setCaptureProfile(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                val useStandard = json.optBoolean("useStandard", true)
                // vendorOpcode defaults to 0. Each vendorParams entry goes through optInt, so [4,
                // "7", null] becomes [4, 7, 0].
                val opcode = json.optInt("vendorOpcode", 0)
                val paramsArr: JSONArray? = json.optJSONArray("vendorParams")
                val params = ArrayList<Int>()
                if (paramsArr != null) {
                    for (i in 0 until paramsArr.length()) {
                        params.add(paramsArr.optInt(i, 0))
                    }
                }
                m.setCaptureProfile(PtpConstants.CaptureProfile(useStandard, opcode, params))
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "setCaptureProfile failed"))
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun fetchNewObjects(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val m = manager() ?: throw IllegalStateException("service not bound")
                // The returned value is placed unchanged in the "found" field of the reply.
                val found = m.fetchNewObjects()
                complete(handler, JSONObject().apply {
                    put("success", true)
                    put("found", found)
                    put("status", JSONObject(m.state.toJson()))
                }.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "fetchNewObjects failed"))
            }
        }
    }

    /**
     * The status JSON is forwarded to the page unchanged as the argument of onPtpStatusChanged.
     */
    fun pushStatusToWeb(json: String) {
        mainHandler.post {
            onPushToWeb("onPtpStatusChanged", json)
        }
    }

    fun pushPhotosChangedToWeb() {
        mainHandler.post {
            // The literal string "null" is passed so the page receives a JSON null argument.
            onPushToWeb("onPhotosChanged", "null")
        }
    }

    fun pushCapturePhaseToWeb(json: String) {
        mainHandler.post {
            onPushToWeb("onPtpCapturePhase", json)
        }
    }

    private fun complete(handler: CompletionHandler<String>, value: String) {
        // The handler is called on the main thread, not on the io thread that produced the value.
        mainHandler.post { handler.complete(value) }
    }

    /** Accepts a JSONObject, a JSON string or any object whose toString() is JSON; blank or null gives null. */
    private fun parseObject(msg: Any?): JSONObject? = when (msg) {
        // Malformed JSON in the other branches throws JSONException. The callers' catch blocks
        // turn that into an error reply.
        null -> null
        is JSONObject -> msg
        is String -> if (msg.isBlank()) null else JSONObject(msg)
        else -> JSONObject(msg.toString())
    }

    /**
     * Errors use the same "success" key as successful replies, with the reason under "message".
     */
    private fun errorJson(message: String): String =
        JSONObject().apply {
            put("success", false)
            put("message", message)
        }.toString()
}
