/*
 * Carries one chunk's bytes, their valid length and an error flag. Data-class equality compares
 * the array by reference.
 */
package com.melsadex.ftp.wired.ptp

internal data class AsyncChunk(val data: ByteArray, val length: Int, val error: Boolean)
