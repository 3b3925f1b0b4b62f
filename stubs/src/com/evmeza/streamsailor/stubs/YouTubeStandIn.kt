// Stands in for Google's servers: YouTube Data API v3 and OAuth user info (www.googleapis.com) and the OAuth authorize
// page (accounts.google.com), one HTTPS server on 127.0.0.1:443 (the test JVM's hosts file points both names there).
// State is kept in memory; only tokens its authorize page issued pass.
package com.evmeza.streamsailor.stubs

import android.net.Uri
import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object YouTubeStandIn {
    private const val TAG = "YouTubeStandIn"
    private const val API = "www.googleapis.com"
    private const val YOUTUBE = "https://www.googleapis.com/auth/youtube"
    const val DEFAULT_EMAIL = "sailor@example.com"
    const val CHAT_POLL_MS = 1000L
    const val INGESTION_ADDRESS = "rtmps://a.rtmp.youtube.com/live2"

    private class ApiError(val code: Int, val reason: String) : Exception(reason)
    private class User(val email: String, val channelId: String, val title: String)
    private class Call(val q: Map<String, String>, val user: User, val scopes: List<String>, val body: String?)
    internal class Reply(val code: Int, val text: String, val location: String?)

    private var server: HttpsServer? = null
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val grants = HashMap<String, Pair<User, List<String>>>()
    private val streams = LinkedHashMap<String, JSONObject>()
    private val broadcasts = LinkedHashMap<String, JSONObject>()
    private val chats = HashMap<String, MutableList<JSONObject>>()

    /** Starts the server once; if another JVM or sandbox already serves the port, that one is used. */
    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("streamsailor.stubs"), "keystore.p12").inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool { Thread(it, TAG).apply { isDaemon = true } }
                createContext("/") { serve(it) }
                start()
            }
        } catch (e: BindException) {
            Log.d(TAG, "Port 443 taken: using the stand-in serving it")
            null
        }
    }

    /** A browser opening [url], signed in as [email] if given, and following the page to its redirect. */
    fun browserOpen(url: String, email: String? = null): Uri {
        val r = http("GET", if (email == null) url else "$url&login_hint=${enc(email)}")
        return Uri.parse(r.location ?: throw IOException("Authorize page answered ${r.code}: ${r.text}"))
    }

    /** Signs [email] in on the authorize page for [scope] (space separated); returns the access token. */
    fun signIn(email: String, scope: String): String = browserOpen("https://accounts.google.com/o/oauth2/v2/auth?" +
        "client_id=stand-in&redirect_uri=x:/token&response_type=token&scope=${enc(scope)}", email)
        .fragment!!.split("&").first { it.startsWith("access_token=") }.substringAfter("=")

    /** A viewer [author] (an email) signs in and writes [text] in a live chat; returns the message id. */
    fun postChatMessage(liveChatId: String, author: String, text: String): String {
        val body = JSONObject().put("snippet", JSONObject().put("liveChatId", liveChatId).put("type", "textMessageEvent")
            .put("textMessageDetails", JSONObject().put("messageText", text)))
        val r = http("POST", "https://$API/youtube/v3/liveChat/messages?part=snippet", signIn(author, "$YOUTUBE.force-ssl"), "$body")
        if (r.code != 200) throw IOException("Chat insert answered ${r.code}: ${r.text}")
        return JSONObject(r.text).getString("id")
    }

    /** Client side of the helpers; redirects are not followed. */
    internal fun http(method: String, url: String, token: String? = null, body: String? = null): Reply {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.instanceFollowRedirects = false
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { c.doOutput = true; c.outputStream.use { out -> out.write(it.toByteArray()) } }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
        return Reply(c.responseCode, text.orEmpty(), c.getHeaderField("Location")).also { c.disconnect() }
    }

    private fun route(key: String, handle: Call.() -> JSONObject) = key.replace(" ", " $API/") to handle

    private val routes = mapOf(
        route("GET oauth2/v3/userinfo") {
            JSONObject().put("sub", user.channelId.drop(2)).put("name", user.title).apply {
                if (scopes.any { it == "email" || it.endsWith("userinfo.email") }) put("email", user.email)
            }
        },
        route("GET youtube/v3/channels") {
            // Unlike the API, every channels request answers with the caller's own channel,
            // whatever filter is sent. Here subscriberCount is always 0, videoCount counts the
            // caller's broadcasts, and viewCount sums their chat-based viewer counts.
            val mine = broadcasts.values.filter { owned(it) }
            list(listOf(JSONObject().put("id", user.channelId).put("snippet", JSONObject().put("title", user.title))
                .put("statistics", JSONObject().put("viewCount", "${mine.sumOf { viewers(it) }}").put("subscriberCount", "0")
                    .put("videoCount", "${mine.size}"))))
        },
        route("GET youtube/v3/liveStreams") {
            list(streams.values.reversed().filter { picked(it) })
        },
        route("POST youtube/v3/liveStreams") {
            val s = JSONObject(body).put("id", newId(27))
            own(s)
            val key = (1..5).joinToString("-") { newId(4, "abcdefghijklmnopqrstuvwxyz0123456789") }
            // Here ingestionAddress holds the rtmps address, and there is no rtmpsIngestionAddress
            // or backup address. In the API, ingestionAddress is the plain rtmp one.
            s.obj("cdn").put("ingestionInfo", JSONObject().put("streamName", key).put("ingestionAddress", INGESTION_ADDRESS))
            s.put("status", JSONObject().put("streamStatus", "ready"))
            s.also { streams[s.getString("id")] = it }
        },
        route("GET youtube/v3/liveBroadcasts") {
            // No filter is required here, unlike the API, which needs exactly one of id, mine or
            // broadcastStatus. mine is never read, and with no filter all of the caller's
            // broadcasts are listed, newest first.
            val states = when (q["broadcastStatus"]) {
                "active" -> "live"; "upcoming" -> "created ready"; "completed" -> "complete"; else -> null
            }
            list(broadcasts.values.reversed().filter { picked(it) && states?.split(" ")?.contains(lifeCycle(it)) != false })
        },
        route("POST youtube/v3/liveBroadcasts") {
            val b = JSONObject(body).put("id", newId(11))
            val chatId = "KicKGFVD" + newId(32)
            own(b).put("liveChatId", chatId)
            b.obj("status").put("lifeCycleStatus", "created")
            b.obj("contentDetails")
            chats[chatId] = mutableListOf()
            b.also { broadcasts[b.getString("id")] = it }
        },
        route("POST youtube/v3/liveBroadcasts/bind") {
            val b = broadcast()
            val streamId = q["streamId"]
            // A bind without streamId fails here with liveStreamNotFound, while the API treats it
            // as unbinding the broadcast.
            if (streams[streamId]?.let { owned(it) } != true) throw ApiError(404, "liveStreamNotFound")
            b.obj("contentDetails").put("boundStreamId", streamId)
            if (lifeCycle(b) == "created") b.obj("status").put("lifeCycleStatus", "ready")
            b
        },
        route("POST youtube/v3/liveBroadcasts/transition") {
            val b = broadcast()
            val to = q["broadcastStatus"]
            val from = lifeCycle(b)
            // Only live and complete are accepted, so testing gives invalidValue here, unlike the
            // API. For the same reason, live can only be reached straight from ready.
            if (to != "live" && to != "complete") throw ApiError(400, "invalidValue")
            if (to == from) throw ApiError(403, "redundantTransition")
            if (from != if (to == "live") "ready" else "live") throw ApiError(403, "invalidTransition")
            b.obj("status").put("lifeCycleStatus", to)
            b.obj("snippet").put(if (to == "complete") "actualEndTime" else "actualStartTime", now())
            b
        },
        route("GET youtube/v3/liveChat/messages") {
            val chat = chat(q["liveChatId"])
            val token = q["pageToken"]
            val from = if (token == null) 0 else token.removePrefix("P").toIntOrNull()
                ?.takeIf { token.startsWith("P") && it in 0..chat.size } ?: throw ApiError(400, "pageTokenInvalid")
            list(chat.drop(from)).put("nextPageToken", "P${chat.size}").put("pollingIntervalMillis", CHAT_POLL_MS)
        },
        route("POST youtube/v3/liveChat/messages") {
            val snippet = JSONObject(body).getJSONObject("snippet")
            val chat = chat(snippet.optString("liveChatId"))
            val text = snippet.optJSONObject("textMessageDetails")?.optString("messageText").orEmpty()
            if (text.isBlank() || text.length > 200) throw ApiError(400, "messageTextInvalid")
            JSONObject().put("id", newId(40))
                .put("snippet", snippet.put("authorChannelId", user.channelId).put("publishedAt", now())
                    .put("hasDisplayContent", true).put("displayMessage", text))
                .put("authorDetails", JSONObject().put("channelId", user.channelId).put("displayName", user.title))
                .also { chat.add(it) }
        },
        route("GET youtube/v3/videos") {
            list(q["id"].orEmpty().split(",").mapNotNull { broadcasts[it] }.map { b ->
                val s = b.obj("snippet")
                val details = JSONObject().put("actualStartTime", s.opt("actualStartTime")).put("actualEndTime", s.opt("actualEndTime"))
                // concurrentViewers here is the number of distinct chat authors other than the
                // owner, not people watching. Ids that are not broadcasts of this server are
                // silently dropped.
                if (lifeCycle(b) == "live") details.put("concurrentViewers", "${viewers(b)}")
                if (lifeCycle(b) != "complete") details.put("activeLiveChatId", s["liveChatId"])
                JSONObject().put("id", b["id"]).put("liveStreamingDetails", details)
            })
        },
    )

    private fun serve(x: HttpExchange) = try {
        val host = x.requestHeaders.getFirst("Host")?.substringBefore(':')
        val path = "$host${x.requestURI.path}"
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        var code = 200
        val text = try {
            synchronized(this) {
                if (path == "accounts.google.com/o/oauth2/v2/auth") {
                    x.responseHeaders.add("Location", authorize(q, x.requestURI.rawQuery))
                    code = 302
                    ""
                } else {
                    val handle = routes["${x.requestMethod} $path"] ?: throw ApiError(404, "notFound")
                    val (user, scopes) = grants[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                        ?: throw ApiError(401, "authError")
                    if (path.startsWith("$API/youtube/")) {
                        if (scopes.none { it.startsWith(YOUTUBE) }) throw ApiError(403, "insufficientPermissions")
                        if (q["part"].isNullOrEmpty()) throw ApiError(400, "required")
                    }
                    val body = x.requestBody.bufferedReader().readText().ifBlank { null }
                    parts(JSONObject(handle(Call(q, user, scopes, body)).toString()), q["part"]).toString()
                }
            }
        } catch (e: ApiError) {
            code = e.code
            JSONObject().put("error", JSONObject().put("code", code).put("message", e.reason)
                .put("errors", JSONArray().put(JSONObject().put("reason", e.reason)))).toString()
        } catch (e: Exception) {
            code = 400
            JSONObject().put("error", JSONObject().put("code", code).put("message", "$e")).toString()
        }
        if (code >= 400) Log.d(TAG, "${x.requestMethod} $path -> $code $text")
        val bytes = text.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.write(bytes)
    } finally {
        x.close()
    }

    /** The OAuth page (implicit flow): signs in login_hint (or the default person), redirects with a new token. */
    private fun authorize(q: Map<String, String>, raw: String?): String {
        // Unlike the real page, client_id and redirect_uri are only checked for being present, and
        // no consent is shown. Every listed scope is granted at once, and whoever login_hint names
        // is signed in without a password.
        if (q["client_id"].isNullOrEmpty() || q["redirect_uri"].isNullOrEmpty()) throw ApiError(400, "invalid_request")
        if (q["response_type"] != "token") throw ApiError(400, "unsupported_response_type")
        val email = q["login_hint"] ?: DEFAULT_EMAIL
        val user = users.getOrPut(email) {
            User(email, "UC" + newId(22), email.substringBefore('@').replaceFirstChar { it.uppercase() })
        }
        val token = "ya29." + newId(64)
        // Grants never expire or get revoked here, although the redirect says expires_in=3599; the
        // API rejects a token once it has expired.
        grants[token] = user to q["scope"].orEmpty().split(' ').filter { it.isNotEmpty() }
        val state = raw.orEmpty().split('&').firstOrNull { it.startsWith("state=") }?.let { "&$it" }.orEmpty()
        Log.d(TAG, "Signed in $email")
        return "${q["redirect_uri"]}#access_token=$token&token_type=Bearer&expires_in=3599&scope=${enc(q["scope"].orEmpty())}$state"
    }

    private fun Call.owned(r: JSONObject) = r.obj("snippet").optString("channelId") == user.channelId
    private fun Call.picked(r: JSONObject) = owned(r) && q["id"]?.split(",")?.contains(r.getString("id")) != false
    private fun Call.own(r: JSONObject) = r.obj("snippet").put("channelId", user.channelId).put("publishedAt", now())
    private fun Call.broadcast() = broadcasts[q["id"]]?.takeIf { owned(it) } ?: throw ApiError(404, "liveBroadcastNotFound")
    private fun chat(id: String?): MutableList<JSONObject> {
        val chat = chats[id] ?: throw ApiError(404, "liveChatNotFound")
        if (broadcasts.values.any { it.obj("snippet")["liveChatId"] == id && lifeCycle(it) == "complete" }) throw ApiError(403, "liveChatEnded")
        return chat
    }
    private fun lifeCycle(b: JSONObject) = b.obj("status").optString("lifeCycleStatus")
    private fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }

    /** Distinct people other than the owner who wrote in the broadcast's chat. */
    private fun viewers(b: JSONObject) = chats[b.obj("snippet").getString("liveChatId")].orEmpty()
        .map { it.obj("snippet")["authorChannelId"] }.filter { it != b.obj("snippet")["channelId"] }.toSet().size

    /**
     * Replies carry only items (and, for chat, the page fields), with no kind, etag or pageInfo,
     * which the API includes.
     */
    private fun list(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items))

    /** Keeps only the parts asked for, as the API does. */
    private fun parts(json: JSONObject, part: String?): JSONObject {
        val items = json.optJSONArray("items")
        if (part == null) return json
        if (items != null) (0 until items.length()).forEach { parts(items.getJSONObject(it), part) }
        else json.keys().asSequence().toList().filter { it != "id" && it !in part.split(',') }.forEach { json.remove(it) }
        return json
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
    private fun newId(n: Int, abc: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-") =
        (1..n).map { abc[random.nextInt(abc.length)] }.joinToString("")
}
