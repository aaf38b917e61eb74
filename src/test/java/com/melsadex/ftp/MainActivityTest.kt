package com.melsadex.ftp

import android.content.Context
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.melsadex.ftp.data.SecurePreferences
import com.melsadex.ftp.service.FtpForegroundService
import com.melsadex.ftp.stubs.keystore.InMemoryAndroidKeyStore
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
class MainActivityTest {
    private val prefs get() =
        RuntimeEnvironment.getApplication().getSharedPreferences("photo_live_ftp", Context.MODE_PRIVATE)

    @Test
    fun startShowsPortUserAndCloudServerFromPreferences() {
        prefs.edit().putInt("ftp_port", 2345).putString("ftp_username", "cam")
            .putString("cloud_server", "http://127.0.0.1:9/up").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("2345", activity.findViewById<TextView>(R.id.tvFtpPort).text.toString())
        assertEquals("cam", activity.findViewById<TextView>(R.id.tvFtpUser).text.toString())
        assertEquals("http://127.0.0.1:9/up", activity.findViewById<TextView>(R.id.tvCloudServer).text.toString())
    }

    @Test
    fun withNoStoredPasswordTheDefaultTheServerUsesIsShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnTogglePass).performClick()
        assertEquals("admin123", activity.findViewById<TextView>(R.id.tvFtpPass).text.toString())
    }

    @Test
    fun settingsSaveWhatWasTypedAndMainShowsItOnResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("未配置", main.findViewById<TextView>(R.id.tvCloudServer).text.toString())
        main.findViewById<android.view.View>(R.id.btnSettings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<TextInputEditText>(R.id.etFtpPort).setText("2500")
        settings.findViewById<TextInputEditText>(R.id.etFtpUsername).setText("")
        settings.findViewById<TextInputEditText>(R.id.etFtpPassword).setText("s3cret")
        settings.findViewById<TextInputEditText>(R.id.etCloudServer).setText("  http://127.0.0.1:8/u  ")
        settings.findViewById<android.view.View>(R.id.btnSave).performClick()
        assertTrue(settings.isFinishing)

        controller.pause().resume()
        assertEquals("2500", main.findViewById<TextView>(R.id.tvFtpPort).text.toString())
        assertEquals("admin", main.findViewById<TextView>(R.id.tvFtpUser).text.toString())
        assertEquals("http://127.0.0.1:8/u", main.findViewById<TextView>(R.id.tvCloudServer).text.toString())
        assertEquals("s3cret", SecurePreferences.getFtpPassword(main))
    }

    @Test
    fun passwordIsStoredEncryptedWhenTheKeystoreExists() {
        InMemoryAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        try {
            SecurePreferences.setFtpPassword(app, "enc-pass")
            val secure = app.getSharedPreferences("photo_live_ftp_secure", Context.MODE_PRIVATE).all
            assertTrue(secure.isNotEmpty() && secure.values.none { it == "enc-pass" })
            assertEquals("enc-pass", SecurePreferences.getFtpPassword(app))
            assertFalse(prefs.contains("ftp_password"))
            // The service (web console) reads the same encrypted password.
            assertEquals("enc-pass", Robolectric.buildService(FtpForegroundService::class.java).create().get().state.password)
        } finally {
            // The provider and the cached encrypted prefs would outlive this test's application.
            java.security.Security.removeProvider("AndroidKeyStore")
            SecurePreferences::class.java.getDeclaredField("cachedEncrypted").apply { isAccessible = true }
                .set(SecurePreferences, null)
        }
    }
}
