package com.melsadex.ftp.wired

import android.content.ComponentName
import android.os.Looper
import android.webkit.WebView
import com.melsadex.ftp.R
import com.melsadex.ftp.service.FtpForegroundService
import com.melsadex.ftp.web.WebActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import wendu.dsbridge.DWebView
import java.io.File
import java.time.Duration

/**
 * The web console as the app joins it: WebActivity bound to FtpForegroundService, the page's calls
 * going through DSBridge's `_dsbridge` interface, and every script the app evaluates in the page.
 */
class CameraConsole {
    private val serviceController = Robolectric.buildService(FtpForegroundService::class.java)
    val service: FtpForegroundService = serviceController.create().get()
    private val activity = run {
        // The phone has been up a while (the mtp bridge ignores scans in the first 3 s of uptime).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FtpForegroundService::class.java), service.onBind(null))
        Robolectric.buildActivity(WebActivity::class.java).setup()
    }
    private val web = shadowOf(activity.get().findViewById<DWebView>(R.id.webView).view as WebView)
    private val dsbridge = web.getJavascriptInterface("_dsbridge")
    private val call = dsbridge.javaClass.getMethod("call", String::class.java, String::class.java)
        .apply { isAccessible = true }
    private var stubs = 0
    private var seen: String? = null
    val scripts = mutableListOf<String>()
    val photosDir: File get() = service.getPhotosDir()

    init { runUntil { shadowOf(Looper.getMainLooper()).isIdle } }

    /** A sync bridge method's value. */
    fun get(method: String): JSONObject =
        JSONObject(JSONObject(call.invoke(dsbridge, method, "{\"data\":null}") as String).getString("data"))

    /** Calls an async bridge method as the page does; the callback stub its answer goes to. */
    fun send(method: String, data: Any? = null): String {
        val stub = "dscb${++stubs}"
        call.invoke(dsbridge, method, JSONObject().put("data", data ?: JSONObject.NULL).put("_dscbstub", stub).toString())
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
            web.lastEvaluatedJavascript?.let { if (it !== seen) { seen = it; scripts += it } }
        }
    }

    fun close() {
        activity.destroy()
        serviceController.destroy()
    }
}
