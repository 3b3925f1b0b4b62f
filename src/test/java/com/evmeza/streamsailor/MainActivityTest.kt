package com.evmeza.streamsailor

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.evmeza.streamsailor.core.auth.YouTubeAuthManager
import com.evmeza.streamsailor.core.encoder.AudioSourceOption
import com.evmeza.streamsailor.core.encoder.StreamCodec
import com.evmeza.streamsailor.core.encoder.StreamOrientation
import com.evmeza.streamsailor.core.service.StreamService
import com.evmeza.streamsailor.stubs.PlayServicesStandIn
import com.evmeza.streamsailor.stubs.ScreenCaptureStandIn
import com.evmeza.streamsailor.stubs.YouTubeStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The main screen on the stand-ins; each test signs in its own person, so the server's state never mixes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The stand-ins, and for the start test an earlier Google sign-in, before the activity launches. */
    @get:Rule(order = 0)
    val standIns = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                YouTubeStandIn.start()
                if (description.methodName == "startIsDarkAndPicksUpEarlierSignIn") PlayServicesStandIn.answerSignIn(
                    app, GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signInIntent, "ada@main.test"
                )
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = shadowOf(rule.activity)

    @Test
    fun startIsDarkAndPicksUpEarlierSignIn() {
        waitFor(hasTestTag("channel") and hasText("Ada: 0 subscribers · 0 videos · 0 views"))
        rule.onNodeWithTag("email").assert(hasText("ada@main.test"))
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        assertEquals(0xFF101014.toInt(), shot.getPixel(2, root.height / 2))
    }

    @Test
    fun googleSignInAsksConsentThenShowsChannels() {
        val key = studio("ben@main.test", "Ben's first show")
        PlayServicesStandIn.askConsentOnce()
        rule.onNodeWithText("Sign in with Google").performClick()
        val signIn = activity.nextStartedActivityForResult.intent
        activity.receiveResult(signIn, Activity.RESULT_OK, PlayServicesStandIn.answerSignIn(app, signIn, "ben@main.test"))
        until { activity.peekNextStartedActivityForResult()?.intent?.action == PlayServicesStandIn.ACTION_CONSENT }
        rule.onNodeWithTag("email").assert(hasText("ben@main.test"))
        YouTubeAuthManager.instance!!._isLoadingChannels.value = true
        rule.onNodeWithText("Loading channels…").assertExists()

        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor(hasTestTag("channel") and hasText("Ben: 0 subscribers · 1 videos · 0 views"))
        rule.onNodeWithText("Loading channels…").assertDoesNotExist()
        waitFor(hasTestTag("key") and hasText(key))
    }

    @Test
    fun browserSignInRejectsAWrongStateAndTakesTheRight() {
        val key = studio("cy@main.test", "Cy at the beach")
        rule.onNodeWithText("Sign in with browser").performClick()
        val page = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        val redirect = YouTubeStandIn.browserOpen(page.dataString!!, "cy@main.test")

        deliver(Uri.parse(redirect.toString().replace(Regex("state=\\w+"), "state=forged")))
        until { ShadowToast.getTextOfLatestToast()?.contains("could not be verified") == true }
        rule.onNodeWithText("Sign in with browser").assertExists()

        deliver(redirect)
        waitFor(hasTestTag("channel") and hasText("Cy: 0 subscribers · 1 videos · 0 views"))
        rule.onNodeWithTag("email").assert(hasText("cy@main.test"))
        waitFor(hasTestTag("key") and hasText(key))
    }

    @Test
    fun createBroadcastFillsKeyAndServer() {
        signInWithGoogle("dee@main.test")
        rule.onNodeWithTag("server").performScrollTo().performTextReplacement("rtmp://127.0.0.1/live2")
        rule.onNodeWithTag("title").performScrollTo().performTextInput("Dee plays chess")
        rule.onNodeWithText("Create broadcast").performClick()
        waitFor(hasTestTag("broadcast") and hasText("Broadcast: Dee plays chess"))
        val stream = api("GET", "liveStreams?part=cdn&mine=true", "dee@main.test").getJSONArray("items").getJSONObject(0)
        rule.onNodeWithTag("key").assert(hasText(streamKey(stream)))
        rule.onNodeWithTag("server").assert(hasText(YouTubeStandIn.INGESTION_ADDRESS))
    }

    @Test
    fun fetchStreamKeyOfExistingBroadcast() {
        signInWithGoogle("eve@main.test")
        rule.onNodeWithTag("broadcast").assertDoesNotExist()
        val key = studio("eve@main.test", "Eve's morning stream")
        rule.onNodeWithText("Fetch stream key").performScrollTo().performClick()
        waitFor(hasTestTag("key") and hasText(key))
        rule.onNodeWithTag("broadcast").assert(hasText("Broadcast: Eve's morning stream"))
    }

    @Test
    fun startStreamingSendsTheSettings() {
        rule.onNodeWithText("Start streaming").performScrollTo().performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, activity.nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithTag("server").performTextReplacement("rtmp://127.0.0.1/live2")
        rule.onNodeWithTag("key").performTextInput("typed")
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", " pasted-key\n"))
        rule.onNodeWithText("Paste").performClick()
        pick("Resolution", "720p (1280x720)")
        pick("Frame rate", "30 fps")
        pick("Codec", StreamCodec.HEVC_H265.displayName)
        pick("Audio", AudioSourceOption.MIC_ONLY.displayName)
        pick("Orientation", StreamOrientation.PORTRAIT.displayName)
        rule.onNodeWithTag("Bitrate").assert(hasText("Bitrate: 4 Mbps"))

        rule.onNodeWithText("Start streaming").performScrollTo().performClick()
        val capture = activity.nextStartedActivityForResult.intent
        activity.receiveResult(capture, Activity.RESULT_OK, ScreenCaptureStandIn.resultData())
        val start = shadowOf(app).nextStartedService
        assertEquals(StreamService.ACTION_START, start.action)
        assertEquals(
            listOf("rtmp://127.0.0.1/live2", "pasted-key", "RES_720P", 30, 4_000_000, "HEVC_H265", "MIC_ONLY", "PORTRAIT"),
            listOf("serverUrl", "streamKey", "resolution", "fps", "videoBitrateBps", "codec", "audioSource", "orientation")
                .map { start.extras!!.get(it) }
        )
    }

    @Test
    fun deniedMicrophoneStopsTheStart() {
        ShadowSettings.setCanDrawOverlays(true)
        rule.onNodeWithText("Start streaming").performScrollTo().performClick()
        val asked = activity.lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        until { ShadowToast.getTextOfLatestToast() == "Microphone permission is needed for audio" }
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.nextStartedActivityForResult.intent.action)
        assertNull(activity.nextStartedActivityForResult)
    }

    @Test
    fun showsLiveFiguresAndStops() {
        val service = Robolectric.buildService(StreamService::class.java).create()
        service.get().apply {
            _isStreaming.value = true
            _liveBitrateKbps.value = 4100
            _streamDurationSeconds.value = 3723
            _activeResolutionName.value = "720p (1280x720)"
        }
        try {
            rule.onNodeWithTag("figures").performScrollTo().assert(hasText("LIVE · 4100 kbps · 1:02:03 · 720p (1280x720)"))
            rule.onNodeWithText("Stop streaming").performScrollTo().performClick()
            assertEquals(StreamService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        } finally {
            service.destroy()
        }
        rule.onNodeWithText("Start streaming").assertExists()
    }

    @Test
    fun signOutReturnsToSignIn() {
        signInWithGoogle("fay@main.test")
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Sign in with Google").assertExists()
        rule.onNodeWithTag("email").assertDoesNotExist()
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
    }

    /** Waits, letting the main thread run the work posted to it between the checks. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(TIMEOUT) { rule.waitForIdle(); condition() }

    private fun waitFor(matcher: SemanticsMatcher) = until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in through the Google button and waits for the sign-in's own loading to end. */
    private fun signInWithGoogle(email: String) {
        rule.onNodeWithText("Sign in with Google").performClick()
        val signIn = activity.nextStartedActivityForResult.intent
        activity.receiveResult(signIn, Activity.RESULT_OK, PlayServicesStandIn.answerSignIn(app, signIn, email))
        waitFor(hasTestTag("channel"))
        waitFor(hasText("Fetch stream key") and isEnabled())
    }

    /** The redirect coming back from the browser to the running activity. */
    private fun deliver(uri: Uri) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, uri))
    }

    private fun pick(label: String, option: String) {
        rule.onNodeWithTag(label).performScrollTo().performClick()
        rule.onNodeWithText(option).performClick()
        rule.onNodeWithTag(label).assert(hasText("$label: $option"))
    }

    private fun api(method: String, path: String, email: String, body: String? = null) = JSONObject(
        YouTubeStandIn.http(method, "https://www.googleapis.com/youtube/v3/$path",
            YouTubeStandIn.signIn(email, "https://www.googleapis.com/auth/youtube"), body).text
    )

    private fun streamKey(stream: JSONObject) = stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName")

    /** A broadcast bound to a new stream, made in YouTube Studio (through the API); returns the stream key. */
    private fun studio(email: String, title: String): String {
        val stream = api("POST", "liveStreams?part=snippet,cdn", email, """{"snippet":{"title":"$title"},"cdn":{"ingestionType":"rtmp"}}""")
        val id = api("POST", "liveBroadcasts?part=snippet,status", email, """{"snippet":{"title":"$title"}}""").getString("id")
        api("POST", "liveBroadcasts/bind?part=id&id=$id&streamId=${stream.getString("id")}", email)
        return streamKey(stream)
    }

    private companion object {
        const val TIMEOUT = 15_000L
    }
}
