/*
 * Checks the MTP import path under Robolectric. PtpCamera plays the camera, MtpDeviceShadow serves
 * its card to android.mtp.MtpDevice, and the USB shadows carry its transfers. Tests either drive
 * the service through CameraConsole's bridge calls ("mtp.scanAndImport", "mtp.getStatus") or build
 * MtpTransferManager directly over a temporary photos folder. Each test checks the copied bytes
 * against the card's file, or counts files on disk, so a count is never the only proof.
 */
package com.melsadex.ftp.wired

import android.hardware.usb.UsbManager
import com.melsadex.ftp.stubs.camera.MtpDeviceShadow
import com.melsadex.ftp.stubs.camera.PtpCamera
import com.melsadex.ftp.stubs.usb.UsbConnectionShadow
import com.melsadex.ftp.stubs.usb.UsbRequestShadow
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbConnectionShadow::class, UsbRequestShadow::class, MtpDeviceShadow::class])
class MtpImportTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * newFolder only works once the rule has created its root, which happens after the test class
     * is constructed, so the camera is built on first use inside a test.
     */
    private val camera by lazy { PtpCamera(tmp.newFolder("card")) }
    private lateinit var console: CameraConsole

    /**
     * Only tests that built a console close it; the manager-only test never does.
     */
    @After fun close() { if (::console.isInitialized) console.close() }

    @Test
    fun scanAndImportPullsNewPhotosOverMtp() {
        PtpCamera.writeJpeg(File(camera.photos, "A.JPG"))
        camera.attach()
        console = CameraConsole()
        // The console routes the camera to MTP on binding, which imports what is on it.
        console.runUntil { console.service.mtpManager.state.let { it.importedCount == 1 && !it.importing } }
        // A second colour makes B's bytes differ from A's default colour, so the byte comparison
        // below can tell the two photos apart.
        PtpCamera.writeJpeg(File(camera.photos, "B.JPG"), 0xAA3366)
        // A was already imported while the console bound, so the scan counts only B.
        assertEquals(1, console.call("mtp.scanAndImport").getInt("imported"))
        assertArrayEquals(File(camera.photos, "B.JPG").readBytes(), File(console.photosDir, "B.JPG").readBytes())
    }

    @Test
    fun cameraWithoutAccessIsOpenedAndImportedOnceTheUserAllowsIt() {
        PtpCamera.writeJpeg(File(camera.photos, "A.JPG"))
        val app = RuntimeEnvironment.getApplication()
        // With permission revoked the service cannot open the camera until grantUsbAccess sends
        // the app's permission PendingIntent with the grant filled in.
        val device = camera.attach().also { shadowOf(app.getSystemService(UsbManager::class.java)).revokePermission(it, app.packageName) }
        console = CameraConsole()
        grantUsbAccess(device, "com.melsadex.ftp.action.MTP_USB_PERMISSION")
        console.runUntil { console.service.mtpManager.state.let { it.importedCount == 1 && !it.importing } }
        assertArrayEquals(File(camera.photos, "A.JPG").readBytes(), File(console.photosDir, "A.JPG").readBytes())
    }

    @Test
    fun aNewManagerFindsAnEarlierCopyUnderItsPrefixedName() {
        PtpCamera.writeJpeg(File(camera.photos, "A.JPG"))
        val device = camera.attach()
        // The unrelated A.JPG already in the folder forces the first manager to store the camera's
        // A.JPG under another name, which is why two files remain at the end.
        val photos = tmp.newFolder("photos").apply { File(this, "A.JPG").writeText("an earlier photo") }
        val app = RuntimeEnvironment.getApplication()
        // Releasing each manager right away means the second one can only learn from the files on
        // disk.
        MtpTransferManager(app) { photos }.apply { onDeviceAttached(device); release() }
        // As after a restart: the copy the first manager made under a prefixed name counts as imported.
        val again = MtpTransferManager(app) { photos }.apply { onDeviceAttached(device); release() }
        assertEquals(0, again.state.importedCount)
        assertEquals(2, photos.list()!!.size)
    }

    @Test
    fun scanAndImportFallsBackToPtpWhenMtpRefuses() {
        PtpCamera.writeJpeg(File(camera.photos, "A.JPG"))
        // Set before the console exists, so every MtpDeviceShadow.open returns false and the
        // import must take the PTP route.
        camera.refuseMtp = true
        console = CameraConsole()
        camera.attach()
        assertTrue(console.call("mtp.scanAndImport").getBoolean("success"))
        assertArrayEquals(File(camera.photos, "A.JPG").readBytes(), File(console.photosDir, "A.JPG").readBytes())
        val status = console.get("mtp.getStatus")
        assertEquals(1, status.getInt("importedCount"))
        // The device name's suffix is what marks the PTP fallback in the status.
        assertTrue(status.getJSONArray("devices").getJSONObject(0).getString("name").endsWith("(PTP 兜底)"))
    }
}
