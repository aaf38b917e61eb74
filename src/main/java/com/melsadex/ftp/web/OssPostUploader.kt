/*
 * Sends a local file to an aliyuncs.com storage endpoint as a multipart POST form and returns the
 * HTTP outcome as JSON. upload first checks the file and the URL, then requires the host to pass
 * the allow check and the scheme to be https. It then copies the non-blank form fields, appends
 * the file part with a MIME type from guessMimeType, and runs the request synchronously on the
 * shared client. The returned object always has the keys success, statusCode, data and header.
 */
package com.melsadex.ftp.web

import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 把 OSS POST 上传条件（uploadUrl + formFields）转发到 OSS。
 *
 * 安全约束：
 *  - uploadUrl 必须命中已知 OSS 域名白名单（支持 `*.aliyuncs.com` 自定义域名）
 *  - 协议必须 https
 *  - 文件类型由扩展名映射得到，不接受调用方传入
 */
object OssPostUploader {
    private const val TAG = "OssPostUploader"

    /**
     * Hosts accepted by exact match; the suffix test in upload also admits any other host ending
     * in .aliyuncs.com.
     */
    private val ALLOWED_OSS_HOSTS = setOf(
        "oss-cn-hangzhou.aliyuncs.com",
        "oss-cn-shanghai.aliyuncs.com",
        "oss-cn-beijing.aliyuncs.com",
        "oss-cn-shenzhen.aliyuncs.com",
        "oss-cn-qingdao.aliyuncs.com",
        "oss-cn-zhangjiakou.aliyuncs.com",
        "oss-cn-huhehaote.aliyuncs.com",
        "oss-cn-hongkong.aliyuncs.com",
        "oss-cn-chengdu.aliyuncs.com",
        "oss.aliyuncs.com"
    )

    /**
     * Shared by every upload call. With redirects disabled, a 3xx reply comes back as the result
     * with success false, and the body is not resent to the Location target.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        // 不跟随重定向
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Blocks the caller for the whole exchange through execute(), so it needs a background thread.
     * It throws IllegalArgumentException for a missing file or a blank or unparseable URL, and
     * SecurityException for a rejected host or scheme.
     */
    fun upload(absolutePath: String, uploadUrl: String, formFields: JSONObject): JSONObject {
        val file = File(absolutePath)
        require(file.isFile) { "file not found: $absolutePath" }
        require(uploadUrl.isNotBlank()) { "uploadUrl empty" }

        // 白名单校验
        val parsed = uploadUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("invalid uploadUrl: $uploadUrl")
        val host = parsed.host
        // Example: bucket.oss-cn-hangzhou.aliyuncs.com is not in the set but passes the suffix
        // test; example.com fails both and throws.
        val inWhitelist = host in ALLOWED_OSS_HOSTS || parsed.host.endsWith(".aliyuncs.com")
        if (!inWhitelist) {
            throw SecurityException("OSS upload blocked: host not in whitelist: $host")
        }
        // Runs after the host test, so a URL with both a wrong host and http reports the host
        // error.
        if (parsed.scheme != "https") {
            throw SecurityException("OSS upload must use HTTPS, got: ${parsed.scheme}")
        }

        // 构造 multipart：除 file 外的非空 formFields 作为 form part；file 字段末尾添加
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        // A key named file is skipped, so the only file part is the one added below. Missing
        // values and values whose text is blank are dropped; other values are sent as their
        // toString() text.
        formFields.keys().forEach { key ->
            if (key == "file") return@forEach
            val v = formFields.opt(key)?.toString() ?: return@forEach
            if (v.isNotBlank()) {
                multipart.addFormDataPart(key, v)
            }
        }
        // The file part is added after all other fields, and its MIME type comes only from the
        // file extension.
        val mime = guessMimeType(file.name)
        multipart.addFormDataPart(
            "file",
            file.name,
            file.asRequestBody(mime.toMediaTypeOrNull())
        )

        val request = Request.Builder()
            .url(uploadUrl)
            .post(multipart.build())
            .build()

        Log.i(TAG, "OSS upload start: ${file.name} -> $uploadUrl")
        // use closes the response once the body has been read fully into memory as a string.
        client.newCall(request).execute().use { resp ->
            val code = resp.code
            val body = resp.body?.string().orEmpty()
            val headersJson = JSONObject()
            // Header names become JSON keys, so a repeated header keeps only its last value.
            for (i in 0 until resp.headers.size) {
                headersJson.put(resp.headers.name(i), resp.headers.value(i))
            }
            Log.i(TAG, "OSS upload done: HTTP $code, body=${body.take(120)}")

            return JSONObject().apply {
                // isSuccessful is true only for 2xx codes.
                put("success", resp.isSuccessful)
                put("statusCode", code)
                put("data", body)
                put("header", headersJson)
            }
        }
    }

    /**
     * 仅按扩展名猜 MIME。
     */
    private fun guessMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // 优先使用系统映射
        val sys = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (!sys.isNullOrBlank()) return sys
        // A missing or unknown extension falls back to image/jpeg, e.g. "scan.xyz" or "README".
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "heic", "heif" -> "image/heic"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            else -> "image/jpeg"
        }
    }
}
