/*
 * Error for failed Sony PTP steps, flagged as retryable or not.
 */
package com.melsadex.ftp.wired.ptp

class SonyPtpException(message: String, val retryable: Boolean = false) : Exception(message)
