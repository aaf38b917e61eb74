/*
 * Drives the ftp.* bridge calls through PageBridge as the page would, checking the JSON replies
 * and the files they touch. Photos are written into the service's photos directory with writeJpeg
 * or ImageIO. They are then listed, previewed, deleted, scaled for upload, or uploaded to a local
 * OssServer whose stored objects land under the temporary folder. Config and start/stop replies
 * are read back through both the async and the sync call paths. One test calls PhotoMarkHelper
 * directly on a file that cannot be read.
 */
package com.melsadex.ftp.web

import androidx.exifinterface.media.ExifInterface
import com.melsadex.ftp.stubs.oss.OssServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FtpJsBridgeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pageSetsAndReadsTheConfigAndStartsAndStopsFtp() {
        val page = PageBridge.open()
        // A free port, released at once so ftp.start can bind it later.
        val port = ServerSocket(0).use { it.localPort }
        val set = page.json("ftp.setConfig", mapOf("port" to port, "username" to "cam", "password" to "pw",
            "cloudServerUrl" to "https://cloud.example/up"))
        assertTrue(set.getBoolean("success"))
        // callSync's data is itself a JSON string, so it is parsed again here.
        val config = JSONObject(page.callSync("ftp.getConfig") as String)
        assertEquals(port, config.getInt("port"))
        assertEquals("cam", config.getString("username"))
        assertEquals("https://cloud.example/up", config.getString("cloudServerUrl"))
        // Sends only the cloud URL. The status read next must still carry the earlier port, user
        // name and password, so an omitted field has to keep its value.
        page.json("ftp.setConfig", mapOf("cloudServerUrl" to "https://cloud.example/v2"))
        val kept = JSONObject(page.callSync("ftp.getStatus") as String)
        assertEquals(listOf(port, "cam", "pw"), listOf(kept.getInt("controlPort"), kept.getString("username"), kept.getString("password")))

        assertTrue(page.json("ftp.start").getJSONObject("status").getBoolean("running"))
        assertTrue(JSONObject(page.callSync("ftp.getStatus") as String).getBoolean("running"))
        assertFalse(page.json("ftp.stop").getJSONObject("status").getBoolean("running"))
    }

    @Test
    fun pageListsInPagesShowsThumbAndInfoAndDeletesOnlyInsideThePhotos() {
        val page = PageBridge.open()
        val dir = page.service.getPhotosDir()
        listOf("a.jpg", "b.jpg", "c.jpg").forEachIndexed { i, name ->
            writeJpeg(File(dir, name)).setLastModified(1_700_000_000_000 - i * 1000L)
        }
        val list = page.json("ftp.listPhotos", mapOf("offset" to 1, "limit" to 1))
        assertEquals(3, list.getInt("total"))
        assertEquals("b.jpg", list.getJSONArray("items").getJSONObject(0).getString("name"))
        assertTrue(list.getBoolean("hasMore"))

        val thumb = page.json("ftp.getPhotoThumb", mapOf("name" to "b.jpg"))
        assertTrue(thumb.getString("previewUrl").startsWith("http://app.photolive.local/thumbs/b.jpg?"))
        val info = page.json("ftp.getPhotoInfo", mapOf("name" to "b.jpg"))
        assertTrue(info.getBoolean("success") && info.get("items") is JSONArray)

        // This file sits beside the photos directory, not inside it. A delete by its path must
        // fail and leave it in place, while a delete by name inside the directory works.
        val outside = File(dir.parentFile, "keep.jpg").apply { writeBytes(byteArrayOf(1)) }
        assertFalse(page.json("ftp.deletePhoto", mapOf("path" to outside.path)).getBoolean("success"))
        assertTrue(outside.exists())
        assertTrue(page.json("ftp.deletePhoto", mapOf("name" to "b.jpg")).getBoolean("success"))
        assertFalse(File(dir, "b.jpg").exists())
    }

    @Test
    fun pageScalesALargePhotoForUploadKeepsASmallOneAndDeletesThePreparedFile() {
        val page = PageBridge.open()
        val dir = page.service.getPhotosDir()
        val large = writeJpeg(File(dir, "large.jpg"), 800, 600)
        val small = writeJpeg(File(dir, "small.jpg"), 300, 200)

        // An 800×600 photo with a long edge limit of 400 is scaled by one half to 400×300 and
        // written into an upload_prepare folder. The 300×200 photo already fits, so its original
        // path comes back unchanged.
        val scaled = page.json("ftp.prepareUploadImage", mapOf("path" to large.path, "maxLongEdge" to 400))
        val prepared = File(scaled.getString("path"))
        assertFalse(scaled.getBoolean("usedOriginal"))
        assertEquals("upload_prepare", prepared.parentFile!!.name)
        assertEquals(400, ImageIO.read(prepared).width)
        val kept = page.json("ftp.prepareUploadImage", mapOf("path" to small.path, "maxLongEdge" to 400))
        assertTrue(kept.getBoolean("usedOriginal"))
        assertEquals(small.path, kept.getString("path"))

        assertTrue(page.json("ftp.deletePreparedUploadFile", mapOf("path" to prepared.path)).getBoolean("success"))
        assertFalse(prepared.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pageGetsATransposedOrTransversePhotoUprightForUpload() {
        val page = PageBridge.open()
        // Stored 800x600 with its left half white: upright it is 600x800, white on top (5) or bottom (7).
        for ((orientation, whiteY) in listOf(ExifInterface.ORIENTATION_TRANSPOSE to 100, ExifInterface.ORIENTATION_TRANSVERSE to 300)) {
            val photo = File(page.service.getPhotosDir(), "o$orientation.jpg")
            ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 400, 600) } }, "jpg", photo)
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            // Upright the photo is 600×800, and scaled to a 400 long edge it is 300×400. At x 225
            // the blue byte is sampled at whiteY and at 400 − whiteY, one point in each half, so
            // the white half must read bright and the other dark.
            val image = ImageIO.read(File(page.json("ftp.prepareUploadImage", mapOf("path" to photo.path, "maxLongEdge" to 400)).getString("path")))
            assertEquals(listOf(300, 400), listOf(image.width, image.height))
            assertTrue("orientation $orientation", image.getRGB(225, whiteY) and 0xff > 128 && image.getRGB(225, 400 - whiteY) and 0xff < 128)
        }
    }

    @Test
    fun marksOfAFileThatCannotBeReadAreRatingZero() {
        // A directory named a.jpg, with a file inside it, so reading it as an image fails.
        val unreadable = tmp.newFolder("a.jpg").also { File(it, "x").createNewFile() }
        assertEquals(0, PhotoMarkHelper.read(unreadable).rating)
    }

    @Test
    fun pageUploadsAPhotoToOss() {
        val page = PageBridge.open()
        val photo = writeJpeg(File(page.service.getPhotosDir(), "up.jpg"))
        OssServer(tmp.root).use { oss ->
            val result = page.json("ftp.uploadLocalFileToOss", mapOf("path" to photo.path, "uploadUrl" to oss.url,
                "formData" to mapOf("key" to "event/up.jpg", "policy" to "cG9saWN5", "OSSAccessKeyId" to "id", "Signature" to "sig")))
            assertTrue(result.toString(), result.getBoolean("success"))
            assertEquals(204, result.getInt("statusCode"))
            assertArrayEquals(photo.readBytes(), File(tmp.root, "event/up.jpg").readBytes())
        }
    }

    @Test
    fun ossUploadRefusesAForeignHostAndPlainHttp() {
        val page = PageBridge.open()
        val photo = writeJpeg(File(page.service.getPhotosDir(), "up.jpg"))
        // The first host is outside the allowed list. The second has an aliyuncs.com bucket host
        // but uses plain http. Each refusal message must name its own reason.
        for ((url, why) in listOf("https://oss.other.example/" to "whitelist",
                "http://bucket.oss-cn-hangzhou.aliyuncs.com/" to "HTTPS")) {
            val result = page.json("ftp.uploadLocalFileToOss", mapOf("path" to photo.path, "uploadUrl" to url))
            assertFalse(result.getBoolean("success"))
            assertTrue(result.getString("message"), result.getString("message").contains(why))
        }
    }
}
