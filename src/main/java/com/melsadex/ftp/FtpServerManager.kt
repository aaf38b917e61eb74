/*
 * Keeps a single FTP server that serves a photo directory, starts and stops it, and optionally
 * sends each received photo to a cloud server. The current port, username, password and root
 * directory are held in fields, and each start builds a new FtpServer from them, so changes take
 * effect only on the next start or restart. The server's upload events are passed on to two
 * optional UI callbacks. After each completed upload, the manager reads the auto_upload and
 * cloud_server settings and may start a background upload.
 */
package com.melsadex.ftp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.melsadex.ftp.cloud.CloudUploader
import com.melsadex.ftp.ftp.FtpServer
import com.melsadex.ftp.ftp.FtpUploadListener
import com.melsadex.ftp.ftp.NetworkAddressHelper

import java.io.File

/**
 * FTP Server Manager
 * 提供照片目录用于文件上传
 */
class FtpServerManager(private val context: Context) {

    /**
     * isRunning becomes true only after a successful start and false again in stop, so it never
     * reports a server that failed to start.
     */
    private val TAG = "FtpServerManager"
    private var ftpServer: FtpServer? = null
    var isRunning = false
        private set

    // 默认 FTP 配置
    private var port = 2121
    private var username = "admin"
    private var password = "admin123"
    /**
     * Assigned in init and again in updateConfigAndStart, and always points at a directory that
     * mkdirs has been asked to create.
     */
    private var rootDir: String

    // 应用偏好（存取 cloud_server / auto_upload）
    private val appPrefs: SharedPreferences by lazy {
        // Uses the same preferences file name that the settings screen writes cloud_server into.
        context.getSharedPreferences("photo_live_ftp", Context.MODE_PRIVATE)
    }

    // 上传事件监听器（供 UI 展示上传状态）
    var onPhotoUploadStarted: ((String) -> Unit)? = null
    /**
     * Both callbacks receive the absolute path of the file, and each is skipped while it is null.
     */
    var onPhotoUploaded: ((String) -> Unit)? = null

    /**
     * Uses the app's external photos directory, or the internal files directory when
     * getExternalFilesDir returns null; the result of mkdirs is ignored.
     */
    init {
        // 使用外部应用专属目录
        rootDir = context.getExternalFilesDir("photos")?.absolutePath
            ?: context.filesDir.absolutePath  // 兜底用内部存储

        // 确保目录存在
        File(rootDir).mkdirs()
    }

    /**
     * 获取本机 IP 地址
     */
    fun getLocalIP(): String {
        // Before start or after stop, ftpServer is null, so the IP comes from NetworkAddressHelper
        // instead of the server.
        return ftpServer?.getLocalIP() ?: NetworkAddressHelper.getDisplayIp()
    }

    /**
     * 是否为模拟器环境
     */
    fun isEmulatorEnvironment(): Boolean {
        // Like getLocalIP, asks the running server first and otherwise falls back to the helper.
        return ftpServer?.isEmulatorEnvironment() ?: NetworkAddressHelper.isEmulator()
    }

    /**
     * 获取被动模式端口
     */
    fun getPasvPort(): Int =
        ftpServer?.getPasvPort() ?: NetworkAddressHelper.getEmulatorPasvPort(port)

    /**
     * 启动 FTP 服务器
     */
    fun start(): Boolean {
        // A second start is a no-op that returns true, so new settings are not applied here;
        // updateConfig calls restart for that.
        if (isRunning) {
            Log.w(TAG, "FTP server already running")
            return true
        }

        try {
            ftpServer = FtpServer(port, username, password, rootDir).apply {
                // 注册上传事件监听器
                setUploadListener(object : FtpUploadListener {
                    override fun onPhotoUploadStarted(absolutePath: String) {
                        Log.i(TAG, "Photo upload started via FTP: $absolutePath")
                        this@FtpServerManager.onPhotoUploadStarted?.invoke(absolutePath)
                    }
                    override fun onPhotoUploaded(absolutePath: String) {
                        Log.i(TAG, "Photo uploaded via FTP: $absolutePath")
                        this@FtpServerManager.onPhotoUploaded?.invoke(absolutePath)
                        // auto-upload after save
                        maybeAutoUpload(absolutePath)
                    }
                })
            }
            // If the constructor or listener setup throws, the catch below returns false and
            // isRunning stays false.
            val success = ftpServer?.start() ?: false
            if (success) {
                isRunning = true
                val displayIp = getLocalIP()
                Log.i(TAG, "FTP server started: $displayIp:$port")
            }
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start FTP server: ${e.message}")
            return false
        }
    }

    /**
     * 停止 FTP 服务器
     */
    fun stop() {
        if (!isRunning) return
        // The field and the flag are cleared before the server is stopped, so the manager counts
        // as stopped even if server.stop throws, and a later start builds a fresh server.
        val server = ftpServer
        ftpServer = null
        isRunning = false
        try {
            server?.stop()
            Log.i(TAG, "FTP server stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping FTP server: ${e.message}")
        }
    }

    /**
     * 重启 FTP 服务器
     */
    fun restart(): Boolean {
        stop()
        // Blocks the calling thread for 500 ms between stop and start.
        Thread.sleep(500)
        return start()
    }

    /**
     * 更新配置
     */
    fun updateConfig(newPort: Int, newUsername: String, newPassword: String): Boolean {
        port = newPort
        username = newUsername
        password = newPassword
        // If the server is not running, the new values are simply kept for the next start, and the
        // result is true.
        return if (isRunning) restart() else true
    }

    /**
     * More robust config: updates AND ensures server is running.
     */
    fun updateConfigAndStart(newPort: Int, newUsername: String, newPassword: String, ctx: Context): Boolean {
        port = newPort
        username = newUsername
        password = newPassword
        // ensure rootDir is set
        rootDir = ctx.getExternalFilesDir("photos")?.absolutePath
            ?: ctx.filesDir.absolutePath
        File(rootDir).mkdirs()
        // start server
        return start()
    }

                    /**
                     * 获取 FTP 地址（供客户端连接用）
                     */
                    fun getFtpUrl(): String = "ftp://${getLocalIP()}:$port"

                    /**
                     * 获取本机 FTP 连接信息
                     */
                    fun getFtpInfo(): FtpServer.FtpServerInfo? = ftpServer?.getServerInfo()

                    /**
                     * 自动上传：保存后上传到云端服务器
                     */
                    private fun maybeAutoUpload(absolutePath: String) {
                        try {
                            // Nothing is uploaded unless auto_upload is true; a missing key counts
                            // as false.
                            val auto = appPrefs.getBoolean("auto_upload", false)
                            if (!auto) return
                            // A null or blank cloud_server stops the upload here, before any
                            // thread is created.
                            val server = appPrefs.getString("cloud_server", "") ?: ""
                            if (server.isBlank()) {
                                Log.w(TAG, "autoUpload enabled but cloud_server not configured, skip")
                                return
                            }
                            val file = File(absolutePath)
                            // Skips paths that are gone or are directories by the time the
                            // listener fires.
                            if (!file.exists() || !file.isFile) {
                                Log.w(TAG, "autoUpload skip: file missing $absolutePath")
                                return
                            }
                            Log.i(TAG, "autoUpload: queueing ${file.name} → $server")
                            // 后台线程执行上传
                            Thread {
                                // Each photo gets its own thread. The result is only logged, and
                                // the file is not retried or tracked.
                                try {
                                    val uploader = CloudUploader(server)
                                    val ok = uploader.uploadFile(file)
                                    Log.i(TAG, "autoUpload result for ${file.name}: ${if (ok) "OK" else "FAILED"}")
                                } catch (e: Throwable) {
                                    Log.e(TAG, "autoUpload error for ${file.name}: ${e.message}")
                                }
                            }.start()
                        } catch (e: Throwable) {
                            // Catches errors from reading preferences or creating the thread, so
                            // they never reach the FTP server's listener call.
                            Log.e(TAG, "maybeAutoUpload outer error: ${e.message}")
                        }
                    }
                }
