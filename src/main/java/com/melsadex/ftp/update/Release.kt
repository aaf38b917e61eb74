/*
 * Holds one release's version code, name, download URL, SHA-256 string and size.
 */
package com.melsadex.ftp.update

import java.net.URL

internal data class Release(
    val code: Long,
    val name: String,
    val url: URL,
    val sha256: String,
    val size: Long
)
