/*
 * Tests the USB mass-storage import path. A FAT card image built by CardReaderStandIn is attached,
 * WiredTransferManager inside the service copies its DCIM photos, and the page reads status over
 * the bridge. Tests reach the service three ways: an attach intent to the activity, the same
 * action as a broadcast, or a permission grant through grantUsbAccess. imported() then idles until
 * the status shows two imports and no import running. Name clashes and restarts with the card
 * still in are checked by file names and bytes.
 */
package com.melsadex.ftp.wired

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.melsadex.ftp.stubs.usb.CardReaderStandIn
import com.melsadex.ftp.stubs.usb.UsbConnectionShadow
import com.melsadex.ftp.web.PageBridge
import com.melsadex.ftp.web.writeJpeg
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbConnectionShadow::class])
class WiredImportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so stop has nothing to do when a test never opened a page.
     */
    private var page: PageBridge? = null

    @After fun stop() { page?.service?.onDestroy() }

    /** A FAT32 card (volume CAMERA_CARD, all 11 label characters) made with mkfs.fat and mcopy from real JPEGs, in DCIM and outside it. */
    private fun plugIn(): UsbDevice {
        val src = tmp.newFolder("card")
        // Two photos under DCIM and one outside it, so an import count of 2 shows MISC is skipped.
        for (p in listOf("DCIM/100TEST/IMG_0001.JPG", "DCIM/100TEST/IMG_0002.JPG", "MISC/OTHER.JPG")) {
            // Width is 32 plus the path length: 57 for each DCIM file, 46 for MISC/OTHER.JPG;
            // height is 24.
            writeJpeg(File(src, p).apply { parentFile!!.mkdirs() }, 32 + p.length, 24)
        }
        // CR0001 is the card's serial, which supplies the prefix for clashing names.
        return CardReaderStandIn.plugIn(src, File(tmp.root, "card.img"), "CAMERA_CARD", "CR0001")
    }

    /** The console page with the service bound, as the app joins them. */
    private fun open() = PageBridge.open().also { page = it }
    private fun status(p: PageBridge) = JSONObject(p.callSync("wired.getStatus") as String)
    /**
     * Both conditions must hold: two photos imported and no import still running.
     */
    private fun imported(p: PageBridge) = PageBridge.idleUntil { status(p).let { it.getInt("importedCount") == 2 && !it.getBoolean("importing") } }

    @Test
    fun attachedCardBringsDcimPhotosOnceAndAClashingNameGetsTheSerialPrefix() {
        val page = open()
        val photos = page.service.getPhotosDir()
        // This earlier file clashes with the card's IMG_0001.JPG.
        File(photos, "IMG_0001.JPG").writeText("an earlier photo")
        // Delivered as an intent to the running activity rather than as a broadcast.
        page.controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugIn()))
        imported(page)

        val card = File(tmp.root, "card/DCIM/100TEST")
        // On a clash the copy is named with the serial, an underscore, then the original name.
        val prefixed = "CR0001_IMG_0001.JPG"
        // The earlier file is kept, the clashing copy is prefixed, and IMG_0002.JPG has no clash
        // so it keeps its name.
        assertEquals(setOf("IMG_0001.JPG", prefixed, "IMG_0002.JPG"), photos.list()!!.toSet())
        assertArrayEquals(File(card, "IMG_0001.JPG").readBytes(), File(photos, prefixed).readBytes())
        assertArrayEquals(File(card, "IMG_0002.JPG").readBytes(), File(photos, "IMG_0002.JPG").readBytes())

        // A second scan finds everything already on disk and imports nothing.
        assertEquals(0, page.json("wired.scanAndImport").getInt("imported"))
        assertEquals(3, photos.list()!!.size)
    }

    @Test
    fun aNewManagerWithTheCardStillInImportsNothingAgain() {
        val page = open()
        val photos = page.service.getPhotosDir()
        File(photos, "IMG_0001.JPG").writeText("an earlier photo")
        // Sent as a broadcast this time, to check the service's receiver path.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugIn()))
        imported(page)
        page.service.wiredManager.release()
        // As after a restart: the copies on disk, one of them serial-prefixed, count as imported.
        val again = WiredTransferManager(app) { photos }.apply { register() }
        // The card is found at register without any new attach broadcast.
        assertEquals(1, again.state.deviceCount)
        // Nothing is copied again, because the files on disk, including the prefixed one, are
        // matched.
        assertEquals(0, again.state.importedCount)
        assertEquals(3, photos.list()!!.size)
        again.release()
    }

    @Test
    fun cardWithoutAccessIsMountedAndImportedOnceTheUserAllowsIt() {
        val device = plugIn()
        // Permission is revoked before the page opens, so the service cannot mount the card on
        // start.
        shadowOf(app.getSystemService(UsbManager::class.java)).revokePermission(device, app.packageName)
        val page = open()
        // The wired path asks with its own action, distinct from the MTP one.
        grantUsbAccess(device, "com.melsadex.ftp.action.USB_PERMISSION")
        imported(page)
        // No earlier files exist here, so neither name is prefixed.
        assertEquals(setOf("IMG_0001.JPG", "IMG_0002.JPG"), page.service.getPhotosDir().list()!!.toSet())
    }

    @Test
    fun listDevicesAndGetStatusReportTheCardTheServiceMountedOnAttach() {
        val page = open()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugIn()))
        imported(page)
        val listed = page.json("wired.listDevices")
        assertEquals(1, listed.getInt("deviceCount"))
        // The label comes from the FAT volume label given when the image was made.
        assertEquals("CAMERA_CARD", listed.getJSONArray("devices").getJSONObject(0).getString("volumeLabel"))
        val status = status(page)
        assertTrue(status.getBoolean("deviceMounted"))
        assertEquals("CAMERA_CARD", status.getJSONArray("devices").getJSONObject(0).getString("volumeLabel"))
    }

    @Test
    fun autoImportPollsWhileOnAndStopsWhenOff() {
        plugIn()
        val page = open()
        var polled = false
        // The listener proves a receive ran on the thread named "wired-poll", that is, on the poll
        // loop and not on a one-off scan.
        page.service.addWiredReceivingListener { if (Thread.currentThread().name == "wired-poll") polled = true }
        assertTrue(page.json("wired.setAutoImport", mapOf("enabled" to true)).getBoolean("enabled"))
        // Given up to 10 s for the first poll.
        PageBridge.idleUntil(10_000) { polled }

        assertFalse(page.json("wired.disable").getJSONObject("status").getBoolean("autoImport"))
        // Turning auto import off must let the poll thread end, not just stop its work.
        PageBridge.idleUntil { Thread.getAllStackTraces().keys.none { it.name == "wired-poll" && it.isAlive } }
        assertTrue(page.json("wired.enable").getJSONObject("status").getBoolean("autoImport"))
        // getConfig should report the same setting that enable returned.
        assertTrue(JSONObject(page.callSync("wired.getConfig") as String).getBoolean("autoImport"))
    }

    @Test
    fun withoutUsbHostStatusCarriesTheError() {
        plugIn()
        // USB host is switched off before the page opens, so the service sees no host from its
        // start.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        val status = status(open())
        assertFalse(status.getBoolean("usbHostSupported"))
        assertFalse(status.getBoolean("deviceMounted"))
        assertEquals("当前设备不支持 USB host，无法使用有线传图", status.getString("lastError"))
    }
}
