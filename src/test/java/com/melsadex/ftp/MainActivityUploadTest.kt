package com.melsadex.ftp

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melsadex.ftp.stubs.cloud.CloudServerStub
import com.melsadex.ftp.ui.PhotoAdapter
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityUploadTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var cloud: CloudServerStub
    private var controller: ActivityController<MainActivity>? = null

    @Before fun startCloud() { cloud = CloudServerStub(0, tmp.newFolder("cloud")) }

    @After fun stopAll() {
        controller?.pause()?.stop()?.destroy()
        cloud.stop()
    }

    private fun launch(photos: Int): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        waitFor("$photos photos") { a.findViewById<TextView>(R.id.tvPhotoCount).text == "$photos 张照片" }
        return a
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.row(i: Int) =
        findViewById<RecyclerView>(R.id.rvPhotos).findViewHolderForAdapterPosition(i) as PhotoAdapter.PhotoViewHolder?

    @Test
    fun ftpUploadShowsInTheGridAfterRefresh() {
        val port = freePortPair()
        prefs.edit().putInt("ftp_port", port).commit()
        val a = launch(0)
        a.click(R.id.switchFtp)
        val jpg = jpeg().let { it + ByteArray(2048 - it.size) }
        ftpClient(port).run { assertTrue(storeFile("new.jpg", jpg.inputStream())); disconnect() }
        a.click(R.id.btnRefresh)
        waitFor("row bound") { a.findViewById<TextView>(R.id.tvPhotoCount).text == "1 张照片" && a.row(0) != null }
        val row = a.row(0)!!
        assertEquals("new.jpg", row.tvFilename.text.toString())
        assertEquals("2KB", row.tvSize.text.toString())
        waitFor("thumbnail cropped to the cell") {
            (row.ivPhoto.drawable as? BitmapDrawable)?.bitmap?.let { it.width == row.ivPhoto.width && it.height == row.ivPhoto.height } == true
        }

        row.itemView.performClick()
        assertTrue(row.cbSelect.isChecked && a.photoList[0].selected)
        a.click(R.id.btnSelectAll) // all were selected: select none
        assertFalse(a.photoList[0].selected)
        a.click(R.id.btnSelectAll)
        waitFor("rebound as selected") { a.row(0)?.cbSelect?.isChecked == true }
        assertTrue(a.photoList[0].selected)
    }

    @Test
    fun uploadSendsTheSelectedPhotosToTheCloudServer() {
        val shots = linkedMapOf("new.jpg" to jpeg(), "old.jpg" to jpeg(16))
        shots.entries.forEachIndexed { i, (name, bytes) ->
            File(photosDir.apply { mkdirs() }, name).apply { writeBytes(bytes); setLastModified(2_000_000_000_000 - i * 60_000L) }
        }
        prefs.edit().putString("cloud_server", cloud.url()).commit()
        val a = launch(2)
        val label = a.btnUpload.text.toString()
        a.click(R.id.btnSelectAll)
        a.btnUpload.performClick()
        assertEquals("开始上传 2 张照片", ShadowToast.getTextOfLatestToast())
        assertEquals("上传中 0/2", a.btnUpload.text.toString())
        assertFalse(a.btnUpload.isEnabled)
        a.btnUpload.performClick()
        assertEquals("已有上传任务在进行中", ShadowToast.getTextOfLatestToast())

        waitFor("batch done") { a.btnUpload.isEnabled }
        assertEquals("✅ 全部上传完成 (2/2)", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.showedToast("✅ 1/2: new.jpg") && ShadowToast.showedToast("✅ 2/2: old.jpg"))
        assertEquals(label, a.btnUpload.text.toString())
        shots.forEach { (name, bytes) -> assertArrayEquals(bytes, File(cloud.folder, name).readBytes()) }
        waitFor("uploaded marks") { (0..1).all { a.row(it)?.ivUploaded?.visibility == View.VISIBLE } }
        // Returning to the screen rescans the folder and keeps the selections and marks.
        val before = a.photoList[0]
        controller!!.pause().resume()
        waitFor("rescan") { a.photoList[0] !== before }
        assertTrue(a.photoList.all { it.selected && it.uploaded })
    }

    @Test
    fun uploadIsRefusedWithNothingSelectedOrNoServer() {
        File(photosDir.apply { mkdirs() }, "a.jpg").writeBytes(jpeg())
        val a = launch(1)
        a.btnUpload.performClick()
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast())
        a.click(R.id.btnSelectAll)
        a.btnUpload.performClick()
        assertEquals("请先配置云端服务器", ShadowToast.getTextOfLatestToast())
        assertTrue(a.btnUpload.isEnabled)
    }

    @Test
    fun autoUploadSendsEachPhotoReceivedOverFtp() {
        val port = freePortPair()
        prefs.edit().putInt("ftp_port", port).putString("cloud_server", cloud.url()).commit()
        val a = launch(0)
        a.click(R.id.switchAutoUpload)
        assertTrue(prefs.getBoolean("auto_upload", false))
        a.click(R.id.switchFtp)
        val shots = mapOf("p1.jpg" to jpeg(), "p2.jpg" to jpeg(16))
        ftpClient(port).run { shots.forEach { (n, b) -> assertTrue(storeFile(n, b.inputStream())) }; disconnect() }
        waitFor("both photos on the cloud server") {
            shots.all { (n, b) -> File(cloud.folder, n).let { it.isFile && it.readBytes().contentEquals(b) } }
        }
    }
}
