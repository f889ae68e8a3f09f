/*
 * Keeps one OkHttp WebSocket open while started, subscribes the current address, and retries five
 * seconds after any close or failure. start may be called repeatedly: with a live socket it only
 * resends the subscribe message, otherwise it connects. Socket callbacks arrive off the main
 * thread, so mail notifications and reconnect timers are posted to the main looper, which stop
 * clears.
 */
package com.alnetra.app

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Подписка на push-сокет: при новом письме сервер шлёт {"type":"mail"}.
class MailSocket(private val onNewMail: () -> Unit) {

    private var ws: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())
    private var running = false
    private var connecting = false        // защита от двойного подключения
    private var email: String? = null

    /**
     * The address is stored first so that onOpen can subscribe it if a connection is still
     * opening.
     */
    fun start(email: String) {
        this.email = email
        running = true
        val existing = ws
        if (existing != null) {
            try { existing.send(subscribeJson(email)) } catch (_: Exception) {
                // Сокет уже мёртв, закрываем и переподключаемся.
                try { existing.cancel() } catch (_: Exception) {}
                ws = null
                reconnectSoon()
            }
            return
        }
        connect()
    }

    /**
     * Synchronized with onOpen, and clearing handler messages also drops pending reconnects and
     * undelivered mail callbacks.
     */
    @Synchronized
    fun stop() {
        running = false
        connecting = false
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
        main.removeCallbacksAndMessages(null)
    }

    private fun subscribeJson(email: String): String =
        JSONObject().put("type", "subscribe").put("email", email).toString()

    private fun connect() {
        // connecting covers the window between newWebSocket and onOpen, so a second call cannot
        // open a second socket.
        if (!running || connecting || ws != null) return
        connecting = true
        val req = Request.Builder().url(ApiClient.WS_URL).build()
        ApiClient.http.newWebSocket(req, object : WebSocketListener() {
            // Locked with stop(), so a stop between the running check and the assignment can't
            // leave this socket open.
            override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(this@MailSocket) {
                connecting = false
                if (!running) {
                    // stop() пришёл, пока сокет был в полёте, закрываем.
                    try { webSocket.close(1000, "bye") } catch (_: Exception) {}
                    return
                }
                ws = webSocket
                email?.let { try { webSocket.send(subscribeJson(it)) } catch (_: Exception) {} }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Unparseable frames yield an empty type and are ignored.
                val type = try { JSONObject(text).optString("type") } catch (_: Exception) { "" }
                if (type == "mail") main.post { onNewMail() }
            }

            // A normal close from the server is answered, so the handshake ends in onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                try { webSocket.close(1000, null) } catch (_: Exception) {}
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connecting = false
                // The socket is only forgotten if it is the current one, so the close of a stale
                // socket cannot clear a newer connection.
                if (ws === webSocket) ws = null
                reconnectSoon()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connecting = false
                if (ws === webSocket) ws = null
                reconnectSoon()
            }
        })
    }

    private fun reconnectSoon() {
        if (!running) return
        // This is checked again when the timer fires, because stop or a successful connect may
        // happen within the delay.
        main.postDelayed({ if (running && ws == null) connect() }, 5_000)
    }
}
