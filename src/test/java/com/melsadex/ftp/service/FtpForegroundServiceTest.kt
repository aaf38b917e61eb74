/*
 * Drives FtpForegroundService under Robolectric and checks what it shows and stores. One test
 * starts the service with the start action and reads the posted notification through the shadow
 * NotificationManager. It then sends further actions to the same controller with rising start ids,
 * checking the shared preferences and the service state after each. The other test sends screen
 * off and on broadcasts, idling the main looper after each so the registered receiver runs, and
 * counts calls to a photo change listener while photos are deleted.
 */
package com.melsadex.ftp.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FtpForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("photo_live_ftp", Context.MODE_PRIVATE)
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(FtpForegroundService.NOTIFICATION_ID)
    /**
     * Reads the notification's main text extra; the running check also passes this text as its
     * failure message.
     */
    private fun text() = notification().extras.getCharSequence("android.text").toString()

    @Test
    fun notificationShowsTheFtpStateAndTheActionsWork() {
        // Port 0 gets a free port, and the socket is closed at once so the service can bind it;
        // commit writes it before the service is created.
        val port = ServerSocket(0).use { it.localPort }
        prefs.edit().putInt("ftp_port", port).commit()
        val controller = Robolectric.buildService(
            FtpForegroundService::class.java, Intent(FtpForegroundService.ACTION_START_FTP)).create().startCommand(0, 1)
        try {
            assertTrue(controller.get().state.running)
            assertTrue(text(), text().startsWith("FTP 运行中") && text().endsWith(":$port"))
            assertTrue(notification().actions.any { it.title == "省电设为无限制" })

            // Each read uses a default opposite to the expected value, so the check fails if the
            // action wrote nothing.
            controller.withIntent(Intent(FtpForegroundService.ACTION_SCREEN_OFF_TRANSFER_OFF)).startCommand(0, 2)
            assertFalse(prefs.getBoolean("screen_off_transfer_enabled", true))
            controller.withIntent(Intent(FtpForegroundService.ACTION_SCREEN_OFF_TRANSFER_ON)).startCommand(0, 3)
            assertTrue(prefs.getBoolean("screen_off_transfer_enabled", false))

            controller.withIntent(Intent(FtpForegroundService.ACTION_STOP_FTP)).startCommand(0, 4)
            assertFalse(controller.get().state.running)
            assertEquals("FTP 已停止", text())
        } finally {
            // Destroying in finally stops the FTP server even when an assertion fails.
            controller.destroy()
        }
    }

    @Test
    fun photoChangesWhileTheScreenIsOffAreHeldAndFlushedWhenItComesOn() {
        // Created without a start command, so only the screen broadcasts and the deletions drive
        // the listener.
        val service = Robolectric.buildService(FtpForegroundService::class.java).create().get()
        var changes = 0
        service.addPhotoChangeListener { changes++ }
        val dir = service.getPhotosDir()
        listOf("a.jpg", "b.jpg").forEach { File(dir, it).writeBytes(byteArrayOf(1)) }

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Two deletions happen while the screen is off, and the listener must see none of them.
        // After screen on they must arrive as a single change.
        assertTrue(service.deletePhotoFile("a.jpg", null) && service.deletePhotoFile("b.jpg", null))
        assertEquals(0, changes)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, changes)
    }
}
