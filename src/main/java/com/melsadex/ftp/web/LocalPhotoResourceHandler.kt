/*
 * Answers web view requests for one fixed local host from device storage, and returns null for any
 * request it does not handle. Paths under /photos/ stream a file directly from the photos
 * directory. Paths under /thumbs/ stream a JPEG thumbnail that PhotoThumbHelper produces in a
 * separate cache directory. buildPreviewUrl builds URLs in the /photos/ form. Both branches reject
 * ".." and path separators, then confirm with a canonical-path prefix check before opening a
 * stream.
 */
package com.melsadex.ftp.web

import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * 为预览主机提供 FTP photos 目录内的本地文件及缩略图。
 */
object LocalPhotoResourceHandler {

    private const val TAG = "LocalPhotoPreview"
    /**
     * Requests are matched by exact host equality, so only URLs using this host are answered.
     */
    const val PREVIEW_HOST = "app.photolive.local"
    private const val PATH_PREFIX_PHOTOS = "/photos/"
    private const val PATH_PREFIX_THUMBS = "/thumbs/"

    fun buildPreviewUrl(file: File): String {
        val encoded = Uri.encode(file.name)
        return "http://$PREVIEW_HOST$PATH_PREFIX_PHOTOS$encoded"
    }

    /**
     * A null photosDir, a blank or unparsable url, a different host or an unknown prefix all
     * return null; a null thumbCacheDir turns thumbnails off.
     */
    fun maybeServe(photosDir: File?, url: String?, thumbCacheDir: File? = null): WebResourceResponse? {
        if (photosDir == null || url.isNullOrBlank()) return null
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return null
        }
        if (PREVIEW_HOST != uri.host) return null
        // The encoded path: servePhoto and serveThumb decode the name once themselves.
        val path = uri.encodedPath ?: return null
        return when {
            path.startsWith(PATH_PREFIX_THUMBS) -> serveThumb(photosDir, thumbCacheDir, path)
            path.startsWith(PATH_PREFIX_PHOTOS) -> servePhoto(photosDir, path)
            else -> null
        }
    }

    private fun servePhoto(photosDir: File, path: String): WebResourceResponse? {
        val encodedName = path.substring(PATH_PREFIX_PHOTOS.length)
        // ".." is rejected in the encoded form and separators in the decoded form, so an encoded
        // slash such as %2F is still caught.
        if (encodedName.isBlank() || encodedName.contains("..")) return null
        val fileName = Uri.decode(encodedName)
        if (fileName.contains("/") || fileName.contains("\\")) return null
        val file = File(photosDir, fileName)
        return serveFile(photosDir, file, fileName)
    }

    private fun serveThumb(photosDir: File, thumbCacheDir: File?, path: String): WebResourceResponse? {
        if (thumbCacheDir == null) return null
        val encodedName = path.substring(PATH_PREFIX_THUMBS.length)
        if (encodedName.isBlank() || encodedName.contains("..")) return null
        val fileName = Uri.decode(encodedName)
        if (fileName.contains("/") || fileName.contains("\\")) return null
        val source = File(photosDir, fileName)
        // A thumbnail is only produced for a source file that still exists in the photos
        // directory.
        if (!source.isFile) {
            Log.w(TAG, "Thumb source missing: $fileName")
            return null
        }
        // 先短暂等待可能正在生成的缩略图，否则同步生成
        val thumb = PhotoThumbHelper.awaitPendingThumb(source, thumbCacheDir, 1500L)
            ?: PhotoThumbHelper.ensureThumbFile(source, thumbCacheDir)
            ?: return null
        // The file returned by the thumbnail helper must itself lie under the cache directory
        // before it is streamed.
        return try {
            val base = thumbCacheDir.canonicalPath
            val canonical = thumb.canonicalPath
            if (!canonical.startsWith(base) || !thumb.isFile) return null
            Log.d(TAG, "Serve thumb: $fileName")
            // Thumbnails are always labeled image/jpeg, and the open stream is passed on in the
            // response instead of being closed here.
            WebResourceResponse("image/jpeg", "UTF-8", FileInputStream(thumb))
        } catch (e: Exception) {
            Log.e(TAG, "Serve thumb failed: ${e.message}")
            null
        }
    }

    private fun serveFile(photosDir: File, file: File, fileName: String): WebResourceResponse? {
        try {
            val base = photosDir.canonicalPath
            val target = file.canonicalPath
            // Paths that resolve outside the photos directory and anything that is not a regular
            // file are both refused.
            if (!target.startsWith(base) || !file.isFile) {
                Log.w(TAG, "Blocked or missing: $fileName")
                return null
            }
            val mime = guessMimeType(fileName)
            Log.d(TAG, "Serve preview: $fileName ($mime)")
            return WebResourceResponse(mime, "UTF-8", FileInputStream(file))
        } catch (e: Exception) {
            Log.e(TAG, "Serve failed: ${e.message}")
        }
        return null
    }

    /**
     * The platform MIME map is tried first, then a small fallback table; a missing or unknown
     * extension gives image/jpeg, and ".HEIF" is lowercased and maps to image/heic if the platform
     * has no entry.
     */
    private fun guessMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { if (it.isNotBlank()) return it }
        return when (ext) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "heic", "heif" -> "image/heic"
            else -> "image/jpeg"
        }
    }
}
