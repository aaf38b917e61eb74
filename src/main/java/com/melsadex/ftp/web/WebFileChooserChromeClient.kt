/*
 * Routes a web page's file-picker requests to a PickerHost. The older single-file path and the
 * newer multi-file path each hand their callback to the host unchanged, and the accept types and
 * chooser params are not used.
 */
package com.melsadex.ftp.web

import android.net.Uri
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * 把页面 <input type="file"> 的选择请求交给 PickerHost（单选 / 多选）。
 */
open class WebFileChooserChromeClient(private val host: PickerHost) : WebChromeClient() {

    interface PickerHost {
        fun onOpenFileChooser(callback: ValueCallback<Uri>)
        fun onShowFileChooser(callback: ValueCallback<Array<Uri>>)
    }

    override fun openFileChooser(callback: ValueCallback<Uri>, acceptType: String?, capture: String?) {
        host.onOpenFileChooser(callback)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams?,
    ): Boolean {
        host.onShowFileChooser(callback)
        // Returning true tells the web view that the request was taken, which leaves answering the
        // callback to the host.
        return true
    }
}
