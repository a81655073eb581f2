package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the firmware server, which cannot be had here: an HTTP server on 127.0.0.1 that
 * serves the catalog and image files of a folder under their paths (/fw/public/Go/catalog.txt is
 * root/fw/public/Go/catalog.txt), and answers 404 for anything else. The app reaches it through
 * the setting vex.firmware.server, which [url] is the value for.
 */
class FirmwareServer(val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.trimStart('/'))
            val body = if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Puts a file on the server under path. */
    fun put(path: String, content: String) = File(root, path).apply { parentFile.mkdirs(); writeText(content) }

    override fun close() = server.stop(0)
}
