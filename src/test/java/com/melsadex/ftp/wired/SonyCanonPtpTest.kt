/*
 * Runs the vendor PTP paths against SonyCamera and CanonCamera. Connecting reports each vendor's
 * capture mode, a photo shot on the body arrives by auto fetch, and capture then brings a second
 * JPEG. Two tests check refusals: a Sony reporting protocol version 100, and a Canon whose
 * OpenSession answers DeviceBusy (0x2019). connect builds the console before plugIn runs and
 * returns the raw "ptp.connect" answer, so the refusal tests can read its message.
 */
package com.melsadex.ftp.wired

import com.melsadex.ftp.stubs.camera.CanonCamera
import com.melsadex.ftp.stubs.camera.PtpCamera
import com.melsadex.ftp.stubs.camera.SonyCamera
import com.melsadex.ftp.stubs.usb.UsbConnectionShadow
import com.melsadex.ftp.stubs.usb.UsbRequestShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbConnectionShadow::class, UsbRequestShadow::class])
class SonyCanonPtpTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var console: CameraConsole

    /**
     * Every test calls connect first, so the console is always initialised when this runs.
     */
    @After fun close() = console.close()

    private fun connect(plugIn: () -> Unit): JSONObject {
        console = CameraConsole()
        plugIn()
        return console.call("ptp.connect")
    }

    /** A photo shot on the body comes in by auto fetch; then capture brings its own JPEG. */
    private fun autoFetchThenCapture(camera: PtpCamera, shootOnBody: () -> Unit) {
        assertTrue(console.call("ptp.setAutoFetch", JSONObject().put("enabled", true)).getBoolean("success"))
        shootOnBody()
        // Polls the status until the body shot has been fetched.
        console.runUntil { console.get("ptp.getStatus").getInt("capturedCount") == 1 }
        assertTrue(console.call("ptp.capture").getBoolean("success"))
        // Checked straight after capture's answer, with no wait, so the captured photo must
        // already be counted when capture answers.
        assertEquals(2, console.get("ptp.getStatus").getInt("capturedCount"))
        // shoot numbers each photo from the card's count plus one, so the body shot is IMG_0001
        // and the captured one IMG_0002.
        for (name in listOf("IMG_0001.JPG", "IMG_0002.JPG")) {
            assertArrayEquals(File(camera.photos, name).readBytes(), File(console.photosDir, name).readBytes())
        }
    }

    @Test
    fun sonyConnectsFetchesPhotosShotOnTheCameraAndCaptures() {
        val sony = SonyCamera(tmp.newFolder("card"))
        assertEquals("sony-remote", connect { sony.plugIn() }.getJSONObject("status").getString("captureMode"))
        autoFetchThenCapture(sony) { sony.shootOnBody() }
    }

    @Test
    fun sonyBelowRemoteProtocol200IsRefused() {
        // 100 is below the remote protocol level 200 that connecting needs.
        val sony = SonyCamera(tmp.newFolder("card"), protocolVersion = 100)
        val answer = connect { sony.plugIn() }
        assertFalse(answer.getBoolean("success"))
        assertTrue(answer.getString("message"), "协议版本过低" in answer.getString("message"))
    }

    @Test
    fun canonConnectsFetchesPhotosShotOnTheCameraAndCaptures() {
        val canon = CanonCamera(tmp.newFolder("card"))
        assertEquals("eos-remote-release", connect { canon.plugIn() }.getJSONObject("status").getString("captureMode"))
        autoFetchThenCapture(canon) { canon.shootOnBody() }
    }

    @Test
    fun canonFailingOpenSessionRefusesTheConnection() {
        // While busy, CanonCamera answers OpenSession ahead of the standard handling with 0x2019.
        val canon = CanonCamera(tmp.newFolder("card")).apply { busy = true }
        val answer = connect { canon.plugIn() }
        assertFalse(answer.getBoolean("success"))
        // The refusal names the failing response code in hex.
        assertEquals("Canon OpenSession failed: 0x2019", answer.getString("message"))
        assertFalse(console.get("ptp.getStatus").getBoolean("connected"))
    }
}
