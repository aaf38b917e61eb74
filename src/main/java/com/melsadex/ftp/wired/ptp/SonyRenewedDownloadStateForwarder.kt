/*
 * Works like the plain download forwarder: it ignores the flag and calls the manager's
 * onStateChanged if that is set.
 */
package com.melsadex.ftp.wired.ptp

internal class SonyRenewedDownloadStateForwarder(private val manager: PtpCameraManager) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        manager.onStateChanged?.invoke()
    }
}
