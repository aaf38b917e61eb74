/*
 * Mutable FTP server settings defaulting to port 2121, fixed default credentials and a blank root
 * directory.
 */
package com.melsadex.ftp.data

data class FtpConfig(
    var port: Int = 2121,
    var username: String = "admin",
    var password: String = "admin123",
    var rootDir: String = "",
)
