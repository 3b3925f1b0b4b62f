/*
 * Completes a Google sign-in by recording the account, obtaining a YouTube-scoped OAuth token and
 * loading the user's channels, returning a consent Intent when the scope must still be granted and
 * null otherwise.
 */
package com.evmeza.streamsailor.core.auth

import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun YouTubeAuthManager.handleGoogleSignInAccount(account: GoogleSignInAccount): Intent? = withContext(Dispatchers.IO) {
    val email = account.email ?: "Signed in Google Account"
    _userEmail.value = email
    // Signed-in state is set before any token exists, so it stays true even when the account is
    // missing or token acquisition fails.
    _isSignedIn.value = true

    val googleAccount = account.account
    if (googleAccount == null) {
        Log.e("YouTubeAuthManager", "googleAccount object is null")
        return@withContext null
    }
    currentGoogleAccount = googleAccount

    try {
        val token = GoogleAuthUtil.getToken(
            context, googleAccount, "oauth2:https://www.googleapis.com/auth/youtube"
        )
        accessToken = token
        Log.d("YouTubeAuthManager", "Successfully acquired OAuth Access Token for $email")
        // The channel load is awaited here, so this function returns only after the channels were
        // fetched or failed.
        fetchUserChannels(token)
        null
    } catch (e: UserRecoverableAuthException) {
        Log.w("YouTubeAuthManager", "UserRecoverableAuthException: prompting scope consent: ${e.message}")
        // A non-null result means the caller must launch this Intent for consent before a token
        // can be obtained.
        e.intent
    } catch (e: Exception) {
        Log.e("YouTubeAuthManager", "Failed to get OAuth token: ${e.message}", e)
        showToast("Failed to acquire token: ${e.localizedMessage ?: e.message}")
        null
    }
}
