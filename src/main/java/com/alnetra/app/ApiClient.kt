/*
 * Wraps the REST endpoints around one shared OkHttp client, building GET URLs with URL-encoded
 * query values and POST bodies as JSON objects. Each endpoint delegates to get or post, which
 * enqueue the call and report through StringResult. Transport failures pass the IOException
 * through, non-2xx replies become ApiError with a message found by extractMessage, and 2xx replies
 * hand over the raw body text. The parse functions then turn those bodies into a token, an
 * address, a domain list or InboxItem rows, returning null or an empty list instead of throwing.
 */
package com.alnetra.app

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin callback wrapper over the REST API.
 *
 * Results are delivered through [StringResult] on the OkHttp dispatcher
 * thread; callers are responsible for hopping to the main thread.
 */
object ApiClient {

    // The system property "alnetra.api" points the app at another server (a local stand-in).
    val BASE_URL: String = System.getProperty("alnetra.api") ?: "https://api.sample-app.example"
    val WS_URL = BASE_URL.replaceFirst("http", "ws") + "/ws"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    interface StringResult {
        fun onSuccess(body: String)
        fun onError(error: Exception)
    }

    /** Non-2xx response; [userMessage] comes from the body's message or error field. */
    class ApiError(val httpCode: Int, val userMessage: String) : Exception(userMessage)

    /**
     * One client instance is reused by every call, so the timeouts and the header interceptor
     * apply to all requests. OkHttp only sends pings on WebSocket and HTTP/2 connections.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        // Identify every request as coming from the mobile app.
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-Platform", "mobile")
                    .header("User-Agent", "SampleApp-Android/2.0 (Mobile)")
                    .build(),
            )
        }
        .build()

    /**
     * The response is read to a string and closed by use before the callback runs. A missing body
     * counts as "". The success or error branch is chosen only by the status code.
     */
    private fun get(url: String, cb: StringResult) {
        http.newCall(Request.Builder().url(url).get().build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cb.onError(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val body = it.body?.string().orEmpty()
                        if (it.isSuccessful) cb.onSuccess(body)
                        else cb.onError(ApiError(it.code, extractMessage(body, it.code)))
                    }
                }
            })
    }

    /**
     * Mirrors get, but sends the JSONObject serialized as a UTF-8 JSON body.
     */
    private fun post(url: String, json: JSONObject, cb: StringResult) {
        val request = Request.Builder()
            .url(url)
            .post(json.toString().toRequestBody(JSON))
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb.onError(e)
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string().orEmpty()
                    if (it.isSuccessful) cb.onSuccess(body)
                    else cb.onError(ApiError(it.code, extractMessage(body, it.code)))
                }
            }
        })
    }

    /**
     * Prefers "message", then "error", then a generic text. For example, {"error":"taken"} with
     * 409 gives "taken", and an HTML page with 502 fails to parse and gives "Request failed
     * (502)".
     */
    private fun extractMessage(body: String, code: Int): String = try {
        val obj = JSONObject(body)
        obj.optString("message").ifEmpty { obj.optString("error") }
            .ifEmpty { "Request failed ($code)" }
    } catch (_: Exception) {
        "Request failed ($code)"
    }

    // ---- Endpoints ----------------------------------------------------

    fun generateRandom(cb: StringResult) = get("$BASE_URL/generate", cb)

    /** [domainParam] is appended as-is to the generate URL. */
    fun generateRandomWithDomain(domainParam: String, cb: StringResult) =
        get("$BASE_URL/generate$domainParam", cb)

    /**
     * Uses the same /generate path as generateRandom but with POST, sending the chosen address in
     * the body.
     */
    fun generateCustom(email: String, cb: StringResult) {
        post("$BASE_URL/generate", JSONObject().put("email", email), cb)
    }

    fun domains(cb: StringResult) = get("$BASE_URL/domains", cb)

    fun validate(email: String, cb: StringResult) =
        get("$BASE_URL/validate?email=${URLEncoder.encode(email, "UTF-8")}", cb)

    fun inbox(email: String, cb: StringResult) =
        get("$BASE_URL/inbox?email=${URLEncoder.encode(email, "UTF-8")}", cb)

    fun message(id: String, email: String, cb: StringResult) =
        get("$BASE_URL/message/$id?email=${URLEncoder.encode(email, "UTF-8")}", cb)

    fun deleteMessage(email: String, id: String, cb: StringResult) =
        post("$BASE_URL/delete-message", JSONObject().put("email", email).put("id", id), cb)

    fun deleteEmail(email: String, cb: StringResult) =
        post("$BASE_URL/delete-email", JSONObject().put("email", email), cb)

    fun createQrToken(email: String, cb: StringResult) =
        post("$BASE_URL/create-qr-token", JSONObject().put("email", email), cb)

    /** Registers the FCM token for the given address. */
    fun registerDevice(email: String, fcmToken: String, cb: StringResult) =
        post(
            "$BASE_URL/register-device",
            JSONObject().put("email", email).put("token", fcmToken),
            cb,
        )

    // ---- Parsers ------------------------------------------------------

    fun parseToken(body: String): String? =
        try {
            // A missing or empty "token" and a body that is not a JSON object both yield null, so
            // callers cannot tell the two apart.
            JSONObject(body).optString("token").ifEmpty { null }
        } catch (_: Exception) {
            null
        }

    fun parseEmail(body: String): String? =
        try {
            JSONObject(body).optString("email").ifEmpty { null }
        } catch (_: Exception) {
            null
        }

    /**
     * A missing "domains" key falls back to an empty array. Any exception while reading elements
     * discards every domain already read.
     */
    fun parseDomains(body: String): List<String> = try {
        val arr = JSONObject(body).optJSONArray("domains") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) add(arr.getString(i))
        }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * The body must be a top-level JSON array. Missing fields become "" and hasAttachments
     * defaults to false, but one element that is not an object makes the whole result empty.
     */
    fun parseInbox(body: String): List<InboxItem> = try {
        val arr = JSONArray(body)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    InboxItem(
                        id = o.optString("id"),
                        from = o.optString("from"),
                        subject = o.optString("subject"),
                        date = o.optString("date"),
                        hasAttachments = o.optBoolean("hasAttachments", false),
                    ),
                )
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}
