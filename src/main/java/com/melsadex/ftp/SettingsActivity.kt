/*
 * Settings screen that fills its fields from the photo_live_ftp preferences and from
 * SecurePreferences, then writes the values back on save. The port, username and cloud server are
 * kept in SharedPreferences, while the password goes through SecurePreferences. Empty or invalid
 * input is replaced with the same defaults that are used when loading.
 */
package com.melsadex.ftp

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.melsadex.ftp.data.SecurePreferences

/**
 * 设置页
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var etFtpPort: TextInputEditText
    private lateinit var etFtpUsername: TextInputEditText
    private lateinit var etFtpPassword: TextInputEditText
    private lateinit var etCloudServer: TextInputEditText
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageButton

    /**
     * Opens the same preferences file that FtpServerManager reads cloud_server and auto_upload
     * from.
     */
    private val prefs by lazy { getSharedPreferences("photo_live_ftp", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // initViews must run first, because loadSettings and setupListeners use the lateinit
        // fields, and reading one before it is set throws.
        initViews()
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        etFtpPort = findViewById(R.id.etFtpPort)
        etFtpUsername = findViewById(R.id.etFtpUsername)
        etFtpPassword = findViewById(R.id.etFtpPassword)
        etCloudServer = findViewById(R.id.etCloudServer)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
    }

    private fun loadSettings() {
        // If the key has never been saved, the screen shows the default port 2121.
        etFtpPort.setText(prefs.getInt("ftp_port", 2121).toString())
        etFtpUsername.setText(prefs.getString("ftp_username", "admin"))
        // 密码从安全存储读取
        etFtpPassword.setText(SecurePreferences.getFtpPassword(this, "admin123"))
        etCloudServer.setText(prefs.getString("cloud_server", ""))
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveSettings() }
    }

    private fun saveSettings() {
        // Text that is not a number, such as "abc" or an empty field, becomes 2121. No range check
        // is done, so "70000" is saved as it is.
        val port = etFtpPort.text.toString().toIntOrNull() ?: 2121
        // Only an empty string is replaced. The username is not trimmed, unlike the cloud server
        // address.
        val username = etFtpUsername.text.toString().ifEmpty { "admin" }
        val password = etFtpPassword.text.toString().ifEmpty { "admin123" }
        val cloudServer = etCloudServer.text.toString().trim()

        // apply writes in the background, so the values are in memory at once even though the disk
        // write may still be in progress.
        prefs.edit()
            .putInt("ftp_port", port)
            .putString("ftp_username", username)
            // 密码不存储在明文 SharedPreferences
            .putString("cloud_server", cloudServer)
            .apply()

        // 密码存储到安全存储
        SecurePreferences.setFtpPassword(this, password)

        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        finish()
    }
}
