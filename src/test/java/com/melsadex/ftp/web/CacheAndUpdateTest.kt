/*
 * Checks the cache and in-app update calls that a page makes over the bridge. The update tests
 * reset ApkUpdater's static fields by reflection and serve an APK from a local UpdateServer. They
 * then step the main looper with PageBridge.idleUntil while the download and install run. The
 * system installer's reply is faked by sending the app's own session PendingIntent with a status.
 * After that, the downloaded file must be gone and the dialog closed.
 */
package com.melsadex.ftp.web

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.melsadex.ftp.stubs.update.UpdateServer
import com.melsadex.ftp.update.ApkUpdater
import com.melsadex.ftp.update.UpdateStatusReceiver
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CacheAndUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the file is looked up anew at each check instead of once.
     */
    private val download get() = File(app.noBackupFilesDir, "android-app-update.apk")

    @Test
    fun pageReadsAndClearsTheCache() {
        val page = PageBridge.open()
        // Puts 50,000 bytes under cacheDir, so the reported size must be at least that before
        // clearing and smaller after it.
        val junk = File(app.cacheDir, "junk/page.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(50_000)) }
        val before = page.json("cache.getInfo").getLong("bytes")
        assertTrue(before >= 50_000)
        assertTrue(page.json("cache.clear").getLong("bytes") < before)
        assertFalse(junk.exists())
    }

    /** ApkUpdater is one per process: a check left running by an earlier test must not block this one. */
    private fun openWithFreshUpdater(): PageBridge {
        // set(null, …) works because these are static fields; the values give a state with no
        // check running and nothing downloaded, open or pending.
        mapOf("checking" to false, "startupChecked" to true, "release" to null, "apk" to null, "sessionId" to null,
            "dialog" to null, "pendingPrompt" to null).forEach { (name, value) ->
            ApkUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return PageBridge.open()
    }

    /** The status broadcast the system installer sends to the session's PendingIntent. */
    private fun installerReports(status: Int): Boolean {
        // Returns false until exactly one session exists and ApkUpdater has stored that same id,
        // so idleUntil keeps stepping the looper until then.
        val id = app.packageManager.packageInstaller.mySessions.singleOrNull()?.sessionId ?: return false
        if (ApkUpdater::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.get(null) != id) return false
        // FLAG_NO_CREATE finds the PendingIntent the app made with the session id as request code.
        // Sending it with a fill-in intent carries the session id and status extras, the way the
        // installer does.
        PendingIntent.getBroadcast(app, id, Intent(app, UpdateStatusReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status))
        return true
    }

    @Test
    fun pageChecksAndTheNewerApkIsDownloadedVerifiedAndInstalled() {
        UpdateServer(tmp.root).use { server ->
            server.publish(6, "1.0.6")
            val page = openWithFreshUpdater()
            assertEquals("1.0.5", page.call("appUpdate.getVersion"))
            assertTrue(page.json("appUpdate.check").getBoolean("success"))
            PageBridge.idleUntil { installerReports(PackageInstaller.STATUS_SUCCESS) }
            PageBridge.idleUntil { !download.exists() }
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        }
    }

    @Test
    fun anApkWhoseSha256DiffersIsRefusedAndOfferedAgain() {
        UpdateServer(tmp.root).use { server ->
            val apk = server.publish(6, "1.0.6")
            val good = apk.readBytes()
            // Adding 1 to the last byte keeps the file size but changes its SHA-256 digest.
            apk.writeBytes(good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
            val page = openWithFreshUpdater()
            page.json("appUpdate.check")
            PageBridge.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == "下载或校验失败，请重试" }
            assertFalse(download.exists())

            // The good bytes are restored before the dialog's positive button retries, so the
            // second download passes and an install session opens.
            apk.writeBytes(good)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            PageBridge.idleUntil { app.packageManager.packageInstaller.mySessions.isNotEmpty() }
        }
    }
}
