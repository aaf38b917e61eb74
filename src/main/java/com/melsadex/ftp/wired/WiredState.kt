/*
 * Holds an immutable snapshot of the wired USB import status, including the list of attached
 * devices. toJson turns it into one flat JSON object string whose keys match the property names.
 * Each device becomes a nested object with only five of its fields.
 */
package com.melsadex.ftp.wired

import org.json.JSONArray
import org.json.JSONObject

data class WiredState(
    val usbHostSupported: Boolean,
    val deviceMounted: Boolean,
    val deviceCount: Int,
    val devices: List<WiredDeviceInfo>,
    val autoImport: Boolean,
    val importing: Boolean,
    val importedCount: Int,
    val lastError: String,
    val targetDir: String
) {
    fun toJson(): String {
        return JSONObject().apply {
            put("usbHostSupported", usbHostSupported)
            put("deviceMounted", deviceMounted)
            put("deviceCount", deviceCount)
            // Devices go into the array in list order, and an empty list still writes an empty
            // "devices" array.
            put("devices", JSONArray().apply {
                devices.forEach { d ->
                    put(JSONObject().apply {
                        put("name", d.name)
                        put("vendorId", d.vendorId)
                        put("productId", d.productId)
                        put("volumeLabel", d.volumeLabel)
                        put("mounted", d.mounted)
                    })
                }
            })
            put("autoImport", autoImport)
            put("importing", importing)
            put("importedCount", importedCount)
            put("lastError", lastError)
            put("targetDir", targetDir)
        }.toString()
    }
}
