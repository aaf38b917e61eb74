package com.melsadex.ftp.web

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.melsadex.ftp.R
import com.melsadex.ftp.service.FtpForegroundService
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import wendu.dsbridge.DWebView

/**
 * The console page's side of DSBridge in tests: WebActivity opened with its service bound (the
 * host's part), and calls made as dsbridge.js makes them, through the WebView's "_dsbridge"
 * interface; async answers are read from the `dscbN(...)` script the app evaluates.
 */
class PageBridge(val controller: ActivityController<WebActivity>, val service: FtpForegroundService) {
    val activity: WebActivity get() = controller.get()
    val webView: DWebView = activity.findViewById(R.id.webView)
    /** The system WebView the X5 WebView runs on here (no X5 core): ShadowWebView records it. */
    val system = shadowOf(webView.view as android.webkit.WebView)
    private var stubs = 0

    /** Async call: `{"data":…,"_dscbstub":"dscbN"}`; returns what the app hands to dscbN. */
    fun call(name: String, data: Any? = null): Any? {
        val stub = "dscb${++stubs}"
        invoke(name, JSONObject().put("data", JSONObject.wrap(data)).put("_dscbstub", stub))
        idleUntil { system.lastEvaluatedJavascript?.startsWith("$stub(") == true }
        val arg = system.lastEvaluatedJavascript.removePrefix("$stub(").substringBeforeLast(");delete window.")
        return if (arg.endsWith(".data")) JSONObject(arg.removeSuffix(".data")).opt("data") else JSONTokener(arg).nextValue()
    }

    fun json(name: String, data: Any? = null) = JSONObject(call(name, data) as String)

    /** Sync call: returns the reply's data (null when the reply is `{"code":-1}`). */
    fun callSync(name: String, data: Any? = null): Any? =
        JSONObject(invoke(name, JSONObject().put("data", JSONObject.wrap(data)))).opt("data")

    fun invoke(name: String, args: JSONObject): String {
        val js = system.getJavascriptInterface("_dsbridge")
        val call = js.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
        return call.invoke(js, name, args.toString()) as String
    }

    companion object {
        fun open(intent: Intent = Intent()): PageBridge {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(FtpForegroundService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, FtpForegroundService::class.java), service.onBind(null))
            val controller = Robolectric.buildActivity(WebActivity::class.java, intent.setClass(app, WebActivity::class.java)).setup()
            shadowOf(Looper.getMainLooper()).idle()
            return PageBridge(controller, service)
        }

        /** Runs the main looper's due tasks one at a time, waiting for worker threads, until [done]. */
        fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            }
        }
    }
}

/** A plain w×h JPEG, as a camera would drop one into the photos folder. */
fun writeJpeg(file: java.io.File, w: Int = 64, h: Int = 48): java.io.File = file.apply {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", this)
}
