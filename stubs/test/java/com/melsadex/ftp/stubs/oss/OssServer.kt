// Stand-in for an Aliyun OSS bucket endpoint (https://bucket.oss-cn-hangzhou.aliyuncs.com), which
// OssPostUploader posts to: it takes the form-style multipart POST (PostObject), keeps the "file"
// part in [dir] under the object name given in the "key" field and answers 204 as OSS does, or 400
// when key or file is missing. It listens on a free loopback port; the page's upload URL names it.
package com.melsadex.ftp.stubs.oss

import java.io.File

class OssServer(private val dir: File, port: Int = 0) : AutoCloseable {
    private val server = StubTls.server(port)
    val url get() = "https://bucket.oss-cn-hangzhou.aliyuncs.com:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            val parts = if (ex.requestMethod == "POST" && !boundary.isNullOrEmpty()) {
                parts(ex.requestBody.readBytes(), boundary)
            } else emptyMap()
            val key = parts["key"]?.toString(Charsets.UTF_8)
            val file = parts["file"]
            val status = if (key.isNullOrBlank() || file == null) 400 else {
                File(dir, key).apply { parentFile?.mkdirs() }.writeBytes(file)
                204
            }
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        server.start()
    }

    /** Form parts by name: "--boundary", headers, a blank line, the content, CRLF. */
    private fun parts(body: ByteArray, boundary: String): Map<String, ByteArray> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").filter { it.startsWith("\r\n") }.mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()

    override fun close() = server.stop(0)

    companion object {
        /** Runs beside the app: `OssServer PORT FOLDER`; the page's upload URL is printed. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(OssServer(File(args[1]).apply { mkdirs() }, args[0].toInt()).url)
        }
    }
}
