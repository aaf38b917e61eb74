/*
 * Formats an int as lowercase hex with a 0x prefix and no padding, so 4097 becomes "0x1001".
 */
package com.melsadex.ftp.wired.ptp

internal object SonyEventHexFormatter : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = "0x${Integer.toHexString(it)}"
}
