/*
 * Exercises the PTP side against PtpCamera. It covers connecting through the page bridge, a raw
 * PtpUsbTransport command, data and response cycle, capture with auto fetch, fetching only new
 * objects, a vendor capture profile, and refusing a disconnect mid-transfer. connect() makes the
 * console before plugging the camera in, then asks "ptp.connect", so each console test starts from
 * an open session. Async answers are read back from recorded scripts with reply, which lets the
 * transfer test hold one call open while making others.
 */
package com.melsadex.ftp.wired

import android.hardware.usb.UsbManager
import com.melsadex.ftp.stubs.camera.MtpDeviceShadow
import com.melsadex.ftp.stubs.camera.PtpCamera
import com.melsadex.ftp.stubs.usb.UsbConnectionShadow
import com.melsadex.ftp.stubs.usb.UsbRequestShadow
import com.melsadex.ftp.wired.ptp.PtpUsbTransport
import org.json.JSONArray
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbConnectionShadow::class, UsbRequestShadow::class, MtpDeviceShadow::class])
class PtpCameraTest {
    @get:Rule val tmp = TemporaryFolder()
    private val camera by lazy { PtpCamera(tmp.newFolder("card")) }
    private lateinit var console: CameraConsole

    private fun connect() {
        console = CameraConsole()
        camera.attach()
        assertTrue(console.call("ptp.connect").getBoolean("success"))
    }

    @After fun close() { if (::console.isInitialized) console.close() }

    @Test
    fun connectThenStatusShowsTheCamera() {
        connect()
        val status = console.get("ptp.getStatus")
        assertTrue(status.getBoolean("connected"))
        assertEquals("PTP Camera", status.getString("cameraName"))
        // PtpCamera's interface includes an interrupt endpoint, which should show up as an event
        // channel.
        assertTrue(status.getBoolean("hasEventChannel"))
        assertEquals("standard", status.getString("captureMode"))
    }

    @Test
    fun receiveDataReadsTheDataPhaseOfACommand() {
        val device = camera.attach()
        val transport = PtpUsbTransport()
        // The transport works straight on a connection from UsbManager.openDevice, with no service
        // or page involved.
        assertTrue(transport.open(device, RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java).openDevice(device)))
        // PtpCamera answers 0x1001 before its session check, so no OpenSession is needed first.
        transport.sendCommand(0x1001, 1, IntArray(0)) // GetDeviceInfo
        val info = String(transport.receiveData(), Charsets.ISO_8859_1)
        // PTP strings are UTF-16LE; decoding both sides as ISO-8859-1 keeps one char per byte, so
        // the model name's encoded bytes appear as a plain substring.
        assertTrue(info, String("PTP Camera".toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1) in info)
        // 0x2001 is the PTP OK response that follows the data phase.
        assertEquals(0x2001, transport.readResponse().code)
        transport.close()
    }

    @Test
    fun captureWithAutoFetchBringsThePhotoAndTellsThePage() {
        connect()
        // Auto fetch is switched on before capture, so the ObjectAdded event the camera posts
        // pulls the new photo in.
        assertTrue(console.call("ptp.setAutoFetch", JSONObject().put("enabled", true)).getBoolean("success"))
        assertTrue(console.call("ptp.capture").getBoolean("success"))
        // shoot numbers from the photo count plus one, so an empty card gives IMG_0001.JPG.
        val landed = File(console.photosDir, "IMG_0001.JPG")
        // Capture's answer can come before the fetch ends, so the test waits for both the file and
        // the page's photos-changed event.
        console.runUntil { landed.exists() && console.scripts.any { "__onNativePtpEvent('onPhotosChanged'" in it } }
        assertArrayEquals(File(camera.photos, "IMG_0001.JPG").readBytes(), landed.readBytes())
        assertEquals(1, console.get("ptp.getStatus").getInt("capturedCount"))
    }

    @Test
    fun fetchNewObjectsBringsOnlyPhotosShotSinceConnecting() {
        // OLD.JPG exists before connecting, so only NEW.JPG is expected to be fetched.
        PtpCamera.writeJpeg(File(camera.photos, "OLD.JPG"))
        connect()
        PtpCamera.writeJpeg(File(camera.photos, "NEW.JPG"))
        assertEquals(1, console.call("ptp.fetchNewObjects").getInt("found"))
        assertEquals(listOf("NEW.JPG"), console.photosDir.list()!!.filter { it.endsWith(".JPG") })
    }

    @Test
    fun captureProfileSendsTheVendorOperation() {
        connect()
        // useStandard false with opcode 0x9128 should switch capture to that vendor operation.
        val profile = JSONObject().put("useStandard", false).put("vendorOpcode", 0x9128).put("vendorParams", JSONArray())
        val status = console.call("ptp.setCaptureProfile", profile).getJSONObject("status")
        assertEquals("vendor 0x9128", status.getString("captureMode"))
        // The standard camera does not know the operation: nothing is shot.
        assertFalse(console.call("ptp.capture").getBoolean("success"))
        // Plain PtpCamera has no answer for 0x9128 and falls to 0x2005 (operation not supported),
        // so nothing is shot and the card stays empty.
        assertEquals(0, camera.photos.list()!!.size)
    }

    @Test
    fun disconnectIsRefusedWhileAPhotoIsTransferring() {
        connect()
        PtpCamera.writeJpeg(File(camera.photos, "BIG.JPG"))
        // A closed latch makes bulkIn hold back GetObject data containers, so the transfer stays
        // in progress until the gate opens.
        val gate = CountDownLatch(1).also { camera.objectGate = it }
        // send, not call, so the fetch answer is not awaited here.
        val fetch = console.send("ptp.fetchNewObjects")
        console.runUntil { console.service.ptpManager.state.transferring }
        val refused = console.call("ptp.disconnect")
        assertFalse(refused.getBoolean("success"))
        assertEquals("照片正在传输，请等传输完成后再断开", refused.getString("message"))
        // Opening the gate lets the held fetch finish and report its one photo.
        gate.countDown()
        assertEquals(1, console.reply(fetch).getInt("found"))
        val done = console.call("ptp.disconnect")
        assertTrue(done.getBoolean("success"))
        assertFalse(done.getJSONObject("status").getBoolean("connected"))
    }
}
