/*
 * Checks WebActivity's own work around the page, with the activity opened through PageBridge and
 * the service bound. It covers starting the service and the first status script. It also covers
 * the local URLs the WebView client serves in place of network requests, the file chooser results
 * handed back to the page, and the back key. Each test reads what the shadow WebView and shadow
 * activity recorded.
 */
package com.melsadex.ftp.web

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.melsadex.ftp.service.FtpForegroundService
import com.tencent.smtt.sdk.ValueCallback
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Test
    fun startsAndBindsTheServiceInjectsTheBridgesAndLoadsTheTab() {
        // The initial tab extra must end up as the tab query of the loaded URL.
        val page = PageBridge.open(Intent().putExtra(WebActivity.EXTRA_INITIAL_TAB, "mtp"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(FtpForegroundService::class.java.name, started.component!!.className)
        assertTrue(page.system.lastLoadedUrl, page.system.lastLoadedUrl.endsWith("?tab=mtp"))
        assertTrue(page.system.lastEvaluatedJavascript.contains("__onNativeFtpEvent('onStatusChanged'"))
        val status = JSONObject(page.callSync("ftp.getStatus") as String)
        // A control port equal to the service's own state shows the bridge reads the bound
        // service.
        assertEquals(page.service.state.controlPort, status.getInt("controlPort"))
    }

    @Test
    fun servesTheBridgeScriptAndLocalPhotosAndThumbs() {
        val page = PageBridge.open()
        val client = page.system.webViewClient
        val view = page.webView.view as android.webkit.WebView
        fun get(url: String) = client.shouldInterceptRequest(view, url)

        // The bridge script is served byte for byte from the app's assets for this static path.
        val script = get("https://test.webapp.example/static/js/dsbridge.js")
        assertArrayEquals(page.activity.assets.open("js/dsbridge.js").readBytes(), script.data.readBytes())
        // The space in the name checks that the preview URL is encoded and then decoded back to
        // the same file.
        val photo = writeJpeg(File(page.service.getPhotosDir(), "a b.jpg"))
        val served = get(LocalPhotoResourceHandler.buildPreviewUrl(photo))
        assertEquals("image/jpeg", served.mimeType)
        assertArrayEquals(photo.readBytes(), served.data.readBytes())
        val thumb = get(PhotoThumbHelper.buildThumbUrl(photo))
        assertTrue(thumb.data.readBytes().isNotEmpty())
        // An encoded ../ must not reach outside the photos folder, so nothing is served for it.
        assertEquals(null, get("http://app.photolive.local/photos/..%2Fx.jpg"))
    }

    @Test
    fun fileInputGetsThePickedImagesSingleAndMultiple() {
        val page = PageBridge.open()
        val chrome = page.webView.webChromeClient
        val shadow = shadowOf(page.activity)
        val a = Uri.parse("content://media/external/images/1")
        val b = Uri.parse("content://media/external/images/2")

        var many: Array<Uri>? = null
        chrome.onShowFileChooser(page.webView, ValueCallback { many = it }, null)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // Two ClipData items stand for a multiple pick, and both must reach the callback in order.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(a, b), many)

        // Starts as Uri.EMPTY, so the check shows the callback really ran and was given b.
        var one: Uri? = Uri.EMPTY
        chrome.openFileChooser(ValueCallback { one = it }, "image/*", "")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(b))
        assertEquals(b, one)
    }

    @Test
    fun backGoesBackInThePageThenCloses() {
        val page = PageBridge.open()
        // With page history, the first back only goes back in the page; without history, the
        // activity finishes.
        page.system.setCanGoBack(true)
        page.activity.onBackPressed()
        assertEquals(1, page.system.goBackInvocations)
        assertFalse(page.activity.isFinishing)
        page.system.setCanGoBack(false)
        page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }
}
