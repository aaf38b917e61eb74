/*
 * Chooses the page address a WebView loads: debug builds always get the fixed default, and release
 * builds use a non-blank address saved in private shared preferences, falling back to the default.
 * saveUrl writes only in release builds, while clearSavedUrl removes the key in any build.
 */
package com.melsadex.ftp.web

import android.content.Context
import com.melsadex.ftp.BuildConfig

/**
 * WebView 加载的网页地址。
 * - Debug 包：仅使用开发环境固定地址，不保存、不读取本机 SharedPreferences 覆盖。
 * - Release 包：优先使用本机保存的地址，否则使用默认地址。
 */
object WebViewUrls {

    private const val PREFS = "photo_live_ftp"
    private const val KEY_WEBVIEW_URL = "webview_dev_url"

    /** 开发联调地址。 */
    fun defaultDevUrl(): String = "https://test.webapp.example/mobile#/"

    fun getUrl(context: Context): String {
        if (BuildConfig.DEBUG) {
            return defaultDevUrl()
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing and blank values both count as unset.
        val saved = prefs.getString(KEY_WEBVIEW_URL, null)?.takeIf { it.isNotBlank() }
        return saved ?: defaultDevUrl()
    }

    /** Release：保存地址。Debug 忽略。 */
    fun saveUrl(context: Context, url: String) {
        if (BuildConfig.DEBUG) return
        // apply updates the in-memory preferences at once and persists them in the background, so
        // a following getUrl already sees the new address.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_WEBVIEW_URL, url)
            .apply()
    }

    fun clearSavedUrl(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_WEBVIEW_URL)
            .apply()
    }
}
