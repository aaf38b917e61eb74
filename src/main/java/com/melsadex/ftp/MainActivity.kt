/*
 * Drives the main screen of a photo-receiving app. It shows the FTP server's address, port, user
 * and masked password, lists the image files in the app's photos folder in a grid, and uploads the
 * selected ones to a configured cloud server. Settings are read from shared preferences and
 * SecurePreferences in loadConfig on each resume, and the FTP switch passes them to
 * FtpServerManager when the server starts. Folder scans and uploads share one single-thread
 * executor, so whichever is queued second waits for the first. Results come back to the main
 * thread through handler, where photoList and the views are changed.
 */
package com.melsadex.ftp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melsadex.ftp.cloud.CloudUploader
import com.melsadex.ftp.data.Photo
import com.melsadex.ftp.data.SecurePreferences
import com.melsadex.ftp.ftp.NetworkAddressHelper
import com.melsadex.ftp.ui.PhotoAdapter
import com.melsadex.ftp.web.WebActivity
import java.io.File
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    
    private lateinit var switchFtp: Switch
    private lateinit var switchAutoUpload: Switch
    private lateinit var tvFtpIp: TextView
    private lateinit var tvFtpPort: TextView
    private lateinit var tvFtpPasvPort: TextView
    private lateinit var tvEmulatorAdbHint: TextView
    private lateinit var layoutPasvPort: View
    private lateinit var tvFtpUser: TextView
    private lateinit var tvFtpPass: TextView
    private lateinit var btnTogglePass: ImageButton
    private lateinit var tvCloudServer: TextView
    private lateinit var tvPhotoCount: TextView
    private lateinit var rvPhotos: RecyclerView
    private lateinit var btnSettings: Button
    private lateinit var btnSelectAll: Button
    /**
     * Disabled and relabelled with progress while a batch runs; onAllDone restores its saved text
     * and enables it again.
     */
    internal lateinit var btnUpload: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnUsb: Button
    private lateinit var btnCamera: Button

    /**
     * Whether the password is shown in plain text; the toggle button flips it, and a delayed task
     * posted on the button resets it.
     */
    private var passwordVisible = false
    /**
     * Used only for display by renderFtpPassword; loadConfig copies ftpPassword into it, so it
     * changes only when the config is reloaded.
     */
    private var cachedPlainPassword: String = ""
    
    internal lateinit var photoAdapter: PhotoAdapter
    /**
     * Passed to PhotoAdapter when the grid is built. Scans change its contents in place with clear
     * and addAll rather than assigning a new list, and each change is followed by
     * notifyDataSetChanged.
     */
    internal val photoList = mutableListOf<Photo>()

    // 单线程executor用于文件IO和上传
    private val executor = Executors.newSingleThreadExecutor()
    
    private lateinit var ftpManager: FtpServerManager
    /**
     * Non-null while a batch upload runs. uploadSelectedPhotos refuses a second batch until
     * onAllDone clears it, and onDestroy cancels it.
     */
    internal var currentUploader: CloudUploader? = null
    /**
     * Bound to the main looper, so executor tasks can hand their results back to the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal var isDestroyed = false
    
    // 使用懒加载，延迟到真正需要时才获取
    private val prefs by lazy { getSharedPreferences("photo_live_ftp", MODE_PRIVATE) }
    
    /**
     * Defaults in use until loadConfig runs; loadConfig falls back to the same values when a key
     * is missing.
     */
    private var ftpPort = 2121
    private var ftpUsername = "admin"
    private var ftpPassword = "admin123"
    private var cloudServerUrl = ""
    private var autoUpload = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Order matters: views must be bound before loadConfig writes into them, and ftpManager
        // must exist before loadConfig asks whether it is running. The scan's result is posted to
        // the main thread, so it runs only after onCreate returns, when photoAdapter already
        // exists.
        initViews()
        ftpManager = FtpServerManager(this)
        loadConfig()
        initPhotoList()
        initRecyclerView()
        setupClickListeners()
        checkPermissions()
    }
    
    private fun initViews() {
        switchFtp = findViewById(R.id.switchFtp)
        switchAutoUpload = findViewById(R.id.switchAutoUpload)
        tvFtpIp = findViewById(R.id.tvFtpIp)
        tvFtpPort = findViewById(R.id.tvFtpPort)
        tvFtpPasvPort = findViewById(R.id.tvFtpPasvPort)
        tvEmulatorAdbHint = findViewById(R.id.tvEmulatorAdbHint)
        layoutPasvPort = findViewById(R.id.layoutPasvPort)
        tvFtpUser = findViewById(R.id.tvFtpUser)
        tvFtpPass = findViewById(R.id.tvFtpPass)
        btnTogglePass = findViewById(R.id.btnTogglePass)
        tvCloudServer = findViewById(R.id.tvCloudServer)
        tvPhotoCount = findViewById(R.id.tvPhotoCount)
        rvPhotos = findViewById(R.id.rvPhotos)
        btnSettings = findViewById(R.id.btnSettings)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        btnUpload = findViewById(R.id.btnUpload)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnUsb = findViewById(R.id.btnUsb)
        btnCamera = findViewById(R.id.btnCamera)
    }
    
    private fun loadConfig() {
        ftpPort = prefs.getInt("ftp_port", 2121)
        ftpUsername = prefs.getString("ftp_username", "admin") ?: "admin"
        // FTP 密码从 SecurePreferences 读取
        ftpPassword = SecurePreferences.getFtpPassword(this, "admin123")
        cachedPlainPassword = ftpPassword
        cloudServerUrl = prefs.getString("cloud_server", "") ?: ""
        autoUpload = prefs.getBoolean("auto_upload", false)
        
        // While the server runs, the address comes from ftpManager; otherwise NetworkAddressHelper
        // supplies the address to display.
        tvFtpIp.text = if (ftpManager.isRunning) ftpManager.getLocalIP() else NetworkAddressHelper.getDisplayIp()
        tvFtpPort.text = ftpPort.toString()
        updateEmulatorNetworkHint()
        tvFtpUser.text = ftpUsername
        renderFtpPassword()
        
        if (cloudServerUrl.isNotEmpty()) {
            tvCloudServer.text = cloudServerUrl
            tvCloudServer.setTextColor(ContextCompat.getColor(this, R.color.green))
        } else {
            tvCloudServer.text = "未配置"
            tvCloudServer.setTextColor(ContextCompat.getColor(this, R.color.red))
        }
        
        // If this changes the switch's state, the listener from setupClickListeners fires and
        // writes the same value back to preferences. On the first call from onCreate, no listener
        // is attached yet.
        switchAutoUpload.isChecked = autoUpload
    }
    
    private fun renderFtpPassword() {
        // With no password in use there is nothing to reveal, so the toggle is hidden. Without a
        // stored one the server uses the default, which is shown like a stored one.
        if (cachedPlainPassword.isEmpty()) {
            tvFtpPass.text = "未设置"
            btnTogglePass.visibility = View.GONE
            return
        }
        btnTogglePass.visibility = View.VISIBLE
        // The masked form shows one dot per character, clamped to 4 to 12. A 2-character password
        // shows 4 dots, and a 20-character one shows 12.
        tvFtpPass.text = if (passwordVisible) cachedPlainPassword
                         else "•".repeat(cachedPlainPassword.length.coerceIn(4, 12))
        btnTogglePass.setImageResource(
            if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility)
    }
    
    private fun initPhotoList() {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal
        // filesDir is used instead.
        val photoDir = getExternalFilesDir("photos") ?: filesDir
        if (!photoDir.exists()) photoDir.mkdirs()

        // Listing and stat calls run on the executor thread. photoList is only touched in the
        // posted block below, on the main thread.
        executor.execute {
            // Keeps files whose extension, in any case, is one of six image types, newest first:
            // IMG_1.JPG is kept and notes.txt is dropped. id is the filename's hash, and a null
            // listing gives an empty list.
            val photos = photoDir.listFiles()
                ?.filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp") }
                ?.sortedByDescending { it.lastModified() }
                ?.map { file ->
                    Photo(
                        id = file.name.hashCode().toLong(),
                        filename = file.name,
                        path = file.absolutePath,
                        size = file.length(),
                        timestamp = file.lastModified(),
                        selected = false
                    )
                }
                ?: emptyList()

            handler.post {
                // The list is cleared before it is refilled, so repeated scans replace the list
                // rather than add duplicates. Selections and uploaded marks carry over by path.
                val old = photoList.associateBy { it.path }
                photos.forEach { p -> old[p.path]?.let { p.selected = it.selected; p.uploaded = it.uploaded } }
                photoList.clear()
                photoList.addAll(photos)
                photoAdapter.notifyDataSetChanged()
                updatePhotoCount()

                // Shown on each scan that finds nothing, so on first launch the onCreate and
                // onResume scans can both show it.
                if (photos.isEmpty()) {
                    Toast.makeText(
                        this,
                        "未找到照片，请通过FTP上传照片到: ${ftpManager.getLocalIP()}:$ftpPort",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
    
    private fun initRecyclerView() {
        // The selection callback does nothing; uploads read the selected flags straight from
        // photoList.
        photoAdapter = PhotoAdapter(photoList) { photo, isSelected ->
            // 选中状态回调，此处无需处理
        }
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.isNestedScrollingEnabled = false
        rvPhotos.adapter = photoAdapter
    }
    
    private fun setupClickListeners() {
        // A failed start makes startFtpServer uncheck the switch, which re-enters this listener
        // with false and calls stopFtpServer. A failed start therefore also shows the stopped
        // toast.
        switchFtp.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) startFtpServer() else stopFtpServer()
        }
        
        switchAutoUpload.setOnCheckedChangeListener { _, isChecked ->
            autoUpload = isChecked
            prefs.edit().putBoolean("auto_upload", isChecked).apply()
        }
        
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        
        // Works as a toggle. If every photo is selected, it clears them all; otherwise it selects
        // them all. With an empty list, all() is true and nothing changes.
        btnSelectAll.setOnClickListener {
            val allSelected = photoList.all { it.selected }
            photoList.forEach { it.selected = !allSelected }
            photoAdapter.notifyDataSetChanged()
        }
        
        btnUpload.setOnClickListener {
            uploadSelectedPhotos()
        }
        
        // 有线传输入口:USB / 相机都跳转 WebActivity 的对应标签页
        val wiredIntent: (String) -> Intent = { tab ->
            Intent(this, WebActivity::class.java).putExtra("initial_tab", tab)
        }
        btnUsb.setOnClickListener {
            startActivity(wiredIntent("wired"))
        }
        btnCamera.setOnClickListener {
            startActivity(wiredIntent("mtp"))     // 相机 MTP
        }
        
        btnRefresh.setOnClickListener {
            initPhotoList()
        }
        
        // The delayed hide checks only the current flag, so a timer left from an earlier reveal
        // also hides a later reveal made within its 5 seconds.
        btnTogglePass.setOnClickListener {
            passwordVisible = !passwordVisible
            renderFtpPassword()
            // 5 秒后自动重新隐藏
            if (passwordVisible) {
                btnTogglePass.postDelayed({
                    if (passwordVisible) {
                        passwordVisible = false
                        renderFtpPassword()
                    }
                }, 5000)
            }
        }
    }
    
    /**
     * On an emulator, it shows the passive port derived from ftpPort and an adb hint formatted
     * with both ports. On a device, both views are hidden.
     */
    private fun updateEmulatorNetworkHint() {
        val isEmulator = NetworkAddressHelper.isEmulator()
        if (isEmulator) {
            val pasv = NetworkAddressHelper.getEmulatorPasvPort(ftpPort)
            layoutPasvPort.visibility = View.VISIBLE
            tvFtpPasvPort.text = pasv.toString()
            tvEmulatorAdbHint.visibility = View.VISIBLE
            tvEmulatorAdbHint.text = getString(R.string.emulator_adb_hint, ftpPort, pasv)
        } else {
            layoutPasvPort.visibility = View.GONE
            tvEmulatorAdbHint.visibility = View.GONE
        }
    }
    
    /**
     * Pushes the current port and credentials into ftpManager before starting, so settings changed
     * while the server runs apply only at the next start. Returns whether the server started; the
     * success toast differs between emulator and device.
     */
    private fun startFtpServer(): Boolean {
        ftpManager.updateConfig(ftpPort, ftpUsername, ftpPassword)
        val success = ftpManager.start()
        if (success) {
            tvFtpIp.text = ftpManager.getLocalIP()
            updateEmulatorNetworkHint()
            val msg = if (ftpManager.isEmulatorEnvironment()) {
                getString(R.string.ftp_started_emulator, ftpPort, ftpManager.getPasvPort())
            } else {
                getString(R.string.ftp_started_device, ftpManager.getLocalIP(), ftpPort)
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "FTP服务器启动失败", Toast.LENGTH_SHORT).show()
            switchFtp.isChecked = false
        }
        return success
    }
    
    private fun stopFtpServer() {
        // The toast appears even when nothing was running, as after a failed start.
        ftpManager.stop()
        Toast.makeText(this, "FTP服务器已停止", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Four guards run in order: nothing selected, no cloud server, an upload already running, and
     * no selected file left on disk. Each shows a toast and returns before any state changes.
     */
    private fun uploadSelectedPhotos() {
        val selectedPhotos = photoList.filter { it.selected }
        if (selectedPhotos.isEmpty()) {
            Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show()
            return
        }
        if (cloudServerUrl.isEmpty()) {
            Toast.makeText(this, "请先配置云端服务器", Toast.LENGTH_SHORT).show()
            return
        }
        if (currentUploader != null) {
            Toast.makeText(this, "已有上传任务在进行中", Toast.LENGTH_SHORT).show()
            return
        }

        // Selected photos whose files were deleted since the last scan are skipped, so total can
        // be below the selection count: 5 selected with 1 deleted uploads 4.
        val files = selectedPhotos.map { File(it.path) }.filter { it.exists() && it.isFile }
        if (files.isEmpty()) {
            Toast.makeText(this, "选中的文件已不存在", Toast.LENGTH_SHORT).show()
            return
        }

        val total = files.size
        // Kept so onAllDone can restore the label after the progress text replaces it.
        val originalText = btnUpload.text
        btnUpload.isEnabled = false
        btnUpload.text = "上传中 0/$total"

        Toast.makeText(this, "开始上传 $total 张照片", Toast.LENGTH_SHORT).show()

        val uploader = CloudUploader(cloudServerUrl)
        // Set before the task is queued, so a second tap is rejected even while the task waits
        // behind a scan.
        currentUploader = uploader

        // uploadBatch runs on the executor thread, so a rescan queued meanwhile waits until the
        // batch ends. Each callback posts to the main thread before touching views or photoList.
        executor.execute {
            uploader.uploadBatch(files, object : CloudUploader.BatchCallback {
                override fun onFileStart(filename: String, startedIdx: Int, total: Int) {
                    handler.post {
                        // The isDestroyed check on each posted callback keeps a finished
                        // activity's views from being updated.
                        if (isDestroyed) return@post
                        btnUpload.text = "上传中 $startedIdx/$total"
                    }
                }
                override fun onFileSuccess(filename: String, successCount: Int, total: Int) {
                    handler.post {
                        // photoList belongs to the main thread, which a rescan may be refilling.
                        photoList.firstOrNull { it.filename == filename }?.uploaded = true
                        if (isDestroyed) return@post
                        photoAdapter.notifyDataSetChanged()
                        Toast.makeText(
                            this@MainActivity,
                            "✅ $successCount/$total: $filename",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onFileFailed(filename: String, failCount: Int, total: Int) {
                    handler.post {
                        if (isDestroyed) return@post
                        Toast.makeText(
                            this@MainActivity,
                            "❌ 失败 $failCount/$total: $filename",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onAllDone(totalSuccess: Int, totalFailed: Int) {
                    handler.post {
                        if (isDestroyed) return@post
                        btnUpload.text = originalText
                        btnUpload.isEnabled = true
                        // Cleared only on the main thread and only while the activity is alive;
                        // after destruction, onDestroy has already nulled it.
                        currentUploader = null
                        // With 3 files, 3 successes gives the full-success message, 0 successes
                        // and 3 failures gives the all-failed one, and 2 and 1 gives the partial
                        // one.
                        val msg = when {
                            totalFailed == 0 -> "✅ 全部上传完成 (${totalSuccess}/${total})"
                            totalSuccess == 0 -> "❌ 全部失败 (${totalFailed}/${total})，请重试"
                            else -> "⚠️ 部分成功: 成功 ${totalSuccess}, 失败 ${totalFailed}"
                        }
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }
    
    private fun updatePhotoCount() {
        tvPhotoCount.text = "${photoList.size} 张照片"
    }
    
    /**
     * Collects the runtime permissions for the running Android version and requests only those not
     * yet granted, under request code 1001.
     */
    private fun checkPermissions() {
        // 按系统版本收集所需权限
        val perms = mutableListOf<String>()
        // Android 13+ 需要通知权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms.add(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        perms.add(android.Manifest.permission.INTERNET)
        perms.add(android.Manifest.permission.ACCESS_WIFI_STATE)
        
        // Nothing is requested when every permission is granted, so the dialog appears only on
        // launches where something is still denied.
        val denied = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, denied.toTypedArray(), 1001)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 每次返回前台都重新加载配置，确保从设置页返回时立即生效。
        loadConfig()
        // Together with onCreate, this scans the folder twice on first launch. Each scan keeps
        // the selections and uploaded marks of the photos still there.
        initPhotoList()
    }
    
    override fun onDestroy() {
        // 先置标志，让 handler.post 立即 no-op，避免销毁后触发回调
        isDestroyed = true
        // Cancelling and nulling here, after isDestroyed is set, means a later onAllDone post
        // cannot clear or reuse the uploader.
        currentUploader?.cancel()
        currentUploader = null
        // 停止 FTP 服务
        ftpManager.stop()
        // shutdown accepts no new tasks but does not interrupt one already running; the running
        // upload has already been sent cancel above.
        executor.shutdown()
        super.onDestroy()
    }
}
