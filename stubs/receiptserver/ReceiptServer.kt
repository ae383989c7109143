// Stand-in for the app's receipt server: a local HTTP server that takes POST /api/action with the Bearer token and keeps what it got.
package receiptserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ReceiptServer(token: String) {
    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/action") { exchange ->
            val accepted = exchange.requestMethod == "POST" &&
                exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
            if (accepted) received.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            exchange.sendResponseHeaders(if (accepted) 200 else 401, -1)
            exchange.close()
        }
        start()
    }

    val apiBase get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
