/*
 * Answers web requests whose URL path ends in the dsbridge.js script path with the copy bundled in
 * the app assets. It returns null for any other URL or when the asset cannot be opened.
 */
package com.melsadex.ftp.web

import android.content.Context
import android.net.Uri
import android.util.Log
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import java.util.Locale

object AssetsResourceHandler {
    private const val TAG = "AssetsResourceHandler"

    private val DSBRIDGE_SUFFIXES = listOf(
        "/static/js/dsbridge.js",
        "static/js/dsbridge.js"
    )

    fun maybeServe(context: Context, url: String?): WebResourceResponse? {
        if (url.isNullOrBlank()) return null
        // Only the path is compared, so query strings and fragments do not affect matching. A
        // parse error or a URL without a path returns null.
        val path = try { Uri.parse(url).path } catch (e: Exception) { null } ?: return null
        val normalizedPath = path.lowercase(Locale.ROOT)
        // Both sides are lowercased, so ".../Static/JS/DSBridge.js" also matches.
        val matched = DSBRIDGE_SUFFIXES.any { normalizedPath.endsWith(it.lowercase(Locale.ROOT)) }
        if (!matched) return null

        return try {
            // The stream is handed to the response open, not closed here.
            val input = context.assets.open("js/dsbridge.js")
            Log.i(TAG, "Serve dsbridge.js from assets for $url")
            WebResourceResponse("application/javascript", "UTF-8", input)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to serve dsbridge.js: ${e.message}")
            null
        }
    }
}
