/*
 * Stand-in for the station's web servers (the status, the schedule, the archive and its
 * broadcasts), which can't be reached here. A small HTTP server on the loopback answers each GET
 * with the file stored under the request's host and path in the folder it is given (a path that
 * ends in "/" reads index.json there; the query is not read), and 404 where there is none.
 * useAsProxy points the JVM's standard HTTP proxy settings at it, so the app's own URLs reach it.
 */
package fm.weszlo.android.stubs

import com.sun.net.httpserver.HttpServer

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StationServer(private val root: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            val host = uri.host ?: exchange.requestHeaders.getFirst("Host").substringBefore(':')
            val path = if (uri.path.endsWith("/")) uri.path + "index.json" else uri.path
            val file = File(File(root, host), path)
            val body = if (exchange.requestMethod == "GET" && file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun useAsProxy() {
        System.setProperty("http.proxyHost", server.address.hostString)
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    override fun close() {
        server.stop(0)
    }
}
