// Stand-in for the app's own news server (Constants.BASE_URL), which can't be had here: a small HTTP server
// on a free loopback port that serves the calls AppNetworkService declares from news.json beside this file
// ("$BASE" in it stands for this server's address). The app reaches it through the system property
// ServiceGenerator.BASE_URL_PROPERTY. Run main() to keep one running.
package newsserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class NewsServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + server.address.port + "/"
    private val text = javaClass.getResourceAsStream("news.json")!!.reader().readText().replace("\$BASE", url.trimEnd('/'))
    private val data = JsonParser.parseString(text).asJsonObject
    private val placeholder = javaClass.getResourceAsStream("placeholder.png")!!.readBytes()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange, query(exchange))
            } catch (e: Exception) {
                send(exchange, 400, "text/plain", e.toString().toByteArray())
            }
        }
    }

    fun start(): NewsServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, params: Map<String, String>) {
        val path = exchange.requestURI.path
        when {
            path == "/news" -> json(exchange, news(params["tag"] ?: "", params["sources"] ?: "",
                params["offset"]?.toInt() ?: 0, params["limit"]?.toInt() ?: 20))
            path == "/settings" -> json(exchange, data["settings"])
            path == "/sources" -> json(exchange, data["sources"])
            path == "/user" -> json(exchange, data["user"])
            path == "/video" -> {
                val video = data["videos"].asJsonObject[params["url"] ?: ""]
                if (video == null) send(exchange, 404, "text/plain", "unknown video".toByteArray())
                else send(exchange, 200, "text/plain", video.asString.toByteArray())
            }
            // the images the data names
            path.startsWith("/images/") && text.contains(url.trimEnd('/') + path + "\"") ->
                send(exchange, 200, "image/png", placeholder)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /**
     * The tag's items from the given comma-separated sources (none given: every source), newest first,
     * from offset, limit at most.
     */
    private fun news(tag: String, sources: String, offset: Int, limit: Int): JsonArray {
        val selected = sources.split(',').filter { it.isNotEmpty() }.toSet()
        val items = data["news"].asJsonArray.map { it.asJsonObject }
            .filter { item -> item["tags"].asJsonArray.any { it.asString == tag } }
            .filter { selected.isEmpty() || item(it, "source") in selected }
            .sortedByDescending { item(it, "date") }
        val page = JsonArray()
        items.drop(offset).take(limit).forEach { page.add(it) }
        return page
    }

    private fun item(item: JsonObject, key: String) = item[key].asString

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun json(exchange: HttpExchange, body: Any) =
        send(exchange, 200, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println("News server replacement at " + NewsServer().start().url)
        }
    }
}
