/*
 * Describes one attached USB device: its identifiers, volume label and mount flag.
 */
package com.melsadex.ftp.wired

data class WiredDeviceInfo(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val volumeLabel: String,
    val mounted: Boolean
)
