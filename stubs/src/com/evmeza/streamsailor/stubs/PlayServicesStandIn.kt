// Stands in for Google Play services on the phone: the Google sign-in activity and GoogleAuthUtil's token service.
// The real play-services-auth library stays and runs; tokens come from YouTubeStandIn's authorize page.
package com.evmeza.streamsailor.stubs

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.auth.api.signin.internal.zbn
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServicesStandIn {
    const val ACTION_CONSENT = "com.evmeza.streamsailor.stubs.CONSENT"

    private var app: Context? = null
    private val tokens = HashMap<String, String>()
    private var consentOnce = false

    /** The sign-in activity's result data once [email] picks their account; also saved in play-services-auth's store. */
    fun answerSignIn(context: Context, signInIntent: Intent, email: String = YouTubeStandIn.DEFAULT_EMAIL): Intent {
        sync()
        val options = signInIntent.getBundleExtra("config")?.getParcelable<SignInConfiguration>("config")?.zba()
            ?: throw IllegalArgumentException("Not a Google sign-in intent: $signInIntent")
        YouTubeStandIn.start()
        val token = YouTubeStandIn.signIn(email, "openid email profile")
        val info = JSONObject(YouTubeStandIn.http("GET", "https://www.googleapis.com/oauth2/v3/userinfo", token).text)
        val sub = info.getString("sub")
        val account = GoogleSignInAccount.zaa(sub, null, email, info.optString("name"), null, null, null,
            System.currentTimeMillis() / 1000 + 3600, sub, HashSet(options.scopes))
        zbn.zbc(context).zbe(options, account)
        return Intent().putExtra("googleSignInAccount", account)
    }

    /** The next getToken asks for consent: UserRecoverableAuthException with an [ACTION_CONSENT] intent. */
    @Synchronized
    fun askConsentOnce() {
        sync()
        consentOnce = true
    }

    @Synchronized
    internal fun getToken(account: Account, scope: String): String {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Calling this from your main thread can lead to deadlock" }
        sync()
        // Consent is asked for only once after askConsentOnce, whatever the scope; GoogleAuthUtil
        // instead asks whenever a scope has not yet been granted.
        if (consentOnce) {
            consentOnce = false
            throw UserRecoverableAuthException("NeedPermission", Intent(ACTION_CONSENT))
        }
        return tokens.getOrPut("${account.name} $scope") {
            YouTubeStandIn.start()
            YouTubeStandIn.signIn(account.name, scope.removePrefix("oauth2:"))
        }
    }

    @Synchronized
    internal fun clearToken(token: String) {
        sync()
        tokens.values.remove(token)
    }

    /** Each Robolectric test is a new app process: play-services-auth's singletons start anew. */
    @Synchronized
    internal fun sync() {
        val now = RuntimeEnvironment.getApplication()
        if (now === app) return
        app = now
        tokens.clear()
        consentOnce = false
        listOf(zbn::class.java to "zbd", Storage::class.java to "zab").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}

/** GoogleAuthUtil's token calls. */
@Implements(GoogleAuthUtil::class, isInAndroidSdk = false)
class ShadowGoogleAuthUtil {
    companion object {
        /**
         * Unlike GoogleAuthUtil, this ignores the context and looks up no account: any account
         * name gets a token from the authorize page, which is kept per name and scope until it is
         * cleared.
         */
        @JvmStatic
        @Implementation
        fun getToken(context: Context, account: Account, scope: String): String = PlayServicesStandIn.getToken(account, scope)

        /**
         * Here clearToken only drops the cached token, so the next getToken for that account and
         * scope signs in again; the context is ignored.
         */
        @JvmStatic
        @Implementation
        fun clearToken(context: Context, token: String) = PlayServicesStandIn.clearToken(token)
    }
}

/** The library's own lookup, after [PlayServicesStandIn.sync]. */
@Implements(GoogleSignIn::class, isInAndroidSdk = false)
class ShadowGoogleSignIn {
    companion object {
        @JvmStatic
        @Implementation
        fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
            PlayServicesStandIn.sync()
            return zbn.zbc(context).zba()
        }
    }
}
