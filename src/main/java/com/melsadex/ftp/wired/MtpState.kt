/*
 * Holds one snapshot of the USB import state (host support, attached devices, the auto-import
 * flag, import progress, the last error and the target folder) and turns it into a single JSON
 * object whose keys match the property names, with the devices as a nested array.
 */
package com.melsadex.ftp.wired

import org.json.JSONArray
import org.json.JSONObject

data class MtpState(
    val usbHostSupported: Boolean,
    val deviceConnected: Boolean,
    val deviceCount: Int,
    val devices: List<MtpDeviceInfo>,
    val autoImport: Boolean,
    val importing: Boolean,
    val importedCount: Int,
    val lastError: String,
    val targetDir: String
) {
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("usbHostSupported", usbHostSupported)
        obj.put("deviceConnected", deviceConnected)
        obj.put("deviceCount", deviceCount)
        // Each device becomes its own object with five keys; an empty device list still yields an
        // empty array, never a missing key.
        obj.put("devices", JSONArray().apply {
            devices.forEach { d ->
                put(JSONObject().apply {
                    put("name", d.name)
                    put("vendorId", d.vendorId)
                    put("productId", d.productId)
                    put("storageLabel", d.storageLabel)
                    put("connected", d.connected)
                }
            ) }
        })
        obj.put("autoImport", autoImport)
        obj.put("importing", importing)
        obj.put("importedCount", importedCount)
        obj.put("lastError", lastError)
        obj.put("targetDir", targetDir)
        return obj.toString()
    }

}
