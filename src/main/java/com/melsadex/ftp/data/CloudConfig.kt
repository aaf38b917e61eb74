/*
 * Mutable cloud upload settings with defaults: blank server URL, fixed upload path, auto-upload
 * off.
 */
package com.melsadex.ftp.data

data class CloudConfig(
    var serverUrl: String = "",
    var uploadPath: String = "/api/upload",
    var autoUpload: Boolean = false,
)
