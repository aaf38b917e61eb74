/*
 * Exposes the wired-import manager of a bound foreground service to web pages through DSBridge.
 * Synchronous calls read the manager's current state and return JSON right away, while
 * asynchronous calls run one at a time on a single background executor and post their result back
 * to the main thread through the completion handler. Every reply is a JSON string with a success
 * flag, and failures, including an unbound service, become a message rather than an exception. The
 * push methods let native code send named events to the page, also via the main thread.
 */
package com.melsadex.ftp.wired

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.melsadex.ftp.service.FtpForegroundService
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import wendu.dsbridge.CompletionHandler

/**
 * DSBridge 桥对象。
 *
 * 异步方法在后台线程执行，结果通过主线程回调给 JS。
 */
class WiredJsBridge(
    private val serviceProvider: () -> FtpForegroundService?,
    private val onPushToWeb: (eventName: String, jsonArg: String) -> Unit
) {
    private val TAG = "WiredJsBridge"
    /**
     * Uses a single worker thread, so async requests run in arrival order and never overlap each
     * other.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looks the service up again on each call, so it sees a service that is bound or unbound
     * later; it returns null when none is bound.
     */
    private fun manager() = serviceProvider()?.wiredManager

    @JavascriptInterface
    fun getStatus(@Suppress("UNUSED_PARAMETER") msg: Any?): String {
        // Answers synchronously without queuing on io, so it never waits behind pending async
        // work.
        val mgr = manager() ?: return errorJson("service not bound")
        return mgr.state.toJson()
    }

    @JavascriptInterface
    fun getConfig(@Suppress("UNUSED_PARAMETER") msg: Any?): String {
        val mgr = manager() ?: return errorJson("service not bound")
        val state = mgr.state
        val obj = JSONObject()
        obj.put("targetDir", state.targetDir)
        obj.put("autoImport", state.autoImport)
        obj.put("usbHostSupported", state.usbHostSupported)
        return obj.toString()
    }

    @JavascriptInterface
    fun enable(@Suppress("UNUSED_PARAMETER") msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                // Throwing here sends the unbound case into the same catch as any other failure,
                // so the page always gets a reply.
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                mgr.setAutoImport(true)
                // okResult reads the state again after the change, so the reply's status already
                // reflects the new flag.
                complete(handler, okResult("enabled", true))
            } catch (e: Exception) {
                Log.e(TAG, "enable: ${e.message}")
                complete(handler, errorJson(e.message ?: "enable failed"))
            }
        }
    }

    @JavascriptInterface
    fun disable(@Suppress("UNUSED_PARAMETER") msg: Any?, handler: CompletionHandler<String>) {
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

    @JavascriptInterface
    fun setAutoImport(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                // A null or blank msg gives an empty object, so enabled falls back to true, while
                // msg {"enabled":false} turns auto-import off.
                val args = parseObject(msg) ?: JSONObject()
                val enabled = args.optBoolean("enabled", true)
                mgr.setAutoImport(enabled)
                complete(handler, okResult("enabled", enabled))
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "setAutoImport failed"))
            }
        }
    }

    @JavascriptInterface
    fun scanAndImport(@Suppress("UNUSED_PARAMETER") msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                // This blocks the io thread until the manager returns its count, so any later
                // async request queues behind a long scan.
                val n = mgr.scanAndImport()
                val result = JSONObject()
                result.put("success", true)
                result.put("imported", n)
                complete(handler, result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "scanAndImport: ${e.message}")
                complete(handler, errorJson(e.message ?: "scanAndImport failed"))
            }
        }
    }

    @JavascriptInterface
    fun listDevices(@Suppress("UNUSED_PARAMETER") msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val mgr = manager() ?: throw IllegalStateException("service not bound")
                val state = mgr.state
                // Builds the device list in its own shape here instead of reusing the state's
                // toJson output.
                val obj = JSONObject()
                obj.put("success", true)
                obj.put("deviceMounted", state.deviceMounted)
                obj.put("deviceCount", state.deviceCount)
                val arr = JSONArray()
                state.devices.forEach { d ->
                    arr.put(JSONObject().apply {
                        put("name", d.name)
                        put("vendorId", d.vendorId)
                        put("productId", d.productId)
                        put("volumeLabel", d.volumeLabel)
                        put("mounted", d.mounted)
                    })
                }
                obj.put("devices", arr)
                complete(handler, obj.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "listDevices failed"))
            }
        }
    }

    /** 主动推送 onWiredStatusChanged 给 H5 */
    fun pushStatusToWeb(json: String) {
        // Posted to the main looper so onPushToWeb runs on the UI thread whichever thread calls
        // this.
        mainHandler.post {
            onPushToWeb("onWiredStatusChanged", json)
        }
    }

    /** 主动推送 onPhotosChanged 给 H5 */
    fun pushPhotosChangedToWeb() {
        mainHandler.post {
            // Sends the literal JSON null as the argument because this event carries no payload.
            onPushToWeb("onPhotosChanged", "null")
        }
    }

    /** 主动推送 onWiredReceiving 给 H5 */
    fun pushReceivingToWeb(json: String) {
        mainHandler.post {
            onPushToWeb("onWiredReceiving", json)
        }
    }

    private fun complete(handler: CompletionHandler<String>, value: String) {
        // Hands the result to the main thread; the posts keep the order in which the io tasks
        // finished.
        mainHandler.post { handler.complete(value) }
    }

    /**
     * Takes a JSONObject as it is, parses a string, and parses the toString of anything else; null
     * or blank gives null, and malformed text throws JSONException, which the callers catch.
     */
    private fun parseObject(msg: Any?): JSONObject? {
        if (msg == null) return null
        return when (msg) {
            is JSONObject -> msg
            is String -> if (msg.isBlank()) null else JSONObject(msg)
            else -> JSONObject(msg.toString())
        }
    }

    private fun okResult(key: String, value: Boolean): String {
        val obj = JSONObject()
        obj.put("success", true)
        obj.put(key, value)
        // Nests the full state as an object; with no bound service it falls back to an empty
        // object.
        obj.put("status", JSONObject(manager()?.state?.toJson() ?: "{}"))
        return obj.toString()
    }

    /**
     * The failure shape shared by every method: success false plus a readable message.
     */
    private fun errorJson(message: String): String {
        val obj = JSONObject()
        obj.put("success", false)
        obj.put("message", message)
        return obj.toString()
    }
}
