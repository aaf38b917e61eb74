/*
 * Reports and clears the app's cache for JavaScript in a WebView. Both calls hand their work to
 * one daemon I/O thread, so size walks and deletions run one at a time in the order they were
 * queued. Each reply is posted back to the main looper before the CompletionHandler sees it. clear
 * first clears the WebView's HTTP cache on the main thread, then queues the disk deletion, whose
 * reply carries the size measured after deletion. release stops the I/O thread, after which no
 * further task can be queued.
 */
package com.melsadex.ftp.web.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.WebView
import java.io.File
import java.util.concurrent.Executors
import kotlin.io.deleteRecursively
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * 暴露给 WebView 的「缓存管理」JS 桥：查询缓存大小 / 清理缓存。
 *
 * 文件遍历 / 清理走独立 I/O 线程。
 */
class CacheJsBridge(private val context: Context, private val webView: WebView?) {

    private val tag = "CacheJsBridge"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread means a getInfo queued behind a clear measures only after the deletion has
     * finished. The thread is marked daemon.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "cache-bridge").apply { isDaemon = true } }

    /** getInfo() → {success:true, bytes:Long} ；失败 {success:false, message} */
    @JavascriptInterface
    fun getInfo(msg: Any?, handler: CompletionHandler<String>) {
        // The directory walk runs off the calling thread. Any exception, including one from
        // building the JSON, becomes {success:false, message}, so the page still gets an answer.
        io.execute {
            try {
                complete(handler, infoJson())
            } catch (e: Exception) {
                Log.e(tag, "getInfo failed: ${e.message}")
                complete(handler, errorJson(e.message ?: "getInfo failed"))
            }
        }
    }

    /**
     * clear() → {success:true, bytes:Long(释放后剩余大小)} ；失败 {success:false, message}
     *
     * 先清 WebView HTTP 缓存（主线程），再清磁盘文件（I/O 线程）。最后回包时重新 infoJson()，
     * 让前端拿到释放后最新的大小。
     */
    @JavascriptInterface
    fun clear(msg: Any?, handler: CompletionHandler<String>) {
        // WebView methods belong on the main thread, hence the post. A clearCache failure is only
        // logged, so disk cleanup still runs.
        mainHandler.post {
            try {
                webView?.clearCache(true)
            } catch (e: Exception) {
                Log.w(tag, "clearCache failed: ${e.message}")
            }
            // This is queued from inside the main-thread block, so deletion starts only after
            // clearCache has returned.
            io.execute {
                try {
                    deleteContents(context.cacheDir)
                    deleteContents(context.externalCacheDir)
                    // Size is measured again here, so the reply counts whatever remained after
                    // deletion rather than reporting zero.
                    complete(handler, infoJson())
                } catch (e: Exception) {
                    Log.e(tag, "clear failed: ${e.message}")
                    complete(handler, errorJson(e.message ?: "clear failed"))
                }
            }
        }
    }

    /** 停 I/O 线程 */
    fun release() {
        io.shutdownNow()
    }

    // ---------------- 工具 ----------------

    private fun infoJson(): String {
        // externalCacheDir can be null when shared storage is unavailable. dirSize counts a null
        // directory as 0.
        val bytes = dirSize(context.cacheDir) + dirSize(context.externalCacheDir)
        return JSONObject().apply {
            put("success", true)
            put("bytes", bytes)
        }.toString()
    }

    private fun errorJson(message: String): String = JSONObject().apply {
        put("success", false)
        put("message", message)
    }.toString()

    private fun complete(handler: CompletionHandler<String>, value: String) {
        // dsbridge complete 在主线程回调。
        mainHandler.post { handler.complete(value) }
    }

    /** 递归算目录总字节；目录为 null / 不存在返回 0 */
    private fun dirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        var total = 0L
        // listFiles returns null when the directory cannot be read, and that directory then
        // contributes 0.
        val children = dir.listFiles() ?: return 0L
        for (child in children) {
            // The sum is recursive. A 100-byte file next to a subdirectory holding a 50-byte file
            // gives 150.
            total += if (child.isDirectory) dirSize(child) else child.length()
        }
        return total
    }

    /** 删除目录下所有内容（保留目录本身）；单个删除失败只记日志不中断 */
    private fun deleteContents(dir: File?) {
        if (dir == null || !dir.exists()) return
        // 删的是目录内的内容，不是目录本身：逐个 listFiles 子项递归删除。
        val children = dir.listFiles() ?: return
        for (child in children) {
            try {
                child.deleteRecursively()
            } catch (e: Exception) {
                Log.w(tag, "delete ${child.absolutePath} failed: ${e.message}")
            }
        }
    }
}
