/*
 * Describes one photo file by path, byte size and millisecond timestamp, with mutable upload and
 * selection state, and formats its size and age as short display strings.
 */
package com.melsadex.ftp.data

data class Photo(
    val id: Long,
    val filename: String,
    val path: String,           // 文件路径
    val size: Long,             // 文件大小（字节）
    val timestamp: Long,        // 时间戳（毫秒）
    var uploaded: Boolean = false,
    var selected: Boolean = false,
    var remoteUrl: String? = null,
) {
    /**
     * Integer division truncates: 1536 bytes gives 1KB, 5,000,000 bytes gives 4MB.
     */
    fun getSizeDesc(): String = when {
        size < 1024 -> "${size}B"
        size < 1024 * 1024 -> "${size / 1024}KB"
        else -> "${size / 1024 / 1024}MB"
    }

    fun getTimeDesc(): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        return when {
            diff < 60_000 -> "刚刚"
            // diff / 60 / 1000 yields whole minutes, e.g. 150,000 ms gives 2; a future timestamp
            // makes diff negative and lands in the first branch.
            diff < 3_600_000 -> "${diff / 60 / 1000}分钟前"
            diff < 86_400_000 -> "${diff / 3600 / 1000}小时前"
            else -> "${diff / 86400 / 1000}天前"
        }
    }
}
