/*
 * Checks a fixed HTTPS endpoint for a newer build of this app, downloads and verifies the APK, and
 * submits it to PackageInstaller, showing progress and retry dialogs on whichever activity is
 * attached. attach starts one automatic check per process, detach drops the view references, and
 * resume rebuilds any pending dialog and continues after the install-permission settings screen.
 * Network and file work runs on background threads, while shared state is written from blocks
 * posted to the main-thread Handler, so those posts order the steps. A found release stays in
 * release until installation succeeds, which blocks further checks; install outcomes return
 * through installStatus, matched by session id.
 */
package com.melsadex.ftp.update

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

object ApkUpdater {
    private const val TAG = "ApkUpdater"

    /**
     * Background threads post here to touch state or views, so the fields below are updated on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Held weakly so this singleton does not keep a destroyed activity alive; activity() also
     * rejects finishing ones.
     */
    private var host: WeakReference<Activity> = WeakReference(null)
    private var dialog: AlertDialog? = null
    private var progress: ProgressBar? = null
    private var label: TextView? = null
    /**
     * checking stops overlapping checks; startupChecked limits the automatic check in attach to
     * once per process.
     */
    private var checking = false
    private var startupChecked = false
    private var release: Release? = null
    private var apk: File? = null
    /**
     * System confirmation intent kept until an activity is available to launch it.
     */
    private var confirmation: Intent? = null
    /**
     * Session whose status broadcasts installStatus accepts; anything else is ignored.
     */
    private var sessionId: Int? = null
    private var waitingForPermission = false
    private var installPermissionAction: (() -> Unit)? = null
    /**
     * The last prompt or progress text, saved even when no activity is attached, so resume can
     * rebuild the dialog that detach dismissed.
     */
    private var pendingPrompt: Prompt? = null
    private var progressMessage = ""
    private var progressPercent = 0

    fun attach(activity: Activity) {
        host = WeakReference(activity)
        if (!startupChecked) {
            startupChecked = true
            check(manual = false)
        }
    }

    fun detach(activity: Activity) {
        // A late detach from an older activity, after a newer one attached, is ignored here.
        if (host.get() !== activity) return
        // Only view references are dropped; release, apk and pendingPrompt survive so resume can
        // pick up the update.
        dialog?.dismiss()
        dialog = null
        progress = null
        label = null
        host.clear()
    }

    fun check(manual: Boolean) {
        main.post {
            val activity = activity() ?: return@post
            checkVersion(activity, "https://updates.example/app/android/latest.json", manual)
        }
    }

    private fun activity(): Activity? {
        // Returns null when nothing is attached or the activity is finishing or destroyed, and
        // every UI step then quietly skips.
        return host.get()?.takeUnless { it.isFinishing || it.isDestroyed }
    }

    private fun checkVersion(activity: Activity, url: String, manual: Boolean) {
        // Once a release is found, further checks are skipped until installStatus clears it on
        // success.
        if (checking || release != null) return
        checking = true
        // The application context is what the worker thread and later steps keep, never the
        // activity.
        val app = activity.applicationContext
        thread {
            try {
                val installed = app.packageManager.getPackageInfo(app.packageName, 0)
                val latest = fetchRelease(url, versionCode(installed))
                main.post {
                    checking = false
                    if (latest != null) {
                        release = latest
                        download(latest, app)
                    } else if (manual) {
                        toast(app, "当前已是最新版本")
                    }
                }
            } catch (error: Exception) {
                Log.w(TAG, "Version check failed", error)
                main.post {
                    checking = false
                    if (manual) toast(app, "检测失败，请稍后重试")
                }
            }
        }
    }

    /**
     * Returns null when the server's versionCode is not above the installed one; any malformed
     * field throws through require and ends in the caller's catch.
     */
    private fun fetchRelease(url: String, installedCode: Long): Release? {
        return https(URL(url)) { connection ->
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Redirects are disabled in https(), so a 3xx response fails here instead of being
            // followed.
            require(connection.responseCode == 200) { "Version HTTP ${connection.responseCode}" }
            val maximumBytes = 16 * 1024
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArray(maximumBytes + 1)
                var total = 0
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read == -1) break
                    total += read
                }
                require(total < buffer.size) { "Version response is too large" }
                buffer.copyOf(total)
            }
            val body = JSONObject(bytes.toString(Charsets.UTF_8))
            val code = body.integer("versionCode")
            // The code must fit a positive Int, matching what an installed package can carry.
            require(code in 1L..Int.MAX_VALUE)
            if (code <= installedCode) return@https null

            val name = body.getString("versionName").trim()
            require(name.isNotEmpty() && name.length <= 64)
            val sha256 = body.getString("sha256")
            require(sha256.matches(Regex("[0-9a-fA-F]{64}")))
            val size = body.integer("sizeBytes")
            require(size in 1L..Int.MAX_VALUE)

            // apkUrl is not checked here; https() rejects a non-HTTPS or user-info URL when
            // download opens it.
            Release(code, name, URL(body.getString("apkUrl")), sha256, size)
        }
    }

    /**
     * JSONObject.get yields Int or Long for integral JSON numbers, so 42 passes while 42.0 (a
     * Double) or "42" (a String) is rejected.
     */
    private fun JSONObject.integer(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long) { "$key must be an integer" }
        return (value as Number).toLong()
    }

    private fun <T> https(url: URL, block: (HttpsURLConnection) -> T): T {
        require(url.protocol == "https" && url.userInfo == null) { "HTTPS URL required" }
        val connection = url.openConnection() as HttpsURLConnection
        // No automatic redirects, caches off, and 15 s connect and 30 s read timeouts bound how
        // long a worker thread can hang.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        return try {
            block(connection)
        } finally {
            // Disconnects whether the block returns or throws.
            connection.disconnect()
        }
    }

    private fun download(latest: Release, app: Context) {
        // Passing itself as the continuation lets resume restart the download once the permission
        // is granted.
        if (!ensureInstallPermission(app) { download(latest, app) }) return

        showProgress("正在下载 0%", 0)
        thread {
            // A fixed name, so each attempt overwrites the previous partial file.
            val output = File(app.noBackupFilesDir, "android-app-update.apk")
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var percent = 0
                https(latest.url) { connection ->
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    require(connection.responseCode == 200) { "APK HTTP ${connection.responseCode}" }
                    connection.inputStream.use { input ->
                        FileOutputStream(output).use { target ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // Checked before writing, so an oversized body stops within one 64
                                // KiB buffer of the limit.
                                require(total <= latest.size) { "APK is larger than expected" }
                                digest.update(buffer, 0, read)
                                target.write(buffer, 0, read)

                                // Integer percent: 2,500,000 of 10,000,000 bytes gives 25; a
                                // progress post happens only when that number changes, so at most
                                // about 101 posts.
                                val nextPercent = ((total * 100) / latest.size).toInt()
                                if (nextPercent != percent) {
                                    percent = nextPercent
                                    main.post { showProgress("正在下载 $nextPercent%", nextPercent) }
                                }
                            }
                        }
                    }
                }

                main.post { showProgress("正在校验安装包", 100) }
                // A body shorter than sizeBytes is caught here after the stream ends.
                require(total == latest.size) { "APK size mismatch" }
                // Hex of the digest in lowercase; the comparison ignores case, so an uppercase
                // sha256 in the JSON also matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
                require(actual.equals(latest.sha256, ignoreCase = true)) { "APK SHA-256 mismatch" }

                // The archive must name this package and carry exactly the advertised versionCode,
                // or it is discarded.
                val archive = app.packageManager.getPackageArchiveInfo(output.path, 0)
                require(
                    archive != null &&
                        archive.packageName == app.packageName &&
                        versionCode(archive) == latest.code,
                ) { "APK package or version mismatch" }

                main.post {
                    apk = output
                    install(app, latest, output)
                }
            } catch (error: Exception) {
                // Any failure removes the file; the retry button reruns download, which repeats
                // the permission check.
                output.delete()
                Log.w(TAG, "APK download or verification failed", error)
                main.post { retry("下载或校验失败，请重试") { download(latest, app) } }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
    }

    /**
     * If the verified file has since vanished, the update is downloaded again instead of failing.
     */
    private fun install(app: Context, latest: Release, file: File) {
        if (!file.isFile) {
            download(latest, app)
            return
        }
        if (!ensureInstallPermission(app) { install(app, latest, file) }) return

        showProgress("正在准备安装", 100)
        val packageInstaller = app.packageManager.packageInstaller
        thread {
            var id: Int? = null
            try {
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(app.packageName)
                    setSize(latest.size)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12+ asks to install without a prompt; if the system still
                        // needs confirmation, it reports STATUS_PENDING_USER_ACTION.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }

                // id is set before openSession so the catch block can abandon a session that was
                // created but not committed.
                id = packageInstaller.createSession(params)
                packageInstaller.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, latest.size).use { target ->
                        FileInputStream(file).use { source -> source.copyTo(target) }
                        session.fsync(target)
                    }

                    val status = Intent(app, UpdateStatusReceiver::class.java)
                    // On Android 12+ the PendingIntent must be mutable so the installer can add
                    // status extras to the broadcast.
                    val mutability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                    // Using the session id as request code gives each session its own
                    // PendingIntent.
                    val result = PendingIntent.getBroadcast(
                        app,
                        id,
                        status,
                        PendingIntent.FLAG_UPDATE_CURRENT or mutability,
                    )
                    // Posted before commit so the id is queued on the main thread ahead of any
                    // status broadcast handled there.
                    main.post { sessionId = id }
                    session.commit(result.intentSender)
                }
            } catch (error: Exception) {
                id?.let { runCatching { packageInstaller.abandonSession(it) } }
                Log.w(TAG, "Cannot submit installation", error)
                main.post {
                    sessionId = null
                    retry("无法启动安装，请重试") { install(app, latest, file) }
                }
            }
        }
    }

    /**
     * Returns true when installs from this app are allowed; otherwise it stores continueUpdate,
     * shows a prompt leading to the settings screen, and returns false so the caller stops.
     */
    private fun ensureInstallPermission(app: Context, continueUpdate: () -> Unit): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !app.packageManager.canRequestPackageInstalls()
        ) {
            installPermissionAction = continueUpdate
            retry(
                "安装更新需要允许此应用安装未知应用，请先授权后返回",
                button = "去授权",
            ) {
                val activity = activity() ?: return@retry
                try {
                    // Set before launching so resume knows to re-check on return; reset if the
                    // settings screen cannot open.
                    waitingForPermission = true
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${app.packageName}"),
                        ),
                    )
                } catch (error: Exception) {
                    waitingForPermission = false
                    Log.w(TAG, "Cannot open install permission settings", error)
                    toast(app, "请在系统设置中授权安装应用")
                }
            }
            return false
        }

        installPermissionAction = null
        return true
    }

    /**
     * Order matters: first retry a step that waited on the permission, then rebuild a dialog lost
     * while detached, then launch any held system confirmation.
     */
    fun resume() {
        main.post {
            if (waitingForPermission && activity() != null) {
                waitingForPermission = false
                val app = activity()?.applicationContext ?: return@post
                // Rechecked on return: if still denied, ensureInstallPermission shows the prompt
                // again and returns false, so the stored action is not run.
                installPermissionAction
                    ?.takeIf { ensureInstallPermission(app, it) }
                    ?.invoke()
            }
            if (dialog == null && release != null) {
                val prompt = pendingPrompt
                if (prompt != null) {
                    retry(prompt.message, prompt.button, prompt.action)
                } else if (progressMessage.isNotEmpty()) {
                    showProgress(progressMessage, progressPercent)
                }
            }
            openConfirmation()
        }
    }

    /**
     * Receives PackageInstaller results for the committed session.
     */
    internal fun installStatus(context: Context, intent: Intent) {
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Extras without a session id read as -1, which never matches a stored id.
        if (sessionId != id) return

        when (intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirmation != null) {
                    openConfirmation()
                } else {
                    sessionId = null
                    // With no release or file left, nothing is retried and the flow just stops.
                    val latest = release ?: return
                    val file = apk ?: return
                    retry("无法打开系统安装界面") { install(context, latest, file) }
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // Success clears all update state, so the next check can start afresh.
                apk?.delete()
                dialog?.dismiss()
                dialog = null
                apk = null
                release = null
                sessionId = null
                confirmation = null
                installPermissionAction = null
                waitingForPermission = false
            }

            else -> {
                // Failure or user rejection: the session is dropped and the kept file is offered
                // for reinstall.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "Installation rejected: $message")
                sessionId = null
                confirmation = null
                val latest = release ?: return
                val file = apk ?: return
                retry("安装未完成，请重试") { install(context, latest, file) }
            }
        }
    }

    private fun openConfirmation() {
        val target = confirmation ?: return
        val activity = activity() ?: return
        try {
            activity.startActivity(target)
            // Cleared only after a successful launch, so a failed attempt can be retried from the
            // dialog or from resume.
            confirmation = null
        } catch (error: Exception) {
            Log.w(TAG, "Cannot launch system installer", error)
            retry("无法打开系统安装界面", button = "继续安装") { openConfirmation() }
        }
    }

    /**
     * State is saved before the activity check so resume can show the progress later.
     */
    private fun showProgress(message: String, percent: Int) {
        pendingPrompt = null
        progressMessage = message
        progressPercent = percent

        val activity = activity() ?: return
        // Reuses a visible progress dialog; rebuilds it when none is showing or when a retry
        // dialog replaced it, which nulls progress.
        if (dialog?.isShowing != true || progress == null) {
            dialog?.dismiss()
            // 24 dp padding converted to pixels for this display.
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding / 2, padding, padding)
            }
            label = TextView(activity).also(content::addView)
            progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                visibility = View.VISIBLE
                content.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            dialog = AlertDialog.Builder(activity)
                .setTitle("更新至 ${release?.name}")
                .setView(content)
                .setCancelable(false)
                .show()
        }
        label?.text = message
        progress?.progress = percent
    }

    /**
     * Replaces any dialog with a single-button prompt and records it in pendingPrompt so resume
     * can show it again.
     */
    private fun retry(
        message: String,
        button: String = "重试",
        action: () -> Unit,
    ) {
        pendingPrompt = Prompt(message, button, action)

        val activity = activity() ?: return
        dialog?.dismiss()
        progress = null
        val prompt = AlertDialog.Builder(activity)
            .setTitle("应用更新")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(button, null)
            .show()
        // Setting the listener after show keeps the dialog open on click; it stays until the
        // action replaces it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { action() }
        dialog = prompt
    }

    private fun toast(app: Context, message: String) {
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Message, button label and action of the last retry prompt, so resume can rebuild it.
     */
    private data class Prompt(
        val message: String,
        val button: String,
        val action: () -> Unit,
    )
}
