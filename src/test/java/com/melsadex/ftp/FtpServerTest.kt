package com.melsadex.ftp

import android.content.Context
import android.os.Looper
import android.widget.Switch
import com.melsadex.ftp.ftp.FtpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import javax.imageio.ImageIO
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

internal val prefs get() =
    RuntimeEnvironment.getApplication().getSharedPreferences("photo_live_ftp", Context.MODE_PRIVATE)
internal val photosDir get() = RuntimeEnvironment.getApplication().getExternalFilesDir("photos")!!

/** A free port whose next port is free too: in emulator mode the server takes port + 1 for data. */
internal fun freePortPair(): Int {
    while (true) {
        val port = ServerSocket(0).use { it.localPort }
        if (runCatching { ServerSocket(port + 1).close() }.isSuccess) return port
    }
}

/** A logged-in client on 127.0.0.1 that uses EPSV, so it never follows an advertised address. */
internal fun ftpClient(port: Int) = FTPClient().apply {
    connectTimeout = 10_000
    defaultTimeout = 10_000
    setDataTimeout(Duration.ofSeconds(10))
    connect("127.0.0.1", port)
    assertTrue(login("admin", "admin123"))
    setFileType(FTP.BINARY_FILE_TYPE)
    setUseEPSVwithIPv4(true)
    enterLocalPassiveMode()
}

internal fun jpeg(side: Int = 8): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

internal fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class FtpServerTest {
    @Test
    fun ftpSwitchServesARealClientOverLoopback() {
        val port = freePortPair()
        prefs.edit().putInt("ftp_port", port).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val switch = controller.get().findViewById<Switch>(R.id.switchFtp)
        switch.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(":$port"))

        val ftp = ftpClient(port)
        val jpg = jpeg()
        assertTrue(ftp.storeFile("a.jpg", jpg.inputStream()))
        assertTrue(ftp.appendFile("a.jpg", byteArrayOf(1, 2, 3).inputStream()))
        val a = File(photosDir, "a.jpg")
        assertArrayEquals(jpg + byteArrayOf(1, 2, 3), a.readBytes())
        assertTrue(ftp.makeDirectory("raw"))
        assertEquals(listOf("a.jpg", "raw"), ftp.listNames().sorted())
        assertEquals(mapOf("a.jpg" to false, "raw" to true), ftp.listFiles().associate { it.name to it.isDirectory })
        assertEquals("${a.length()}", ftp.getSize("a.jpg"))
        assertEquals(a.lastModified() / 1000, ftp.mdtmInstant("a.jpg").epochSecond)
        val got = ByteArrayOutputStream()
        assertTrue(ftp.retrieveFile("a.jpg", got))
        assertArrayEquals(a.readBytes(), got.toByteArray())
        assertTrue(ftp.rename("a.jpg", "raw/b.jpg"))
        ftp.enterLocalActiveMode() // PORT: the server connects back to the client's 127.0.0.1
        assertTrue(ftp.changeWorkingDirectory("raw"))
        assertEquals(listOf("b.jpg"), ftp.listNames().toList())
        assertTrue(ftp.deleteFile("b.jpg"))
        assertTrue(ftp.changeToParentDirectory())
        assertTrue(ftp.removeDirectory("raw"))
        assertEquals(0, photosDir.list()!!.size)
        ftp.disconnect()

        switch.performClick()
        assertEquals("FTP服务器已停止", ShadowToast.getTextOfLatestToast())
        // A connect racing the closing accept() may still be taken by the kernel: poll.
        waitFor("port closed") { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException }
        controller.pause().stop().destroy()
    }

    @Test
    fun dotDotCannotLeaveThePhotosFolder() {
        val root = photosDir.apply { mkdirs() }
        File(root.parentFile, "outside.txt").writeText("x")
        File(root, "in.jpg").writeText("y")
        val port = freePortPair()
        val server = FtpServer(port, "admin", "admin123", root.path).apply { assertTrue(start()) }
        val ftp = ftpClient(port)
        assertTrue(ftp.changeWorkingDirectory(".."))
        assertEquals("/", ftp.printWorkingDirectory())
        assertFalse(ftp.changeWorkingDirectory("/.."))
        for (path in listOf("/../outside.txt", "../outside.txt", "/x/../../outside.txt")) assertNull(path, ftp.getSize(path))
        assertFalse(ftp.deleteFile("/../outside.txt"))
        assertFalse(ftp.storeFile("/../evil.jpg", "z".byteInputStream()))
        assertFalse(ftp.rename("in.jpg", "/../in.jpg"))
        assertEquals(listOf("outside.txt"), root.parentFile!!.list()!!.filter { it != root.name })
        assertEquals(listOf("in.jpg"), root.list()!!.toList())
        ftp.disconnect()
        server.stop()
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val port = freePortPair()
        val server = FtpServer(port, "admin", "admin123", photosDir.path).apply { assertTrue(start()) }
        val ftp = FTPClient().apply { connect("127.0.0.1", port) }
        assertFalse(ftp.login("admin", "wrong"))
        assertEquals(530, ftp.replyCode)
        assertFalse(ftp.makeDirectory("raw"))
        assertFalse(File(photosDir, "raw").exists())
        ftp.disconnect()
        server.stop()
    }

    @Test
    fun listTakesCombinedFlags() {
        File(photosDir, ".hidden").writeText("h")
        File(photosDir, "a.jpg").writeText("a")
        val port = freePortPair()
        val server = FtpServer(port, "admin", "admin123", photosDir.path).apply { assertTrue(start()) }
        val ftp = ftpClient(port)
        for (flags in listOf("-al", "-la")) assertEquals(flags, setOf(".hidden", "a.jpg"), ftp.listFiles(flags).map { it.name }.toSet())
        ftp.disconnect()
        server.stop()
    }
}
