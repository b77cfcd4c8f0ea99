// Stand-in for the payment API server, which cannot be had here: a small HTTP server on a free
// loopback port with the two endpoints that the SDK calls. GET /web-sdk/v1/cards/config answers
// with the card networks config in stubs/card_config.json. POST
// /apis/pg-ingestion/client/v1/events/batch takes a JSON body with an "events" array: with a
// non-empty Authorization it answers 200 and keeps the events, with an empty one 401.
package unnamed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject

class PaymentApiServer : AutoCloseable {
    val receivedEvents: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/web-sdk/v1/cards/config") { exchange ->
            answer(exchange, if (exchange.requestMethod == "GET") 200 else 405, File("stubs/card_config.json").readText())
        }
        server.createContext("/apis/pg-ingestion/client/v1/events/batch") { exchange ->
            val events = try {
                JSONObject(exchange.requestBody.bufferedReader().readText()).getJSONArray("events")
            } catch (e: JSONException) {
                null
            }
            val code = when {
                exchange.requestMethod != "POST" -> 405
                exchange.requestHeaders.getFirst("Authorization").isNullOrEmpty() -> 401
                events == null -> 400
                else -> 200.also { for (i in 0 until events.length()) receivedEvents.add(events.getJSONObject(i)) }
            }
            answer(exchange, code, "{}")
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
