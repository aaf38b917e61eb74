// Stand-in for the app's update server (https://updates.example, the address fixed in ApkUpdater):
// serves /app/android/latest.json, the release record the app reads (versionCode, versionName,
// apkUrl, sha256, sizeBytes, taken from the APK when it is published), and the APK itself, read
// from disk at each request. publish() builds that APK with aapt from the app's own manifest (its
// resources from the build's target/resources.ap_) at a new versionCode. It listens on
// 127.0.0.1:443, since the app's URL names no port.
package com.melsadex.ftp.stubs.update

import com.melsadex.ftp.stubs.oss.StubTls
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(private val dir: File) : AutoCloseable {
    private val server = StubTls.server(443)
    private var release: String? = null
    var apk: File? = null
        private set

    init {
        server.createContext("/app/android/") { ex ->
            val name = ex.requestURI.path.removePrefix("/app/android/")
            val body = when (name) {
                "latest.json" -> release?.toByteArray()
                apk?.name -> apk?.readBytes()
                else -> null
            }
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
    }

    fun publish(versionCode: Int, versionName: String): File {
        val file = File(dir, "app-$versionCode.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "--replace-version", "-M", "src/main/AndroidManifest.xml",
            "--version-code", "$versionCode", "--version-name", versionName,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-I", "target/resources.ap_",
            "-F", file.path,
        ).redirectErrorStream(true).start()
        val log = aapt.inputStream.readBytes().toString(Charsets.UTF_8)
        check(aapt.waitFor() == 0 && file.isFile) { log }
        val bytes = file.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        release = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("apkUrl", "https://updates.example/app/android/${file.name}")
            .put("sha256", sha256).put("sizeBytes", bytes.size).toString()
        apk = file
        return file
    }

    override fun close() = server.stop(0)

    companion object {
        /** Runs beside the app, from the project folder: `UpdateServer FOLDER VERSION_CODE VERSION_NAME`. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(UpdateServer(File(args[0]).apply { mkdirs() }).publish(args[1].toInt(), args[2]))
        }
    }
}
