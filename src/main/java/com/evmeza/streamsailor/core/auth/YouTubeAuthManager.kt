/*
 * Handles Google sign-in and the YouTube Data API calls for live streaming, and exposes the
 * results as StateFlows a UI can observe. Sign-in takes one of two paths: the Google Sign-In
 * client, where GoogleAuthUtil supplies a token and the account is kept for refresh, or a browser
 * implicit-grant redirect, whose token is accepted only if its state matches the state generated
 * for that request. Once a token is held, channels and stream info are loaded, and
 * createAndBindBroadcast creates a broadcast and a stream and binds them, caching the ids the chat
 * and viewer pollers read. Every REST call goes through executeHttpGet or executeHttpPost, which
 * retry once after a 401 with a refreshed token.
 */
package com.evmeza.streamsailor.core.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Each construction registers itself as the companion instance, so the most recently built manager
 * is the one reachable through it. The underscored flows are the writable side, and each public
 * StateFlow is a read-only view of one of them.
 */
class YouTubeAuthManager(internal val context: Context) {

    /**
     * The Google Sign-In paths set this true before the token request finishes, so true does not
     * guarantee that accessToken is non-null.
     */
    internal val _isSignedIn = MutableStateFlow(false)
    val isSignedIn: StateFlow<Boolean> = _isSignedIn.asStateFlow()

    internal val _userEmail = MutableStateFlow<String?>(null)
    val userEmail: StateFlow<String?> = _userEmail.asStateFlow()

    /**
     * fetchUserChannels replaces this list as a whole only when a response carries an items array,
     * so a failed fetch keeps the previous list.
     */
    internal val _userChannels = MutableStateFlow<List<YouTubeChannel>>(emptyList())
    val userChannels: StateFlow<List<YouTubeChannel>> = _userChannels.asStateFlow()

    internal val _isLoadingChannels = MutableStateFlow(false)
    val isLoadingChannels: StateFlow<Boolean> = _isLoadingChannels.asStateFlow()

    private val _isCreatingBroadcast = MutableStateFlow(false)
    val isCreatingBroadcast: StateFlow<Boolean> = _isCreatingBroadcast.asStateFlow()

    /**
     * Written after a successful bind, or when fetchYouTubeLiveStreamInfo adopts an existing
     * broadcast.
     */
    internal val _activeBroadcastTitle = MutableStateFlow<String?>(null)
    val activeBroadcastTitle: StateFlow<String?> = _activeBroadcastTitle.asStateFlow()

    /**
     * fetchConcurrentViewers queries this id. It is written by the same two paths as the title.
     */
    private val _createdBroadcastId = MutableStateFlow<String?>(null)
    val createdBroadcastId: StateFlow<String?> = _createdBroadcastId.asStateFlow()

    private val _createdStreamId = MutableStateFlow<String?>(null)
    val createdStreamId: StateFlow<String?> = _createdStreamId.asStateFlow()

    internal val _isFetchingKey = MutableStateFlow(false)
    val isFetchingKey: StateFlow<Boolean> = _isFetchingKey.asStateFlow()

    /**
     * The key and server URL together form the ingestion endpoint. When both are non-empty,
     * fetchYouTubeLiveStreamInfo takes its fast path.
     */
    internal val _fetchedStreamKey = MutableStateFlow<String?>(null)
    val fetchedStreamKey: StateFlow<String?> = _fetchedStreamKey.asStateFlow()

    internal val _fetchedServerUrl = MutableStateFlow<String?>(null)
    val fetchedServerUrl: StateFlow<String?> = _fetchedServerUrl.asStateFlow()

    // ── Live Broadcast Chat & Metrics State ──
    private val _activeLiveChatId = MutableStateFlow<String?>(null)
    /**
     * Set from a broadcast snippet and read by fetchLiveChatMessages. executeHttpGet resets it to
     * null when a GET error body reports that the chat ended, is disabled or was not found, which
     * turns later chat fetches into no-ops.
     */
    val activeLiveChatId: StateFlow<String?> = _activeLiveChatId.asStateFlow()

    /**
     * Holds the last value fetchConcurrentViewers parsed, including null when the count is absent
     * or not numeric.
     */
    private val _liveViewerCount = MutableStateFlow<Long?>(null)
    val liveViewerCount: StateFlow<Long?> = _liveViewerCount.asStateFlow()

    /**
     * Chat cursor for the next fetchLiveChatMessages call. Only a non-empty nextPageToken replaces
     * it. It is volatile because IO threads write it.
     */
    @Volatile
    var chatNextPageToken: String? = null

    /**
     * Wait a chat poller can use between calls. It is taken from pollingIntervalMillis when
     * positive, and signOut and resetBroadcastState put it back to 2000 ms.
     */
    @Volatile
    var chatPollingIntervalMs: Long = 2000L

    /**
     * Only handleGoogleSignInAccount sets this. refreshAccessToken needs it, so a token from the
     * browser redirect cannot be refreshed.
     */
    internal var currentGoogleAccount: Account? = null
    /**
     * Bearer token used by every API method. Either sign-in path replaces it, and so does
     * refreshAccessToken.
     */
    internal var accessToken: String? = null

    /**
     * State value of the one outstanding browser sign-in. A new getBrowserSignInIntent call
     * overwrites it, and an accepted redirect clears it.
     */
    @Volatile
    private var pendingOAuthState: String? = null

    /**
     * The caller launches this intent and passes the resulting account to
     * handleGoogleSignInAccount.
     */
    fun getGoogleSignInIntent(): Intent {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
            .build()

        val client = GoogleSignIn.getClient(context, gso)
        return client.signInIntent
    }

    /**
     * Builds a browser intent for the implicit flow, where the token returns in the redirect URI
     * rather than through a code exchange. Each call records a fresh state that
     * handleOAuthRedirect will require.
     */
    fun getBrowserSignInIntent(): Intent {
        val clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com"
        val redirectUri = "com.example.streamsailor:/oauth2redirect"
        val scope = "https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/userinfo.email"
        val state = generateOAuthState()
        pendingOAuthState = state
        
        // The scope holds two space-separated URLs, so it is percent-encoded. The state contains
        // hex digits only.
        val authUrl = "https://accounts.google.com/o/oauth2/v2/auth?" +
                "client_id=$clientId&" +
                "redirect_uri=$redirectUri&" +
                "response_type=token&" +
                "state=$state&" +
                "scope=${Uri.encode(scope)}"
        
        return Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
    }

    /**
     * Parses the redirect, checks its state and then stores the token. It then loads email,
     * channels and stream info one after another in this coroutine. Returns false when no token is
     * present or the state does not match.
     */
    suspend fun handleOAuthRedirect(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "Handling OAuth custom scheme redirect")
        var token: String? = null
        var state: String? = null
        // Each name=value pair is split on '=', so a value that itself contains '=' gives more
        // than two parts and is skipped. Values are used without percent-decoding.
        uri.fragment?.let { fragment ->
            fragment.split("&").forEach { param ->
                val parts = param.split("=")
                if (parts.size == 2 && parts[0] == "access_token") {
                    token = parts[1]
                }
                if (parts.size == 2 && parts[0] == "state") {
                    state = parts[1]
                }
            }
        }
        // The query is read only when the fragment held no token. State is reset first, so a
        // fragment state cannot pair with a query token.
        if (token == null) {
            state = null
            uri.query?.let { query ->
                query.split("&").forEach { param ->
                    val parts = param.split("=")
                    if (parts.size == 2 && parts[0] == "access_token") {
                        token = parts[1]
                    }
                    if (parts.size == 2 && parts[0] == "state") {
                        state = parts[1]
                    }
                }
            }
        }

        if (token == null) {
            showToast("OAuth token not found in redirect URL")
            return@withContext false
        }

        // A null pending state, for example after an earlier redirect already consumed it, also
        // rejects the redirect.
        val expectedState = pendingOAuthState
        if (expectedState == null || state != expectedState) {
            Log.w(TAG, "OAuth redirect state does not match the pending sign-in request")
            showToast("OAuth sign-in response could not be verified. Please sign in again.")
            return@withContext false
        }
        // Cleared before the token is stored, so a second delivery of the same URI fails the
        // check.
        pendingOAuthState = null

        accessToken = token
        
        // Fetch email to display
        fetchUserProfileEmail(token!!)

        // isSignedIn goes true after the email fetch. The channel and stream-info loads then
        // finish before the method returns.
        _isSignedIn.value = true
        fetchUserChannels(token!!)
        fetchYouTubeLiveStreamInfo(token!!)
        return@withContext true
    }

    /**
     * A failed request, a parse error or an empty email all leave _userEmail unchanged.
     */
    internal suspend fun fetchUserProfileEmail(token: String) = withContext(Dispatchers.IO) {
        try {
            val profileBody = executeHttpGet("https://www.googleapis.com/oauth2/v3/userinfo", token)
            if (profileBody != null) {
                val email = JSONObject(profileBody).optString("email")
                if (email.isNotEmpty()) {
                    _userEmail.value = email
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not fetch user email: ${e.message}")
        }
    }

    /**
     * Restores a previous Google Sign-In session. Returns the consent intent from
     * handleGoogleSignInAccount when one is needed, and otherwise null, including when no account
     * exists.
     */
    suspend fun checkExistingSignIn(): Intent? = withContext(Dispatchers.IO) {
        val existingAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (existingAccount != null) {
            // With no account email, the fallback label is shown, but handleGoogleSignInAccount
            // then returns null without a token while isSignedIn stays true.
            _userEmail.value = existingAccount.email ?: "Signed in Google Account"
            _isSignedIn.value = true
            return@withContext handleGoogleSignInAccount(existingAccount)
        }
        return@withContext null
    }

    /**
     * A UserRecoverableAuthException yields its intent, so the caller can show the consent screen
     * and then call this again. Any other failure shows a toast and returns null.
     */
    suspend fun handleGoogleSignInAccount(account: GoogleSignInAccount): Intent? = withContext(Dispatchers.IO) {
        val email = account.email
        if (email == null) {
            showToast("No account email received")
            return@withContext null
        }

        _userEmail.value = email
        _isSignedIn.value = true

        // When the sign-in account carries no Account, one of type com.google is built from the
        // email and kept for refreshAccessToken.
        val androidAccount = account.account ?: Account(email, "com.google")
        currentGoogleAccount = androidAccount

        try {
            val scope = "oauth2:https://www.googleapis.com/auth/youtube"
            // getToken blocks on the network, which is why this runs on Dispatchers.IO.
            val token = GoogleAuthUtil.getToken(context, androidAccount, scope)
            accessToken = token
            Log.d(TAG, "Successfully retrieved OAuth Token")
            fetchUserChannels(token)
            fetchYouTubeLiveStreamInfo(token)
            return@withContext null
        } catch (e: UserRecoverableAuthException) {
            return@withContext e.intent
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get OAuth token: ${e.message}")
            showToast("Auth Error: ${e.localizedMessage}")
            return@withContext null
        }
    }

    /**
     * Clears session, channel, broadcast and chat state. The loading flags and pendingOAuthState
     * are left as they are. A failure of the Google client sign-out is only logged.
     */
    fun signOut() {
        _isSignedIn.value = false
        _userEmail.value = null
        _userChannels.value = emptyList()
        _activeBroadcastTitle.value = null
        _createdBroadcastId.value = null
        _createdStreamId.value = null
        _fetchedStreamKey.value = null
        _fetchedServerUrl.value = null
        _activeLiveChatId.value = null
        _liveViewerCount.value = null
        accessToken = null
        currentGoogleAccount = null
        chatNextPageToken = null
        chatPollingIntervalMs = 2000L
        try {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
            val client = GoogleSignIn.getClient(context, gso)
            client.signOut()
        } catch (e: Exception) {
            Log.w(TAG, "Error performing Google SignOut: ${e.message}")
        }
    }

    /**
     * Clears broadcast, ingestion and chat state only, so a new broadcast can be created while
     * user and channel data stay.
     */
    fun resetBroadcastState() {
        _createdBroadcastId.value = null
        _createdStreamId.value = null
        _activeBroadcastTitle.value = null
        _fetchedStreamKey.value = null
        _fetchedServerUrl.value = null
        _activeLiveChatId.value = null
        _liveViewerCount.value = null
        chatNextPageToken = null
        chatPollingIntervalMs = 2000L
    }

    /**
     * With a null or empty token it returns at once, without touching the loading flag.
     */
    suspend fun fetchUserChannels(token: String? = accessToken) = withContext(Dispatchers.IO) {
        if (token.isNullOrEmpty()) return@withContext
        _isLoadingChannels.value = true
        try {
            // Direct JSON REST call to access Channels.list
            val urlStr = "https://www.googleapis.com/youtube/v3/channels?part=snippet,statistics&mine=true"
            val responseBody = executeHttpGet(urlStr, token)
            if (responseBody != null) {
                val rawJson = JSONObject(responseBody)
                val items = rawJson.optJSONArray("items")
                if (items != null) {
                    val channelsList = mutableListOf<YouTubeChannel>()
                    // A missing snippet gives the title 'Untitled Channel', and missing statistics
                    // give '0' counts, kept as strings. For example, an item with only an id
                    // becomes 'Untitled Channel' with three '0' counts and a null thumbnail.
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val id = item.optString("id")
                        val snippet = item.optJSONObject("snippet")
                        val title = snippet?.optString("title") ?: "Untitled Channel"
                        val thumbnails = snippet?.optJSONObject("thumbnails")
                        val defaultThumb = thumbnails?.optJSONObject("default")
                        val thumbUrl = defaultThumb?.optString("url")

                        val statistics = item.optJSONObject("statistics")
                        channelsList.add(
                            YouTubeChannel(
                                id = id,
                                title = title,
                                subscriberCount = statistics?.optString("subscriberCount") ?: "0",
                                videoCount = statistics?.optString("videoCount") ?: "0",
                                viewCount = statistics?.optString("viewCount") ?: "0",
                                thumbnailUrl = thumbUrl
                            )
                        )
                    }
                    _userChannels.value = channelsList
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching user youtube channels: ${e.message}")
        } finally {
            // finally clears the flag on success, on failure and on cancellation.
            _isLoadingChannels.value = false
        }
    }

    /**
     * Create/bind a Live Broadcast and **immediately** acquire its ingestion key.
     *
     * Flow:
     *   1. POST liveBroadcasts.insert  → broadcastId
     *   2. POST liveStreams.insert     → streamId + ingestionAddress + streamKey
     *   3. POST liveBroadcasts.bind    → bind broadcast to stream
     *
     * On success the fetched values are pushed into [_fetchedStreamKey] / [_fetchedServerUrl].
     */
    suspend fun createAndBindBroadcast(title: String): BroadcastIngestionResult? = withContext(Dispatchers.IO) {
        // The token is read once here. A refresh inside executeHttpPost updates accessToken, but
        // later steps still pass this captured value and rely on their own 401 retry.
        val token = accessToken
        if (token.isNullOrEmpty()) {
            showToast("Please sign in with Google first")
            return@withContext null
        }

        _isCreatingBroadcast.value = true
        try {
            // The scheduled start is the current UTC time.
            val scheduledStartTime = isoNow()

            // ── Step 1: create broadcast ────────────────────────────────────────
            val broadcastBody = JSONObject().apply {
                put("snippet", JSONObject().apply {
                    put("title", title)
                    put("scheduledStartTime", scheduledStartTime)
                    put("description", "Streamed live via StreamSailor")
                })
                put("status", JSONObject().apply {
                    put("privacyStatus", "public")
                    put("selfDeclaredMadeForKids", false)
                })
                put("contentDetails", JSONObject().apply {
                    put("enableAutoStart", true)
                    put("enableAutoStop", true)
                    put("latencyPreference", "ultraLow")
                    put("enableDvr", true)
                    put("recordFromStart", true)
                    put("monitorStream", JSONObject().apply {
                        put("enableMonitorStream", false)
                    })
                })
            }

            // A null result covers a non-2xx response, a 401 that could not be refreshed and a
            // network error. The helper may already have shown its own toast before this one.
            val newBroadcastJson = executeHttpPost(
                "https://www.googleapis.com/youtube/v3/liveBroadcasts?part=snippet,status,contentDetails",
                token,
                broadcastBody.toString()
            ) ?: run {
                showToast("Failed to create YouTube broadcast. Check YouTube Data API v3 is enabled.")
                return@withContext null
            }

            val broadcastObj = JSONObject(newBroadcastJson)
            val broadcastId = broadcastObj.optString("id")
            val broadcastSnippet = broadcastObj.optJSONObject("snippet")
            val broadcastTitle = broadcastSnippet?.optString("title") ?: title
            
            // Extract and cache the active liveChatId
            val extractedLiveChatId = broadcastSnippet?.optString("liveChatId")
            // Cached right after step 1, so the chat id stays set even if the stream or bind step
            // later fails.
            if (!extractedLiveChatId.isNullOrEmpty()) {
                _activeLiveChatId.value = extractedLiveChatId
                Log.d(TAG, "Captured active liveChatId: $extractedLiveChatId")
            }
            
            Log.d(TAG, "Created broadcast: $broadcastId — '$broadcastTitle'")

            // ── Step 2: create live stream (with retry) ─────────────────────────
            val streamBody = JSONObject().apply {
                put("snippet", JSONObject().apply {
                    put("title", "$title — Stream")
                })
                put("cdn", JSONObject().apply {
                    put("frameRate", "variable")
                    put("ingestionType", "rtmp")
                    put("resolution", "variable")
                })
                put("contentDetails", JSONObject().apply {
                    put("isReusable", false)
                })
            }

            var streamId = ""
            var streamKey = ""
            // This RTMPS address is kept only when the response has no ingestionInfo object.
            var ingestionAddress = "rtmps://a.rtmp.youtube.com/live2"

            // Retry up to 3 times
            var newStreamJson: String? = null
            // Each failed insert is followed by a 1200 ms wait, including after the third attempt.
            // Three failures therefore add 3.6 s before the fallback.
            for (attempt in 1..3) {
                newStreamJson = executeHttpPost(
                    "https://www.googleapis.com/youtube/v3/liveStreams?part=snippet,cdn,contentDetails,status",
                    token,
                    streamBody.toString()
                )
                if (newStreamJson != null) break
                Log.w(TAG, "liveStreams.insert failed, retrying attempt $attempt...")
                delay(1200L)
            }

            if (newStreamJson != null) {
                val streamObj = JSONObject(newStreamJson)
                streamId = streamObj.optString("id")
                val cdnObj = streamObj.optJSONObject("cdn")
                val ingestionInfo = cdnObj?.optJSONObject("ingestionInfo")
                // optString yields an empty string for a missing key, and the elvis applies only
                // when cdn or ingestionInfo is absent. The emptiness check below covers both
                // cases.
                streamKey = ingestionInfo?.optString("streamName") ?: ""
                ingestionAddress = ingestionInfo?.optString("ingestionAddress") ?: ingestionAddress
            } else {
                // Fallback: reuse the first existing live stream of this account (mine=true)
                Log.i(TAG, "liveStreams.insert unavailable, querying existing live streams...")
                // The fallback takes the first listed stream, whatever its status.
                val listUrl = "https://www.googleapis.com/youtube/v3/liveStreams?part=snippet,cdn,status&mine=true"
                val existingStreamsJson = executeHttpGet(listUrl, token)
                if (existingStreamsJson != null) {
                    val listObj = JSONObject(existingStreamsJson)
                    val items = listObj.optJSONArray("items")
                    if (items != null && items.length() > 0) {
                        val firstStream = items.getJSONObject(0)
                        streamId = firstStream.optString("id")
                        val cdnObj = firstStream.optJSONObject("cdn")
                        val ingestionInfo = cdnObj?.optJSONObject("ingestionInfo")
                        streamKey = ingestionInfo?.optString("streamName") ?: ""
                        ingestionAddress = ingestionInfo?.optString("ingestionAddress") ?: ingestionAddress
                    }
                }
            }

            // Returning here leaves the step 1 broadcast unbound, and nothing is cached except the
            // chat id.
            if (streamId.isEmpty() || streamKey.isEmpty()) {
                showToast("Failed to acquire YouTube live stream ingestion endpoint.")
                return@withContext null
            }

            // Only the last six characters of the key are logged.
            Log.d(TAG, "Acquired live stream: $streamId with key ending …${streamKey.takeLast(6)}")

            // ── Step 3: bind broadcast to stream ───────────────────────────────
            val bindUrl = "https://www.googleapis.com/youtube/v3/liveBroadcasts/bind" +
                "?id=$broadcastId" +
                "&part=id,contentDetails" +
                "&streamId=$streamId"
            // Bind carries all its parameters in the query, so the body is empty and no output
            // stream is opened.
            val bindResponse = executeHttpPost(bindUrl, token, "")
            if (bindResponse == null) {
                showToast("Failed to bind broadcast to stream. Please try again.")
                return@withContext null
            }
            Log.d(TAG, "Bound broadcast $broadcastId to stream $streamId")

            // ── Cache IDs + ingestion info into state immediately ───────────────
            _createdBroadcastId.value = broadcastId
            // Ids, title and endpoint are cached only after the bind succeeds. The pollers and the
            // fast path of fetchYouTubeLiveStreamInfo read them.
            _createdStreamId.value = streamId
            _activeBroadcastTitle.value = broadcastTitle
            _fetchedStreamKey.value = streamKey
            _fetchedServerUrl.value = ingestionAddress

            return@withContext BroadcastIngestionResult(
                broadcastId,
                streamId,
                streamKey,
                ingestionAddress,
                broadcastTitle
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error creating/binding broadcast: ${e.message}", e)
            showToast("Error: ${e.localizedMessage ?: e.message}")
            return@withContext null
        } finally {
            // Cleared on every exit, including the early null returns above.
            _isCreatingBroadcast.value = false
        }
    }

    /**
     * Transition broadcast to "live".
     */
    suspend fun transitionBroadcastToLive(broadcastId: String): Boolean = withContext(Dispatchers.IO) {
        // Without a token, returns false and makes no request.
        val token = accessToken ?: return@withContext false
        return@withContext transitionBroadcast(broadcastId, "live", token)
    }

    /**
     * Transition broadcast to "complete".
     */
    suspend fun transitionBroadcastToComplete(broadcastId: String): Boolean = withContext(Dispatchers.IO) {
        val token = accessToken ?: return@withContext false
        return@withContext transitionBroadcast(broadcastId, "complete", token)
    }

    /**
     * Any 2xx counts as success whatever the body, and every error path returns false. It runs on
     * the caller's thread, which both public wrappers set to IO.
     */
    private fun transitionBroadcast(broadcastId: String, status: String, token: String): Boolean {
        return try {
            val url = "https://www.googleapis.com/youtube/v3/liveBroadcasts/transition" +
                "?broadcastStatus=$status&id=$broadcastId&part=id,status"
            val result = executeHttpPost(url, token, "")
            if (result != null) {
                Log.d(TAG, "Broadcast $broadcastId transitioned to '$status'")
                true
            } else {
                Log.w(TAG, "Failed to transition broadcast $broadcastId to '$status'")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error transitioning broadcast: ${e.message}", e)
            false
        }
    }

    /**
     * Fetch live chat messages from the active YouTube Live Broadcast.
     * Omits pageToken when none has been stored yet.
     */
    suspend fun fetchLiveChatMessages(): List<LiveChatMessage> = withContext(Dispatchers.IO) {
        // Without a chat id or a token it returns an empty list, so polling does nothing until a
        // broadcast with chat is known.
        val cid = _activeLiveChatId.value ?: return@withContext emptyList()
        val token = accessToken ?: return@withContext emptyList()

        try {
            var urlStr = "https://www.googleapis.com/youtube/v3/liveChat/messages?" +
                "liveChatId=$cid&part=snippet,authorDetails&maxResults=50"

            // The first call has no cursor and reads from the start. Later calls continue from the
            // stored cursor.
            val pageToken = chatNextPageToken
            if (!pageToken.isNullOrEmpty()) {
                urlStr += "&pageToken=$pageToken"
            }

            val responseBody = executeHttpGet(urlStr, token, suppressToast = true) ?: return@withContext emptyList()
            val rawJson = JSONObject(responseBody)

            val nextToken = rawJson.optString("nextPageToken")
            if (nextToken.isNotEmpty()) {
                chatNextPageToken = nextToken
            }
            // A missing pollingIntervalMillis reads as 2000. Zero or negative values are ignored,
            // so the last positive interval stays.
            val pollInterval = rawJson.optLong("pollingIntervalMillis", 2000L)
            if (pollInterval > 0L) {
                chatPollingIntervalMs = pollInterval
            }

            val items = rawJson.optJSONArray("items") ?: return@withContext emptyList()
            val messages = mutableListOf<LiveChatMessage>()

            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.optString("id")
                val snippet = item.optJSONObject("snippet")
                val authorDetails = item.optJSONObject("authorDetails")

                val author = authorDetails?.optString("displayName") ?: "Viewer"
                // Each fallback applies only when the enclosing object is absent, since optString
                // yields '' for a missing key. For example, no displayMessageBody but
                // textMessageDetails.messageText 'hi' gives 'hi'. If neither object exists,
                // displayMessage is used, and a blank result drops the message.
                val text = snippet?.optJSONObject("displayMessageBody")?.optString("messageText")
                    ?: snippet?.optJSONObject("textMessageDetails")?.optString("messageText")
                    ?: snippet?.optString("displayMessage") ?: ""
                val publishedAt = snippet?.optString("publishedAt") ?: ""

                if (text.isNotBlank()) {
                    messages.add(LiveChatMessage(id, author, text, publishedAt))
                }
            }
            messages
        } catch (e: Exception) {
            Log.w(TAG, "Error fetching live chat messages: ${e.message}")
            // Chat errors never toast: the GET is suppressed and exceptions here are only logged.
            emptyList()
        }
    }

    /**
     * Fetches the concurrent live viewer count for the created broadcast.
     */
    suspend fun fetchConcurrentViewers(): Long? = withContext(Dispatchers.IO) {
        // The created broadcast id is queried as a video id.
        val vid = _createdBroadcastId.value ?: return@withContext null
        val token = accessToken ?: return@withContext null

        try {
            val urlStr = "https://www.googleapis.com/youtube/v3/videos?id=$vid&part=liveStreamingDetails"
            val responseBody = executeHttpGet(urlStr, token, suppressToast = true) ?: return@withContext null
            // An empty items array returns null without touching _liveViewerCount. A present item
            // always overwrites it: '1234' gives 1234, while an absent or non-numeric value gives
            // null.
            val items = JSONObject(responseBody).optJSONArray("items") ?: return@withContext null
            if (items.length() > 0) {
                val details = items.getJSONObject(0).optJSONObject("liveStreamingDetails")
                val countStr = details?.optString("concurrentViewers")
                val count = countStr?.toLongOrNull()
                _liveViewerCount.value = count
                return@withContext count
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error fetching live viewer count: ${e.message}")
        }
        null
    }

    /**
     * Finds the first live, testing or ready broadcast of this account and
     * fills in its ingestion info. Returns immediately if the info is already cached.
     */
    suspend fun fetchYouTubeLiveStreamInfo(token: String? = accessToken): Boolean = withContext(Dispatchers.IO) {
        // With no token, returns false without raising _isFetchingKey.
        if (token.isNullOrEmpty()) return@withContext false
        _isFetchingKey.value = true
        try {
            // Fast-path: if state already populated, return immediately
            if (!_fetchedStreamKey.value.isNullOrEmpty() && !_fetchedServerUrl.value.isNullOrEmpty()) {
                // Recover the live chat id if it is missing
                if (_activeLiveChatId.value == null) {
                    // Fast path with a missing chat id: the first live, testing or ready broadcast
                    // supplies it.
                    val broadcastsUrl = "https://www.googleapis.com/youtube/v3/liveBroadcasts?part=id,snippet,status&mine=true"
                    val broadcastsBody = executeHttpGet(broadcastsUrl, token, suppressToast = true)
                    if (broadcastsBody != null) {
                        val broadcastsJson = JSONObject(broadcastsBody)
                        val items = broadcastsJson.optJSONArray("items")
                        // A null array gives a loop bound of 0, so the !! below runs only when
                        // items is non-null.
                        for (i in 0 until (items?.length() ?: 0)) {
                            val item = items!!.getJSONObject(i)
                            val snippet = item.optJSONObject("snippet")
                            val status = item.optJSONObject("status")?.optString("lifeCycleStatus")
                            // The first item in API order whose lifeCycleStatus is live, testing
                            // or ready wins; later matches are ignored.
                            if (status == "live" || status == "testing" || status == "ready") {
                                _activeLiveChatId.value = snippet?.optString("liveChatId")
                                break
                            }
                        }
                    }
                }
                // The fast path returns true whether or not a chat id was recovered.
                return@withContext true
            }

            // Find a live, testing or ready broadcast (lifeCycleStatus values)
            val broadcastsUrl = "https://www.googleapis.com/youtube/v3/liveBroadcasts" +
                "?part=id,snippet,contentDetails,status&mine=true"
            // Any missing response, array, matching broadcast or bound stream returns false. The
            // ingestion state is written only once both a key and an address are found.
            val broadcastsBody = executeHttpGet(broadcastsUrl, token, suppressToast = true) ?: return@withContext false
            val broadcastsJson = JSONObject(broadcastsBody)
            val items = broadcastsJson.optJSONArray("items") ?: return@withContext false

            var active: JSONObject? = null
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val status = item.optJSONObject("status")?.optString("lifeCycleStatus")
                if (status == "live" || status == "testing" || status == "ready") {
                    active = item
                    break
                }
            }
            if (active == null) return@withContext false

            // Stored before the stream lookup, so the chat id stays even if the method later
            // returns false.
            _activeLiveChatId.value = active.optJSONObject("snippet")?.optString("liveChatId")
            // The bound stream's cdn.ingestionInfo holds the key and address.
            val boundStreamId = active.optJSONObject("contentDetails")
                ?.optString("boundStreamId") ?: return@withContext false

            val streamUrl = "https://www.googleapis.com/youtube/v3/liveStreams" +
                "?id=$boundStreamId&part=snippet,cdn,contentDetails,status"
            val streamBody = executeHttpGet(streamUrl, token, suppressToast = true) ?: return@withContext false
            val streamJson = JSONObject(streamBody)
            val sItems = streamJson.optJSONArray("items") ?: return@withContext false
            if (sItems.length() == 0) return@withContext false

            val cdn = sItems.getJSONObject(0).optJSONObject("cdn")
            val ingestionInfo = cdn?.optJSONObject("ingestionInfo")
            val key = ingestionInfo?.optString("streamName")
            val address = ingestionInfo?.optString("ingestionAddress")

            if (!key.isNullOrEmpty() && !address.isNullOrEmpty()) {
                _fetchedStreamKey.value = key
                _fetchedServerUrl.value = address
                // Adopts the found broadcast as the created one, so fetchConcurrentViewers reads
                // its id.
                _createdBroadcastId.value = active.optString("id")
                _createdStreamId.value = boundStreamId
                _activeBroadcastTitle.value = active.optJSONObject("snippet")?.optString("title")
                return@withContext true
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching live stream info on-demand: ${e.message}")
            false
        } finally {
            // Cleared on every exit from the try, including the early returns.
            _isFetchingKey.value = false
        }
    }


    /**
     * Attempt to refresh the Google OAuth Access Token using the stored Account.
     */
    private fun refreshAccessToken(): String? {
        // Without a stored account, as after browser sign-in, it returns null and the HTTP helpers
        // give up after a 401.
        val account = currentGoogleAccount ?: return null
        return try {
            accessToken?.let {
                // The rejected token is removed from the GoogleAuthUtil cache first. Otherwise
                // getToken could return that same token.
                GoogleAuthUtil.clearToken(context, it)
            }
            val scope = "oauth2:https://www.googleapis.com/auth/youtube"
            // Called from the HTTP helpers on an IO thread, where this blocking call is allowed.
            val newToken = GoogleAuthUtil.getToken(context, account, scope)
            accessToken = newToken
            Log.d(TAG, "Successfully refreshed OAuth Access Token")
            newToken
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh OAuth token: ${e.message}")
            null
        }
    }

    /**
     * Utility to run HTTP GET request with token refresh capability.
     */
    internal fun executeHttpGet(urlStr: String, authToken: String, allowRetry: Boolean = true, suppressToast: Boolean = false): String? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } else if (responseCode == 401 && allowRetry) {
                // Unauthorized! Silently refresh access token and retry
                connection.disconnect()
                // The refresh also updates accessToken, so later calls use the new token.
                val newToken = refreshAccessToken()
                if (!newToken.isNullOrEmpty()) {
                    return executeHttpGet(urlStr, newToken, allowRetry = false, suppressToast = suppressToast)
                } else {
                    // This branch then falls through to the final return null.
                    if (!suppressToast) showToast("Authorization expired. Please sign in again.")
                }
            } else {
                // Ended or inactive live chats clear the cached chat id instead of showing a toast
                val errorText = connection.errorStream?.bufferedReader()?.readText() ?: ""
                Log.e(TAG, "GET $urlStr failed [$responseCode]: $errorText")
                
                // This check runs for every failed GET, and a matching reason clears
                // _activeLiveChatId instead of showing a toast.
                if (errorText.contains("liveChatEnded") || errorText.contains("liveChatNotEnabled") || errorText.contains("chatNotFound")) {
                    _activeLiveChatId.value = null
                    Log.i(TAG, "Live chat has concluded or is inactive.")
                } else {
                    if (!suppressToast) {
                        // Codes other than 401 and 403 are only logged.
                        when (responseCode) {
                            401 -> showToast("Authorization expired. Please sign in again.")
                            403 -> showToast("YouTube Data API v3 may not be enabled in Google Cloud Console")
                        }
                    }
                }
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "HTTP GET error: ${e.message}")
            if (!suppressToast) showToast("Network error: ${e.localizedMessage ?: e.message}")
        } finally {
            // Also runs after the early disconnect on 401. The repeated call opens and closes its
            // own connection.
            connection?.disconnect()
        }
        return null
    }

    /**
     * Utility to run HTTP POST request with token refresh capability.
     */
    private fun executeHttpPost(urlStr: String, authToken: String, body: String, allowRetry: Boolean = true, suppressToast: Boolean = false): String? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Output is enabled only for a non-empty body. Bind and transition send a POST with no
            // content.
            connection.doOutput = body.isNotEmpty()

            if (body.isNotEmpty()) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }

            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } else if (responseCode == 401 && allowRetry) {
                // Unauthorized! Silently refresh access token and retry
                connection.disconnect()
                val newToken = refreshAccessToken()
                if (!newToken.isNullOrEmpty()) {
                    // Repeats once, with the same body and the refreshed token.
                    return executeHttpPost(urlStr, newToken, body, allowRetry = false, suppressToast = suppressToast)
                } else {
                    if (!suppressToast) showToast("Authorization expired. Please sign in again.")
                }
            } else {
                val errorText = connection.errorStream?.bufferedReader()?.readText() ?: ""
                Log.e(TAG, "POST $urlStr failed [$responseCode]: $errorText")
                if (!suppressToast) {
                    when (responseCode) {
                        401 -> showToast("Authorization expired. Please sign in again.")
                        403 -> showToast("YouTube Data API v3 may not be enabled or quota exceeded.")
                    }
                }
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "HTTP POST error: ${e.message}", e)
            if (!suppressToast) showToast("Network error: ${e.localizedMessage ?: e.message}")
        } finally {
            connection?.disconnect()
        }
        return null
    }

    /**
     * 32 random bytes, each written as two lowercase hex digits, give a 64-character state. For
     * example, byte -1 becomes 'ff'.
     */
    private fun generateOAuthState(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Produces a second-precision timestamp such as yyyy-MM-ddTHH:mm:ssZ. The literal Z holds
     * because the formatter's zone is UTC. A new formatter per call means concurrent callers share
     * no SimpleDateFormat.
     */
    private fun isoNow(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Posts to the main looper, so callers on the IO threads where most methods run can use it.
     * The toast appears asynchronously.
     */
    internal fun showToast(msg: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "YouTubeAuthManager"
        /**
         * init assigns this to the latest constructed manager, and only this class can set it.
         */
        var instance: YouTubeAuthManager? = null
            private set
    }

    init {
        instance = this
    }
}
