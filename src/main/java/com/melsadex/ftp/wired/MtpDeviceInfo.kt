package com.melsadex.ftp.wired

/**
 * 单台有线相机/手机的可观测状态：名称、连接状态、存储介质信息。
 *
 * @param name        设备名
 * @param vendorId    USB Vendor ID
 * @param productId   USB Product ID
 * @param storageLabel 该相机存储介质标签（如「内部存储」）
 * @param connected   当前是否已连接
 */
data class MtpDeviceInfo(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val storageLabel: String,
    val connected: Boolean
)
