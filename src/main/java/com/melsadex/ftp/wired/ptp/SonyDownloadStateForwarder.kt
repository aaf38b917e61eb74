/*
 * Turns a Boolean callback into a state-change notice. The flag is ignored, and onStateChanged
 * runs only if it is set.
 */
package com.melsadex.ftp.wired.ptp

internal class SonyDownloadStateForwarder(private val manager: PtpCameraManager) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        manager.onStateChanged?.invoke()
    }
}
