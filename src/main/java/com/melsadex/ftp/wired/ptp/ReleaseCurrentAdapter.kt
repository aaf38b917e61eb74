/*
 * Wraps an adapter as a no-argument callback that calls release and drops its Boolean result.
 */
package com.melsadex.ftp.wired.ptp

internal class ReleaseCurrentAdapter(private val current: PtpBrandAdapter) : () -> Unit {
    override fun invoke() {
        current.release()
    }
}
