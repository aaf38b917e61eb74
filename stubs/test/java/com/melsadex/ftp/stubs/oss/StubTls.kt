// Shared by the HTTPS stand-ins (OSS endpoint, update server): an HTTPS server on loopback that
// presents the self-signed certificate in stubs/test/stub-tls.p12 (names updates.example and
// *.oss-cn-hangzhou.aliyuncs.com). The test JVM trusts that same file as its trust store
// (-Djavax.net.ssl.trustStore / trustStorePassword) and maps the names to 127.0.0.1 with
// -Djdk.net.hosts.file=stubs/test/hosts, so the app's code reaches these servers unchanged.
// The file was made with: keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1
//   -dname "CN=loopback stand-in" -ext "SAN=dns:updates.example,dns:*.oss-cn-hangzhou.aliyuncs.com"
//   -startdate "2000/01/01 00:00:00" -validity 36500 -storetype PKCS12 -keystore stub-tls.p12
package com.melsadex.ftp.stubs.oss

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubTls {
    /** A started-later HTTPS server on 127.0.0.1:[port] (0 = any free port). */
    fun server(port: Int): HttpsServer {
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: error("run with the stand-ins' trust store"))
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            .apply { httpsConfigurator = HttpsConfigurator(tls) }
    }
}
