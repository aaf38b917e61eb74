/*
 * Exposes the FTP foreground service and its photo folder to a WebView page through DSBridge, with
 * every call answered by a JSON string. The two getters answer at once on the calling thread. The
 * other bridge calls run on a small background pool, look the service up again through
 * serviceProvider on each call, and hand their result back on the main thread through complete.
 * Failures are caught and returned as {"success":false,"message":...} instead of reaching the page
 * as exceptions. The push methods send page events such as onStatusChanged through onPushToWeb,
 * also posted to the main thread.
 */
package com.melsadex.ftp.web.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.melsadex.ftp.service.FtpForegroundService
import com.melsadex.ftp.web.ImageUploadResizeHelper
import com.melsadex.ftp.web.OssPostUploader
import com.melsadex.ftp.web.PhotoThumbHelper
import com.melsadex.ftp.web.WebViewUrls
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * serviceProvider may return null while the service is unbound, so each call checks it and does
 * not keep a reference between calls; onPushToWeb receives a page method name and its argument
 * already encoded as JSON text.
 */
class FtpJsBridge(
    private val serviceProvider: () -> FtpForegroundService?,
    private val onPushToWeb: (method: String, jsonArg: String) -> Unit,
) {
    private val TAG = "FtpJsBridge"

    /**
     * At most three bridge calls do their work at once and any further calls wait in the pool's
     * queue; the threads are daemons, so they do not keep the process alive.
     */
    private val io = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "ftp-bridge-io").apply { isDaemon = true }
    }

    /**
     * All results and push events go out through this main-thread handler, so handler.complete and
     * onPushToWeb always run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun getStatus(@Suppress("UNUSED_PARAMETER") msg: Any?): String {
        // Runs on the bridge thread rather than the pool; an unbound service gives the error JSON
        // rather than null.
        val svc = serviceProvider()
        return svc?.state?.toJson() ?: errorJson("service not bound")
    }

    @JavascriptInterface
    fun getConfig(@Suppress("UNUSED_PARAMETER") msg: Any?): String {
        val svc = serviceProvider() ?: return errorJson("service not bound")
        val s = svc.state
        return JSONObject().apply {
            put("port", s.controlPort)
            put("username", s.username)
            // Only whether a password is set is reported; the password text is never returned to
            // the page.
            put("hasPassword", s.password.isNotEmpty())
            put("cloudServerUrl", s.cloudServerUrl)
            // The WebView URL is read from WebViewUrls storage, not from the service state.
            put("webviewUrl", WebViewUrls.getUrl(svc.applicationContext))
        }.toString()
    }

    @JavascriptInterface
    fun start(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg)
                // A missing, zero or negative port becomes null, and a missing or blank username
                // or password becomes null, because optString returns "" for absent keys; for
                // example {"port":0,"username":" "} calls startFtp(null, null, null).
                val port = json?.optInt("port", 0)?.takeIf { it > 0 }
                val username = json?.optString("username")?.takeIf { it.isNotBlank() }
                val password = json?.optString("password")?.takeIf { it.isNotBlank() }
                val ok = svc.startFtp(port, username, password)
                val result = JSONObject().apply {
                    put("success", ok)
                    put("message", if (ok) "FTP started" else "FTP start failed")
                    // The service state JSON is parsed back into an object so that status nests as
                    // an object rather than a quoted string; if it is not valid JSON, the catch
                    // below returns an error instead.
                    put("status", JSONObject(svc.state.toJson()))
                }
                complete(handler, result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "start: ${e.message}")
                complete(handler, errorJson(e.message ?: "start failed"))
            }
        }
    }

    @JavascriptInterface
    fun stop(@Suppress("UNUSED_PARAMETER") msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                // With no bound service, stopFtp is skipped and the reply still reports success,
                // but it has no status field.
                serviceProvider()?.stopFtp()
                val svc = serviceProvider()
                val result = JSONObject().apply {
                    put("success", true)
                    svc?.let { put("status", JSONObject(it.state.toJson())) }
                }
                complete(handler, result.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "stop failed"))
            }
        }
    }

    @JavascriptInterface
    fun setConfig(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                // A field the page leaves out keeps its saved value (the defaults apply only when
                // nothing was saved yet).
                val saved = svc.state
                val port = json.optInt("port", saved.controlPort)
                val username = json.optString("username", saved.username)
                val password = json.optString("password", saved.password)
                // Unlike port, username and password, an omitted cloudServerUrl is passed to
                // updateConfig as "" rather than as the saved value.
                val cloudServerUrl = json.optString("cloudServerUrl", "")
                val webviewUrl = json.optString("webviewUrl", "")
                // A blank or missing webviewUrl leaves the stored URL unchanged.
                if (webviewUrl.isNotBlank()) {
                    WebViewUrls.saveUrl(svc.applicationContext, webviewUrl)
                }
                svc.updateConfig(port, username, password, cloudServerUrl)
                val result = JSONObject().apply {
                    put("success", true)
                    put("status", JSONObject(svc.state.toJson()))
                }
                complete(handler, result.toString())
            } catch (e: Exception) {
                complete(handler, errorJson(e.message ?: "setConfig failed"))
            }
        }
    }

    @JavascriptInterface
    fun listPhotos(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                val offset = json.optInt("offset", 0)
                // A missing limit becomes 0, and listPhotosJson decides what 0 means; the reply is
                // passed through unchanged.
                val limit = if (json.has("limit")) json.optInt("limit", 0) else 0
                complete(handler, svc.listPhotosJson(offset, limit))
            } catch (e: Exception) {
                Log.e(TAG, "listPhotos: ${e.message}")
                complete(handler, errorJson(e.message ?: "listPhotos failed"))
            }
        }
    }

    @JavascriptInterface
    fun deletePhoto(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                // Blank name or path values are passed to deletePhotoFile as null, so the service
                // receives only the fields that were given.
                val name = json.optString("name", "").trim().takeIf { it.isNotBlank() }
                val path = json.optString("path", "").trim().takeIf { it.isNotBlank() }
                val ok = svc.deletePhotoFile(name, path)
                val result = JSONObject().apply {
                    put("success", ok)
                    // The reply echoes the name exactly as sent, before trimming.
                    put("name", json.optString("name", ""))
                }
                complete(handler, result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "deletePhoto: ${e.message}")
                complete(handler, errorJson(e.message ?: "deletePhoto failed"))
            }
        }
    }

    /**
     * 从本机照片/预处理目录读取文件并上传至 OSS。
     */
    @JavascriptInterface
    fun uploadLocalFileToOss(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                // Unlike the other photo calls, missing arguments are an error here, because a
                // path is required.
                val json = parseObject(msg) ?: throw IllegalArgumentException("invalid args")
                var path = json.optString("path", "").trim()
                if (path.startsWith("file://")) {
                    path = path.removePrefix("file://")
                }
                val uploadUrl = json.optString("uploadUrl", "").trim()
                val formData = json.optJSONObject("formData") ?: JSONObject()
                val photosDir = svc.getPhotosDir()
                val prepareDir = ImageUploadResizeHelper.getPrepareCacheDir(svc.applicationContext.cacheDir)
                // Canonicalizing resolves "..", relative parts and symlinks before the check, so a
                // path like photosDir/../x is judged by where it really points.
                val file = File(path).canonicalFile
                if (!ImageUploadResizeHelper.isAllowedUploadPath(file, photosDir, prepareDir)) {
                    throw SecurityException("path not allowed for OSS upload")
                }
                // The canonical path, the same one that passed the check, is what gets uploaded;
                // the uploader's JSON result is passed to the page as is.
                val result = OssPostUploader.upload(file.canonicalPath, uploadUrl, formData)
                complete(handler, result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "uploadLocalFileToOss: ${e.message}")
                complete(handler, errorJson(e.message ?: "uploadLocalFileToOss failed"))
            }
        }
    }

    @JavascriptInterface
    fun prepareUploadImage(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: throw IllegalArgumentException("invalid args")
                var path = json.optString("path", "").trim()
                if (path.startsWith("file://")) {
                    path = path.removePrefix("file://")
                }
                // The defaults are 0 for maxLongEdge and 85 for jpegQuality; the helper decides
                // whether to resize, and reports that choice through usedOriginal.
                val maxLongEdge = json.optInt("maxLongEdge", 0)
                val jpegQuality = json.optInt("jpegQuality", 85)
                // The source is passed without canonicalizing, together with photosDir and the
                // prepare cache directory.
                val source = File(path)
                val photosDir = svc.getPhotosDir()
                val cacheDir = ImageUploadResizeHelper.getPrepareCacheDir(svc.applicationContext.cacheDir)
                val result = ImageUploadResizeHelper.prepareForUpload(
                    source = source,
                    photosDir = photosDir,
                    prepareCacheDir = cacheDir,
                    maxLongEdge = maxLongEdge,
                    jpegQuality = jpegQuality,
                )
                val out = JSONObject().apply {
                    put("success", true)
                    put("path", result.path)
                    put("size", result.size)
                    put("usedOriginal", result.usedOriginal)
                }
                complete(handler, out.toString())
            } catch (e: Exception) {
                Log.e(TAG, "prepareUploadImage: ${e.message}")
                complete(handler, errorJson(e.message ?: "prepareUploadImage failed"))
            }
        }
    }

    @JavascriptInterface
    fun deletePreparedUploadFile(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                var path = json.optString("path", "").trim()
                if (path.startsWith("file://")) {
                    path = path.removePrefix("file://")
                }
                val cacheDir = ImageUploadResizeHelper.getPrepareCacheDir(svc.applicationContext.cacheDir)
                // The prepare cache directory is passed along with the path; the reply is success
                // whenever deleteTempFile does not throw.
                ImageUploadResizeHelper.deleteTempFile(path, cacheDir)
                complete(handler, JSONObject().put("success", true).toString())
            } catch (e: Exception) {
                Log.e(TAG, "deletePreparedUploadFile: ${e.message}")
                complete(handler, errorJson(e.message ?: "deletePreparedUploadFile failed"))
            }
        }
    }

    @JavascriptInterface
    fun getPhotoThumb(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                val name = json.optString("name", "")
                // Here the path is not trimmed before the prefix is removed, unlike the other
                // calls.
                val path = json.optString("path", "").removePrefix("file://")
                // When both are given, path takes priority over name; a name alone is looked up
                // inside the photos directory.
                val photo = if (path.isNotBlank()) {
                    File(path)
                } else if (name.isNotBlank()) {
                    File(svc.getPhotosDir(), name)
                } else {
                    throw IllegalArgumentException("name or path required")
                }
                val prepareDir = ImageUploadResizeHelper.getPrepareCacheDir(svc.applicationContext.cacheDir)
                // The same canonical allow-list check as for uploads applies, so a name such as
                // ../x cannot reach outside the photos or prepare directories.
                if (!ImageUploadResizeHelper.isAllowedUploadPath(photo.canonicalFile, svc.getPhotosDir(), prepareDir)) {
                    throw SecurityException("path not allowed for thumbnail")
                }
                val thumbFile = PhotoThumbHelper.ensureThumbFile(photo, svc.getThumbCacheDir())
                val ok = thumbFile != null
                // If ensureThumbFile returns null, the reply has success false and an empty
                // previewUrl, but still includes the photo name.
                val previewUrl = if (ok) PhotoThumbHelper.buildThumbUrl(photo) else ""
                val result = JSONObject().apply {
                    put("success", ok)
                    put("previewUrl", previewUrl)
                    put("name", photo.name)
                }
                complete(handler, result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "getPhotoThumb: ${e.message}")
                complete(handler, errorJson(e.message ?: "getPhotoThumb failed"))
            }
        }
    }

    @JavascriptInterface
    fun getPhotoInfo(msg: Any?, handler: CompletionHandler<String>) {
        io.execute {
            try {
                val svc = serviceProvider() ?: throw IllegalStateException("service not bound")
                val json = parseObject(msg) ?: JSONObject()
                val name = json.optString("name", "").trim().takeIf { it.isNotBlank() }
                var path = json.optString("path", "").trim()
                if (path.startsWith("file://")) {
                    path = path.removePrefix("file://")
                }
                // Blank name and path are both passed to getPhotoInfoJson as null, and its JSON is
                // returned unchanged.
                complete(handler, svc.getPhotoInfoJson(name, path.takeIf { it.isNotBlank() }))
            } catch (e: Exception) {
                Log.e(TAG, "getPhotoInfo: ${e.message}")
                complete(handler, errorJson(e.message ?: "getPhotoInfo failed"))
            }
        }
    }

    /** 服务状态变更 → 推给 WebView */
    fun pushStatusToWeb(json: String) {
        // Safe to call from any thread, because the delivery to the page is posted to the main
        // looper.
        mainHandler.post { onPushToWeb("onStatusChanged", json) }
    }

    /** 照片列表变更 → 推给 WebView */
    fun pushPhotosChangedToWeb() {
        // The literal "null" is sent as the JSON argument, because this event carries no payload.
        mainHandler.post { onPushToWeb("onPhotosChanged", "null") }
    }

    /** 照片接收 → 推给 WebView */
    fun pushPhotoReceivingToWeb(json: String) {
        mainHandler.post { onPushToWeb("onPhotoReceiving", json) }
    }

    private fun complete(handler: CompletionHandler<String>, value: String) {
        // Each async bridge method reaches this exactly once, on success or in its catch, so the
        // page's callback is always answered.
        mainHandler.post { handler.complete(value) }
    }

    /** JS 参数可能是 JSONObject、JSON 字符串或其他对象；空白字符串视为无参数 */
    private fun parseObject(msg: Any?): JSONObject? {
        // A string that is not valid JSON, or an object whose toString is not JSON, makes the
        // JSONObject constructor throw, and the caller's catch turns that into an error reply.
        return when (msg) {
            null -> null
            is JSONObject -> msg
            is String -> if (msg.isBlank()) null else JSONObject(msg)
            else -> JSONObject(msg.toString())
        }
    }

    /**
     * The shape matches the success replies, so the page can branch on success alone.
     */
    private fun errorJson(message: String): String =
        JSONObject().apply {
            put("success", false)
            put("message", message)
        }.toString()
}
