// Stand-in for the app's REST + WebSocket API server (not the real service): keeps domains,
// mailboxes and messages in memory and serves what ApiClient and MailSocket call, on 127.0.0.1.
package com.alnetra.stub

import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(val domains: List<String> = listOf("mail-a.test", "mail-b.test", "mail-c.test")) {

    class Attachment(val filename: String, val mime: String, val content: ByteArray)

    private class Message(
        val id: String, val from: String, val subject: String, val date: String,
        val text: String, val html: String, val attachments: List<Attachment>,
    )

    private class Mailbox {
        val messages = mutableListOf<Message>()          // oldest first
        val devices = LinkedHashSet<String>()
    }

    private val lock = Any()
    private val boxes = HashMap<String, Mailbox>()
    private val subscribed = HashMap<WebSocket, String>()   // socket -> address it follows
    private val server = MockWebServer()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    /** Puts a message into [to]'s mailbox and pushes {"type":"mail"} to its subscribers; null if there is none. */
    fun deliver(
        to: String, from: String, subject: String, text: String = "", html: String = "",
        attachments: List<Attachment> = emptyList(),
    ): String? {
        val address = to.lowercase()
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val date = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val sockets = synchronized(lock) {
            val box = boxes[address] ?: return null
            box.messages.add(Message(id, from, subject, date, text, html, attachments))
            subscribed.filterValues { it == address }.keys.toList()
        }
        sockets.forEach { it.send(JSONObject().put("type", "mail").toString()) }
        return id
    }

    /** Closes every push socket normally, as a restart of the server does. */
    fun closeSockets() = synchronized(lock) { subscribed.keys.toList() }.forEach { it.close(1001, "restart") }

    /** Device tokens registered for [email], in order of registration. */
    fun devices(email: String): List<String> =
        synchronized(lock) { boxes[email.lowercase()]?.devices?.toList().orEmpty() }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(code, JSONObject().put("error", message))

    private val ok get() = json(200, JSONObject().put("ok", true))

    private fun freshAddress(domain: String): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        while (true) {
            val address = (1..10).map { chars.random() }.joinToString("") + "@" + domain
            if (address !in boxes) return address
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Bad request")
        val path = url.encodedPath
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(socketListener)
        val body = if (request.method == "POST") {
            try { JSONObject(request.body.readUtf8()) } catch (_: Exception) { return error(400, "Bad JSON") }
        } else JSONObject()
        if (request.method == "POST" && path == "/deliver") return deliverRequest(body)
        val email = (url.queryParameter("email") ?: body.optString("email")).trim().lowercase()
        synchronized(lock) {
            val box = boxes[email]
            return when ("${request.method} $path") {
                "GET /domains" -> json(200, JSONObject().put("domains", JSONArray(domains)))
                "GET /generate" -> {
                    val domain = url.queryParameter("domain") ?: domains.random()
                    if (domain !in domains) return error(400, "Unknown domain")
                    val address = freshAddress(domain)
                    boxes[address] = Mailbox()
                    json(200, JSONObject().put("email", address))
                }
                "POST /generate" -> {
                    val parts = email.split("@")
                    when {
                        parts.size != 2 || !Regex("[a-z0-9]([a-z0-9._-]{0,62}[a-z0-9])?").matches(parts[0]) ->
                            error(400, "Invalid address")
                        parts[1] !in domains -> error(400, "Unknown domain")
                        box != null -> json(409, JSONObject().put("message", "This address is already taken"))
                        else -> {
                            boxes[email] = Mailbox()
                            json(200, JSONObject().put("email", email))
                        }
                    }
                }
                "GET /validate" -> MockResponse().setBody(if (box != null) "OK" else "NO")
                "GET /inbox" -> {
                    if (box == null) return error(404, "Unknown address")
                    val rows = box.messages.reversed().map {
                        JSONObject().put("id", it.id).put("from", it.from).put("subject", it.subject)
                            .put("date", it.date).put("hasAttachments", it.attachments.isNotEmpty())
                    }
                    json(200, JSONArray(rows))
                }
                "POST /delete-message" -> {
                    if (box?.messages?.removeIf { it.id == body.optString("id") } != true) error(404, "No such message")
                    else ok
                }
                "POST /delete-email" -> if (boxes.remove(email) == null) error(404, "Unknown address") else ok
                "POST /create-qr-token" -> if (box == null) error(404, "Unknown address")
                    else json(200, JSONObject().put("token", UUID.randomUUID().toString()))
                "POST /register-device" -> {
                    val token = body.optString("token")
                    if (box == null || token.isEmpty()) return error(400, "Unknown address or empty token")
                    box.devices.add(token)
                    ok
                }
                else -> {
                    val id = path.removePrefix("/message/")
                    if (request.method != "GET" || id == path) return error(404, "Not found")
                    val m = box?.messages?.find { it.id == id } ?: return error(404, "No such message")
                    val atts = m.attachments.map {
                        JSONObject().put("filename", it.filename).put("mime", it.mime)
                            .put("content", Base64.getEncoder().encodeToString(it.content))
                    }
                    val msg = JSONObject().put("id", m.id).put("from", m.from).put("subject", m.subject)
                        .put("date", m.date).put("html", m.html).put("text", m.text)
                    json(200, msg.put("attachments", JSONArray(atts)))
                }
            }
        }
    }

    // POST /deliver {to, from, subject, text, html, attachments:[{filename, mime, content (base64)}]}
    private fun deliverRequest(body: JSONObject): MockResponse {
        val atts = body.optJSONArray("attachments") ?: JSONArray()
        val attachments = try {
            (0 until atts.length()).map {
                val a = atts.getJSONObject(it)
                Attachment(a.optString("filename"), a.optString("mime", "application/octet-stream"),
                    Base64.getDecoder().decode(a.optString("content")))
            }
        } catch (_: Exception) { return error(400, "Bad attachment") }
        val id = deliver(body.optString("to"), body.optString("from"), body.optString("subject"),
            body.optString("text"), body.optString("html"), attachments) ?: return error(404, "Unknown address")
        return json(200, JSONObject().put("id", id))
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            if (msg.optString("type") == "subscribe") {
                synchronized(lock) { subscribed[webSocket] = msg.optString("email").trim().lowercase() }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { subscribed.remove(webSocket) }
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { subscribed.remove(webSocket) }
        }
    }

    companion object {
        /** Runs the stand-in alone: `ApiServer [port]` (default 8025). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer()
            server.start(args.firstOrNull()?.toInt() ?: 8025)
            println("API stand-in at ${server.baseUrl}")
        }
    }
}
