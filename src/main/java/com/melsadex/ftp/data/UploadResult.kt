/*
 * Outcome of one upload: a success flag, the filename, and optional URL and error text.
 */
package com.melsadex.ftp.data

data class UploadResult(
    val success: Boolean,
    val filename: String,
    val url: String? = null,
    val error: String? = null,
)
