/*
 * Posts photo files to the configured server one at a time over a shared OkHttp client, each as a
 * multipart form with the file in the part named "file". uploadBatch walks the list in order,
 * calls upload for each file and reports progress through BatchCallback. cancel sets a volatile
 * flag that the loop checks before each file, so it can be set from another thread. Errors do not
 * propagate to the caller: HTTP error codes and exceptions both become an unsuccessful
 * UploadResult.
 */
package com.melsadex.ftp.cloud

import android.util.Log
import android.webkit.MimeTypeMap
import com.melsadex.ftp.data.CloudConfig
import com.melsadex.ftp.data.UploadResult
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 把照片以 multipart/form-data（part "file"）POST 到云端服务器的 uploadPath。
 * 上传是同步的，由调用方放到后台线程。
 */
class CloudUploader(serverUrl: String) {

    private val config = CloudConfig(serverUrl = serverUrl)

    /**
     * Volatile so that a cancel made on another thread is seen by the batch loop on the uploading
     * thread.
     */
    @Volatile
    private var cancelled = false

    interface BatchCallback {
        fun onFileStart(filename: String, startedIdx: Int, total: Int)
        fun onFileSuccess(filename: String, successCount: Int, total: Int)
        fun onFileFailed(filename: String, failCount: Int, total: Int)
        fun onAllDone(totalSuccess: Int, totalFailed: Int)
    }

    /** Stops the batch before its next file; the file being sent finishes. */
    fun cancel() {
        cancelled = true
    }

    fun uploadFile(file: File): Boolean = upload(file).success

    fun uploadBatch(files: List<File>, callback: BatchCallback) {
        var success = 0
        var failed = 0
        for ((i, file) in files.withIndex()) {
            if (cancelled) break
            // Indices are reported 1-based, so three files start as 1/3, 2/3 and 3/3.
            callback.onFileStart(file.name, i + 1, files.size)
            if (upload(file).success) {
                // The counters are pre-incremented, so each callback receives the running total
                // including this file.
                callback.onFileSuccess(file.name, ++success, files.size)
            } else {
                callback.onFileFailed(file.name, ++failed, files.size)
            }
        }
        // Also called after a cancel, with only the counts reached so far.
        callback.onAllDone(success, failed)
    }

    private fun upload(file: File): UploadResult {
        return try {
            // A missing or unknown extension falls back to a generic binary type; "IMG.JPG" is
            // looked up as "jpg".
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                ?: "application/octet-stream"
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
                .build()
            val request = Request.Builder()
                .url(config.serverUrl.trimEnd('/') + config.uploadPath)
                .post(body)
                .build()
            // use closes the response once the result is built; any 2xx code counts as success,
            // and any other code is reported as "HTTP <code>".
            client.newCall(request).execute().use { resp ->
                Log.i(TAG, "upload ${file.name}: HTTP ${resp.code}")
                val ok = resp.isSuccessful
                UploadResult(ok, file.name, error = if (ok) null else "HTTP ${resp.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "upload ${file.name} failed: ${e.message}")
            UploadResult(false, file.name, error = e.message)
        }
    }

    companion object {
        private const val TAG = "CloudUploader"
        /**
         * One client is shared by every instance, so its connection pool is reused across uploads.
         */
        private val client = OkHttpClient()
    }
}
