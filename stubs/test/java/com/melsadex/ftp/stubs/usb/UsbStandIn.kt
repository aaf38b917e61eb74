// Stands for a USB device plugged into the phone: what the device answers on its endpoints.
// Routed to by UsbConnectionShadow (UsbShadows.kt), registered through attachUsbDevice.
package com.melsadex.ftp.stubs.usb
/** A USB device stand-in: what a real device would answer on its endpoints. */
interface UsbStandIn {
    /** The host wrote [data] to the bulk OUT endpoint with [address]. */
    fun bulkOut(address: Int, data: ByteArray)
    /** Bulk or interrupt IN: up to [max] bytes for the host, or null when nothing comes within [timeoutMs]. */
    fun bulkIn(address: Int, max: Int, timeoutMs: Int): ByteArray?
    /** A control transfer; the byte count, or -1. */
    fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int = 0
}
