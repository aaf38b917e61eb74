/*
 * Immutable snapshot of a tethering session that toJson turns into a flat JSON object string. It
 * holds link and capture flags, camera identity, counts, mode, last error, target directory and
 * transfer progress. The last three fields default to idle and zero, so they may be left out.
 */
package com.melsadex.ftp.wired.ptp

import org.json.JSONObject

/** Tether session status, serializable to JSON. */
data class PtpState(
    val connected: Boolean,
    val capturing: Boolean,
    val cameraName: String,
    val vendorId: Int,
    val productId: Int,
    val autoFetch: Boolean,
    val capturedCount: Int,
    val hasEventChannel: Boolean,
    val captureMode: String,
    val lastError: String,
    val targetDir: String,
    val transferring: Boolean = false,
    val downloading: Boolean = false,
    val transferBytes: Long = 0,
) {
    /**
     * Each key is the same as its property name, and strings are put in as they are, so an empty
     * value appears as an empty string.
     */
    fun toJson(): String = JSONObject().apply {
        put("connected", connected)
        put("capturing", capturing)
        put("cameraName", cameraName)
        put("vendorId", vendorId)
        put("productId", productId)
        put("autoFetch", autoFetch)
        put("capturedCount", capturedCount)
        put("hasEventChannel", hasEventChannel)
        put("captureMode", captureMode)
        put("lastError", lastError)
        put("targetDir", targetDir)
        put("transferring", transferring)
        put("downloading", downloading)
        put("transferBytes", transferBytes)
    }.toString()
}
