/*
 * Carries the FTP server's status, address, ports, credentials, emulator hints, cloud URL and
 * photo count as one value for JSON serialization.
 */
package com.melsadex.ftp.web

import org.json.JSONObject

/**
 * FTP 状态快照，字段和 JSON 的 key 完全对齐。
 */
data class FtpState(
    val running: Boolean,
    val ip: String,
    val controlPort: Int,
    val pasvPort: Int,
    val username: String,
    val password: String,
    val isEmulator: Boolean,
    val adbHint: String,
    val pcConnectHost: String,
    val pcConnectNote: String,
    val cloudServerUrl: String,
    val photoCount: Int
) {
    /**
     * Writes every property, the password included, as one flat JSON object and returns its
     * compact string form.
     */
    fun toJson(): String = JSONObject().apply {
        put("running", running)
        put("ip", ip)
        put("controlPort", controlPort)
        put("pasvPort", pasvPort)
        put("username", username)
        put("password", password)
        put("isEmulator", isEmulator)
        put("adbHint", adbHint)
        put("pcConnectHost", pcConnectHost)
        put("pcConnectNote", pcConnectNote)
        put("cloudServerUrl", cloudServerUrl)
        put("photoCount", photoCount)
    }.toString()
}
