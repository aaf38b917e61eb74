/*
 * Defines the contract for a brand-specific PTP camera adapter. It covers connecting to a
 * UsbDevice, handling transport events, fetching new photos, capturing, and resuming or releasing
 * the link. The brand, poll interval and soft-reuse flag describe how each adapter behaves.
 * transferBytes and downloading default to 0 and false, so only adapters that track transfers need
 * to override them.
 */
package com.melsadex.ftp.wired.ptp

import android.hardware.usb.UsbDevice
import java.io.IOException

interface PtpBrandAdapter {
    val brand: String
    val pollIntervalMs: Long
    val supportsSoftReuse: Boolean
    val isTransferring: Boolean
    val transferBytes: Long
        get() = 0
    @Throws(IOException::class)
    fun handleEvent(event: PtpUsbTransport.Event)
    fun canReuse(device: UsbDevice): Boolean
    @Throws(SonyPtpException::class, IOException::class, InterruptedException::class)
    fun connect(device: UsbDevice): Boolean
    @Throws(IOException::class, InterruptedException::class)
    fun fetchNewPhoto(manual: Boolean): Boolean
    @Throws(IOException::class, InterruptedException::class)
    fun capture(): Boolean
    fun resume(): Boolean
    fun release(): Boolean
    fun getCaptureMode(): String
    val downloading: Boolean
        get() = false
}
