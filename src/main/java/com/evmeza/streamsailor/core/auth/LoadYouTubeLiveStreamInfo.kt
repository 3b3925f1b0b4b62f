/*
 * Looks up the RTMP stream key and ingestion address for the signed-in user, first from the user's
 * own live streams and then from the stream bound to the active broadcast, and publishes them with
 * a broadcast title into the manager's state. It returns true only when a non-empty key was found
 * and published. Once a token exists, _isFetchingKey is raised and then cleared by hand before
 * every later return, including the exception path, since there is no finally block.
 */
package com.evmeza.streamsailor.core.auth

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Queries the YouTube Live API v3 for the stream key and ingestion address
 * of the signed-in user's live stream.
 */
suspend fun YouTubeAuthManager.fetchYouTubeLiveStreamInfo(tokenInput: String? = null): Boolean = withContext(Dispatchers.IO) {
    val token = tokenInput ?: accessToken

    // Without a token the call fails before touching the fetching flag.
    if (token.isNullOrEmpty()) {
        Log.e("YouTubeAuthManager", "No Auth Token available for YouTube Live API request")
        showToast("Please sign in with Google first")
        return@withContext false
    }

    _isFetchingKey.value = true
    try {
        // STEP 1: Query liveStreams directly
        val streamsUrl = "https://www.googleapis.com/youtube/v3/liveStreams?part=snippet,cdn,status&mine=true"
        // A null response skips straight to the broadcast fallback rather than failing.
        val streamJsonStr = executeHttpGet(streamsUrl, token)
        if (streamJsonStr != null) {
            val streamJson = JSONObject(streamJsonStr)
            val streamItems = streamJson.optJSONArray("items")
            if (streamItems != null && streamItems.length() > 0) {
                // Only the first stream is used, even when the account has several.
                val firstStream = streamItems.getJSONObject(0)
                val snippet = firstStream.optJSONObject("snippet")
                // The title is published before the key is checked; if no key is found here, a
                // later step replaces it.
                val title = snippet?.optString("title", "YouTube Live Stream") ?: "YouTube Live Stream"
                _activeBroadcastTitle.value = title

                val cdn = firstStream.optJSONObject("cdn")
                val ingestionInfo = cdn?.optJSONObject("ingestionInfo")
                val streamName = ingestionInfo?.optString("streamName")
                val ingestionAddress = ingestionInfo?.optString("ingestionAddress")

                if (!streamName.isNullOrEmpty()) {
                    _fetchedStreamKey.value = streamName
                    // An empty or missing ingestionAddress falls back to the fixed YouTube RTMPS
                    // endpoint.
                    _fetchedServerUrl.value = if (ingestionAddress.isNullOrEmpty()) "rtmps://a.rtmp.youtube.com/live2" else ingestionAddress
                    Log.d("YouTubeAuthManager", "Fetched YouTube Stream Key via liveStreams for '$title'")
                    _isFetchingKey.value = false
                    return@withContext true
                }
            }
        }

        // STEP 2: Fallback — use the stream bound to the active broadcast
        val broadcastsUrl = "https://www.googleapis.com/youtube/v3/liveBroadcasts?part=snippet,contentDetails,status&mine=true&broadcastStatus=active&broadcastType=all"
        val broadcastJsonStr = executeHttpGet(broadcastsUrl, token)
        if (broadcastJsonStr != null) {
            val broadcastJson = JSONObject(broadcastJsonStr)
            val items = broadcastJson.optJSONArray("items")
            if (items != null && items.length() > 0) {
                // Only the first active broadcast is considered, and its title replaces any title
                // set in step 1.
                val firstItem = items.getJSONObject(0)
                val snippet = firstItem.optJSONObject("snippet")
                val title = snippet?.optString("title", "YouTube Live Stream") ?: "YouTube Live Stream"
                _activeBroadcastTitle.value = title

                val contentDetails = firstItem.optJSONObject("contentDetails")
                // optString returns an empty string when boundStreamId is absent, so the
                // isNullOrEmpty check covers both a missing contentDetails and a broadcast with no
                // bound stream.
                val boundStreamId = contentDetails?.optString("boundStreamId")

                if (!boundStreamId.isNullOrEmpty()) {
                    // The bound stream is fetched by id in a third request and read with the same
                    // cdn.ingestionInfo layout as step 1.
                    val boundStreamUrl = "https://www.googleapis.com/youtube/v3/liveStreams?part=snippet,cdn,status&id=$boundStreamId"
                    val boundStreamJsonStr = executeHttpGet(boundStreamUrl, token)
                    if (boundStreamJsonStr != null) {
                        val boundStreamJson = JSONObject(boundStreamJsonStr)
                        val bItems = boundStreamJson.optJSONArray("items")
                        if (bItems != null && bItems.length() > 0) {
                            val cdn = bItems.getJSONObject(0).optJSONObject("cdn")
                            val ingestionInfo = cdn?.optJSONObject("ingestionInfo")
                            val streamName = ingestionInfo?.optString("streamName")
                            val ingestionAddress = ingestionInfo?.optString("ingestionAddress")

                            if (!streamName.isNullOrEmpty()) {
                                _fetchedStreamKey.value = streamName
                                _fetchedServerUrl.value = if (ingestionAddress.isNullOrEmpty()) "rtmps://a.rtmp.youtube.com/live2" else ingestionAddress
                                _isFetchingKey.value = false
                                return@withContext true
                            }
                        }
                    }
                }
            }
        }

        // STEP 3: No key found — guide user to create a broadcast.
        _activeBroadcastTitle.value = "No Active Stream Found"
        // Reaching here leaves any key and server URL from an earlier successful fetch in place;
        // only the title and a toast signal the failure.
        showToast("No stream key found. Use 'Create Broadcast' to create one automatically.")
        _isFetchingKey.value = false
        return@withContext false
    } catch (e: Exception) {
        // JSON parsing errors and any exception from the requests land here; the flag is cleared
        // and false returned, as in the no-key case.
        Log.e("YouTubeAuthManager", "Error fetching YouTube Stream Key: ${e.message}", e)
        showToast("Error querying YouTube API: ${e.localizedMessage ?: e.message}")
        _isFetchingKey.value = false
        return@withContext false
    }
}
