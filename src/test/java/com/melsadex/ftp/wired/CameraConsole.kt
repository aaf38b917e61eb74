package com.melsadex.ftp.wired

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.melsadex.ftp.service.FtpForegroundService
import com.melsadex.ftp.web.PageBridge
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The web console as the app joins it ([PageBridge]: WebActivity bound to FtpForegroundService,
 * the page's calls going through DSBridge's `_dsbridge` interface), keeping every script the app
 * evaluates in the page.
 */
class CameraConsole {
    private val page = run {
        // The phone has been up a while (the mtp bridge ignores scans in the first 3 s of uptime).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        PageBridge.open()
    }
    val service: FtpForegroundService get() = page.service
    private var stubs = 0
    private var seen: String? = null
    val scripts = mutableListOf<String>()
    val photosDir: File get() = service.getPhotosDir()

    /** A sync bridge method's value. */
    fun get(method: String): JSONObject = JSONObject(page.callSync(method) as String)

    /** Calls an async bridge method as the page does; the callback stub its answer goes to. */
    fun send(method: String, data: Any? = null): String {
        val stub = "dscb${++stubs}"
        page.invoke(method, JSONObject().put("data", data ?: JSONObject.NULL).put("_dscbstub", stub))
        return stub
    }

    /** The answer evaluated into the page for [stub]. */
    fun reply(stub: String): JSONObject {
        runUntil { scripts.any { it.startsWith("$stub(") } }
        val script = scripts.first { it.startsWith("$stub(") }
        return JSONObject(JSONObject(script.substringAfter("(").substringBefore(".data);")).getString("data"))
    }

    fun call(method: String, data: Any? = null) = reply(send(method, data))

    /** Runs the main looper's due tasks, recording evaluated scripts, until [done] (20 s at most). */
    fun runUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; page got $scripts" }
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            page.system.lastEvaluatedJavascript?.let { if (it !== seen) { seen = it; scripts += it } }
        }
    }

    fun close() {
        page.controller.destroy()
        service.onDestroy()
    }
}

/**
 * The system once the user allows the app's request for [device]: access is granted and the
 * request's PendingIntent (the latest with [action]) is sent with the device and the grant filled in.
 */
fun grantUsbAccess(device: UsbDevice, action: String) {
    val app = RuntimeEnvironment.getApplication()
    fun created(name: String) = ReflectionHelpers.getStaticField<Any>(ShadowPendingIntent::class.java, name)
    var request: PendingIntent? = null
    PageBridge.idleUntil {
        request = synchronized(created("lock")) {
            (created("createdIntents") as List<*>).filterIsInstance<PendingIntent>().lastOrNull { shadowOf(it).savedIntent.action == action }
        }
        request != null
    }
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    request!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
}
