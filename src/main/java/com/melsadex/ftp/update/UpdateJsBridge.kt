/*
 * Exposes two JavaScript-callable methods through DSBridge: one returns a fixed version string and
 * the other starts an update check.
 */
package com.melsadex.ftp.update

import android.webkit.JavascriptInterface
import wendu.dsbridge.CompletionHandler

class UpdateJsBridge {

    @JavascriptInterface
    fun getVersion(args: Any?, handler: CompletionHandler<String>) {
        handler.complete("1.0.5")
    }

    @JavascriptInterface
    fun check(args: Any?, handler: CompletionHandler<String>) {
        ApkUpdater.check(true)
        // The reply is a fixed JSON string and does not depend on the check's outcome.
        handler.complete("{\"success\":true}")
    }
}
