/*
 * Fetches the signed-in user's YouTube channels, up to 50, and publishes them into the manager's
 * channel list while a loading flag is raised; failures are logged and shown as a toast instead of
 * thrown.
 */
package com.evmeza.streamsailor.core.auth

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun YouTubeAuthManager.fetchUserChannels(tokenInput: String? = null) = withContext(Dispatchers.IO) {
    // A passed token takes precedence over the stored accessToken; with neither, the loading flag
    // is never raised.
    val token = tokenInput ?: accessToken
    if (token.isNullOrEmpty()) {
        Log.e("YouTubeAuthManager", "No token available for channel fetch")
        return@withContext
    }
    _isLoadingChannels.value = true
    try {
        val channelsUrl = "https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true&maxResults=50"
        // A null response returns early and leaves the previous channel list untouched; the
        // finally block still clears the loading flag.
        val jsonStr = executeHttpGet(channelsUrl, token) ?: return@withContext
        val json = JSONObject(jsonStr)
        val items = json.optJSONArray("items")
        val channels = mutableListOf<YouTubeChannel>()
        if (items != null) {
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.optString("id")
                val snippet = item.optJSONObject("snippet")
                // optString yields an empty string for a missing title, so this default applies
                // only when the whole snippet is absent.
                val title = snippet?.optString("title") ?: "YouTube Channel"
                val thumbnailUrl = snippet?.optJSONObject("thumbnails")
                    ?.optJSONObject("default")
                    ?.optString("url")
                if (id.isNotEmpty()) {
                    channels.add(YouTubeChannel(id, title, thumbnailUrl))
                }
            }
        }
        _userChannels.value = channels
        Log.d("YouTubeAuthManager", "Fetched ${channels.size} YouTube channel(s)")
    } catch (e: Exception) {
        Log.e("YouTubeAuthManager", "Error fetching channels: ${e.message}", e)
        showToast("Could not load YouTube channels: ${e.localizedMessage ?: e.message}")
    } finally {
        _isLoadingChannels.value = false
    }
}
