/*
 * Pulls an access token from an OAuth redirect URI, checking the fragment's key=value pairs before
 * the query string. On success it stores the token, marks the manager signed in and fetches
 * profile and channels.
 */
package com.evmeza.streamsailor.core.auth

import android.net.Uri

internal suspend fun YouTubeAuthManager.handleOAuthRedirectFragment(uri: Uri): Boolean {
    val fragment = uri.fragment ?: ""
    val params = fragment.split("&")
    var token: String? = null
    
    for (param in params) {
        // A pair whose value contains "=" splits into more than two parts and is skipped.
        val kv = param.split("=")
        if (kv.size == 2 && kv[0] == "access_token") {
            token = kv[1]
            break
        }
    }
    
    if (token.isNullOrEmpty()) {
        token = uri.getQueryParameter("access_token")
    }
    
    if (!token.isNullOrEmpty()) {
        this.accessToken = token
        _isSignedIn.value = true
        fetchUserProfileEmail(token)
        fetchUserChannels(token)
        return true
    }
    
    return false
}
