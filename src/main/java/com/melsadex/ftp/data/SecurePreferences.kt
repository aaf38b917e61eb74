/*
 * Keeps the FTP password in an encrypted preferences file when one can be built, with a private
 * plain preferences file as fallback. Every public call opens both stores; the encrypted one is
 * created on demand and cached only after it succeeds. Reads move a plain value into the encrypted
 * file, and successful encrypted writes drop the plain copy, so normally only one store holds the
 * key.
 */
package com.melsadex.ftp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * FTP 密码的安全存储工具。
 *
 * 加密存储为主，明文 SharedPreferences 只在加密不可用时兜底。
 *   - [getFtpPassword]：优先读加密 prefs；加密抛异常或为空时回落到明文 prefs。
 *   - [setFtpPassword]：加密写入成功时删掉明文副本，否则写明文；写入失败只记录日志。
 * 加密存储初始化失败时不抛异常，密码降级为仅存明文。
 */
object SecurePreferences {

    private const val TAG = "SecurePreferences"
    private const val SECURE_PREFS_NAME = "photo_live_ftp_secure"
    private const val PLAIN_PREFS_NAME = "photo_live_ftp"
    /**
     * The same key name is used in both files, which lets hasFtpPassword check either one.
     */
    private const val KEY_FTP_PASSWORD = "ftp_password"

    // EncryptedSharedPreferences 初始化成功后的实例缓存；失败时保持 null，下次调用会重试。
    @Volatile
    private var cachedEncrypted: SharedPreferences? = null

    // classpath 里没有 MasterKey 类时为 null，此时不尝试创建加密实例。
    private val masterKeyClazz: Class<*>? by lazy {
        try {
            // Evaluated once by lazy; any Throwable, including linkage errors, leaves null.
            Class.forName("androidx.security.crypto.MasterKey")
        } catch (e: Throwable) {
            null
        }
    }

    private fun getEncryptedPrefs(context: Context): SharedPreferences? {
        // Returning the cached instance avoids rebuilding the master key and prefs file on every
        // read or write.
        cachedEncrypted?.let { return it }
        // 类都加不到 → 直接放弃
        if (masterKeyClazz == null) return null
        return try {
            // applicationContext is used so the cached singleton holds no Activity.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                SECURE_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).also { cachedEncrypted = it }
        } catch (t: Throwable) {
            // 任何异常都兜住，回落到明文存储
            Log.e(TAG, "EncryptedSharedPreferences init failed, fallback to plain: ${t.javaClass.simpleName}: ${t.message}")
            // Null sends the caller into its plain-only branch for this call.
            null
        }
    }

    private fun getPlainPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE)

    /** 读取 FTP 密码：优先加密 prefs，失败时回落明文；都没有时返回 [default]。 */
    fun getFtpPassword(context: Context, default: String = "admin123"): String {
        // Both stores are opened up front because the encrypted branch may also clean up or
        // migrate the plain copy.
        val plain = getPlainPrefs(context)
        val enc = getEncryptedPrefs(context)
        // Without an encrypted store the plain value is returned as is, even an empty string,
        // whereas this branch treats empty as missing.
        if (enc != null) {
            val fromSecure = try {
                // A decryption or read error is treated like a missing value, so the plain copy is
                // tried next.
                enc.getString(KEY_FTP_PASSWORD, null)
            } catch (t: Throwable) {
                Log.e(TAG, "read encrypted failed: ${t.message}")
                null
            }
            // An empty encrypted value counts as absent and falls through to the plain copy or the
            // default.
            if (!fromSecure.isNullOrEmpty()) {
                // 加密里已有值：删掉明文里残留的副本
                if (plain.contains(KEY_FTP_PASSWORD)) {
                    plain.edit().remove(KEY_FTP_PASSWORD).apply()
                }
                return fromSecure
            }
            // secure 里没值：回退读 plain
            val fromPlain = plain.getString(KEY_FTP_PASSWORD, null)
            // Example: after upgrading from plain-only storage, the first read returns the plain
            // password and moves it into the encrypted file.
            if (!fromPlain.isNullOrEmpty()) {
                // 顺便把 plain 里的迁到 secure，成功后删掉明文
                runCatching { enc.edit().putString(KEY_FTP_PASSWORD, fromPlain).apply() }
                    .onSuccess { plain.edit().remove(KEY_FTP_PASSWORD).apply() }
                // Returned even if migration failed; the plain copy then stays for the next call.
                return fromPlain
            }
            return default
        }
        // 没有加密实例：全走明文
        return plain.getString(KEY_FTP_PASSWORD, null) ?: default
    }

    /** 保存 FTP 密码：优先写 secure（成功则删掉明文副本），secure 不可用或失败时写 plain。 */
    fun setFtpPassword(context: Context, password: String) {
        val plain = getPlainPrefs(context)
        val enc = getEncryptedPrefs(context)
        if (enc != null) {
            // apply() writes to disk asynchronously, so isSuccess covers only the in-memory edit
            // and encryption, not the file write.
            val secured = runCatching { enc.edit().putString(KEY_FTP_PASSWORD, password).apply() }
                .onFailure { Log.e(TAG, "write encrypted failed: ${it.message}") }.isSuccess
            if (secured) {
                // Removing the plain copy keeps an old password from being read back if the
                // encrypted store later becomes unavailable.
                runCatching { plain.edit().remove(KEY_FTP_PASSWORD).apply() }
                return
            }
        }
        // 加密层不可用或写入失败时写明文（兜底）
        runCatching { plain.edit().putString(KEY_FTP_PASSWORD, password).apply() }
            .onFailure { Log.e(TAG, "plain write failed: ${it.message}") }
    }

    /** 判断两份存储中是否已有 ftp_password。 */
    fun hasFtpPassword(context: Context): Boolean {
        val plain = getPlainPrefs(context)
        val enc = getEncryptedPrefs(context)
        // Errors from the encrypted store count as absent rather than propagating.
        val inSecure = enc?.let { runCatching { it.contains(KEY_FTP_PASSWORD) }.getOrDefault(false) } ?: false
        // Only key presence is checked, so an empty stored value still counts even though
        // getFtpPassword may then return the default.
        return inSecure || plain.contains(KEY_FTP_PASSWORD)
    }
}
