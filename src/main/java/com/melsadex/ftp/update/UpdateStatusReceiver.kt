/*
 * Forwards each installer status broadcast unchanged to ApkUpdater.installStatus, which decides
 * what to do with it.
 */
package com.melsadex.ftp.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * PackageInstaller 的安装结果广播，交给 ApkUpdater.installStatus 处理。
 */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ApkUpdater.installStatus(context, intent)
    }
}
