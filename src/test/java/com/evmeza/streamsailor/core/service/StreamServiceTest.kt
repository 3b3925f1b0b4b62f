package com.evmeza.streamsailor.core.service

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evmeza.streamsailor.core.auth.BroadcastIngestionResult
import com.evmeza.streamsailor.core.auth.YouTubeAuthManager
import com.evmeza.streamsailor.core.encoder.StreamConfig
import com.evmeza.streamsailor.core.encoder.StreamOrientation
import com.evmeza.streamsailor.core.encoder.StreamResolution
import com.evmeza.streamsailor.core.encoder.VideoEncoder
import com.evmeza.streamsailor.core.rtmp.FlvMuxer
import com.evmeza.streamsailor.stubs.DeviceStandIns
import com.evmeza.streamsailor.stubs.PlayServicesStandIn
import com.evmeza.streamsailor.stubs.ScreenCaptureStandIn
import com.evmeza.streamsailor.stubs.VideoEncoderStandIn
import com.evmeza.streamsailor.stubs.YouTubeStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The service as MainActivity starts it, streaming to nginx-rtmp, with YouTube and Play services stood in for. */
@RunWith(RobolectricTestRunner::class)
class StreamServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by start and left null when a test never starts the service, so tearDown skips the
     * destroy.
     */
    private var controller: ServiceController<StreamService>? = null
    private lateinit var manager: YouTubeAuthManager

    @Before
    fun setUp() {
        DeviceStandIns.install()
        YouTubeStandIn.start()
        // A fresh, signed-out manager, so no earlier test's broadcast is current.
        manager = YouTubeAuthManager(app)
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    private fun signInAndCreateBroadcast(): BroadcastIngestionResult = runBlocking {
        PlayServicesStandIn.answerSignIn(app, manager.getGoogleSignInIntent())
        manager.handleGoogleSignInAccount(GoogleSignIn.getLastSignedInAccount(app)!!)
        manager.createAndBindBroadcast("Sailing live")!!
    }

    private fun start(key: String, url: String = "rtmp://127.0.0.1/live2"): StreamService {
        // 720p at 30 fps and 2 Mbps in landscape; resolution and orientation give the "720p
        // (1280x720)" name checked later.
        val config = StreamConfig(url, key, StreamResolution.RES_720P, 30, 2_000_000, orientation = StreamOrientation.LANDSCAPE)
        val c = Robolectric.buildService(StreamService::class.java,
            StreamService.startIntent(app, Activity.RESULT_OK, ScreenCaptureStandIn.resultData(), config))
        controller = c
        // Creates the service and delivers the start intent with start id 1; pressed buttons use
        // start id 2.
        return c.create().startCommand(0, 1).get()
    }

    /**
     * Each round runs the tasks queued on the main looper, so posted state changes and toasts can
     * take effect. Once timeoutMs has passed, check throws with the named condition.
     */
    private fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Delivers the command the overlay's [label] button sent, as Android would. */
    private fun press(service: StreamService, label: String) {
        // A button click starts the service with a new intent that Robolectric records but never
        // delivers, so the test takes it from nextStartedService and hands it to onStartCommand
        // itself.
        find(service.overlay!!.root) { it is TextView && it.text == label }!!.performClick()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    /**
     * Depth-first search that checks a parent before its children; returns null when no view
     * matches.
     */
    private fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /**
     * Joins the text of every TextView in tree order, one per line; other non-group views add
     * nothing.
     */
    private fun texts(v: View): String = if (v is TextView) "${v.text}\n"
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { texts(g.getChildAt(it)) } }.orEmpty()

    private fun lifeCycle(id: String): String {
        val token = YouTubeStandIn.signIn(YouTubeStandIn.DEFAULT_EMAIL, "https://www.googleapis.com/auth/youtube")
        val r = YouTubeStandIn.http("GET", "https://www.googleapis.com/youtube/v3/liveBroadcasts?part=status&id=$id", token)
        return JSONObject(r.text).getJSONArray("items").getJSONObject(0).getJSONObject("status").getString("lifeCycleStatus")
    }

    @Test
    fun streamReachesServerFiguresMoveAndBroadcastGoesLive() {
        val broadcast = signInAndCreateBroadcast()
        val service = start(broadcast.streamKey, broadcast.serverUrl)
        val recording = File("/tmp/streamsailor-rtmp/${broadcast.streamKey}.flv")
        waitFor("streaming") { service.isStreaming.value }
        // The recording must exist and then grow, which shows media keeps reaching the server
        // after the headers.
        waitFor("recording") { recording.length() > 0 }
        val size = recording.length()
        waitFor("recording to grow") { recording.length() > size }
        waitFor("figures") { service.liveBitrateKbps.value > 0 && service.streamDurationSeconds.value > 0 }
        assertEquals("720p (1280x720)", service.activeResolutionName.value)
        waitFor("broadcast live") { lifeCycle(broadcast.broadcastId) == "live" }
    }

    @Test
    fun failureIsShownAndServiceStops() {
        // An empty key fails before connecting; a server refusing the connection, or one whose certificate does not
        // name the host connected to (a.rtmp.youtube.com's, reached by its address), fails in the RTMP client.
        for ((key, url, reason) in listOf(Triple("", "rtmp://127.0.0.1/live2", "Stream Key is empty"),
                Triple("refused", "rtmp://127.0.0.1:9/live2", "Connection refused"),
                Triple("unnamed", "rtmps://127.0.0.2/live2", "No subjectAltNames on the certificate match"))) {
            // Clears the previous iteration's toast so it cannot satisfy the wait.
            ShadowToast.reset()
            val service = start(key, url)
            waitFor("failure toast") { ShadowToast.getTextOfLatestToast() != null }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Streaming failed: $reason"))
            // The service must have stopped itself after the failure, not merely stopped
            // streaming.
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(service.isStreaming.value)
            // Destroys this service before the next start replaces the controller.
            controller?.destroy()
        }
    }

    @Test
    fun overlayShowsChatAndViewers() {
        val broadcast = signInAndCreateBroadcast()
        val service = start(broadcast.streamKey)
        waitFor("broadcast live") { service.isStreaming.value && lifeCycle(broadcast.broadcastId) == "live" }
        YouTubeStandIn.postChatMessage(manager.activeLiveChatId.value!!, "deckhand@example.com", "Ahoy!")
        val overlay = service.overlay!!.root
        // The author's address is expected to show as the name "Deckhand", and the viewer count is
        // expected to read "1 watching".
        waitFor("chat and viewers") { texts(overlay).let { "Deckhand: Ahoy!" in it && "1 watching" in it } }
        // The overlay must be attached as a window through the service's WindowManager, not just
        // built.
        assertTrue(overlay in Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views)
    }

    @Test
    fun breakAndMicrophoneSwitch() {
        val service = start("switches-${System.nanoTime()}")
        waitFor("streaming") { service.isStreaming.value }
        val engine = service.engine!!
        // Starting a break also mutes the microphone; the later Unmute restores the mic while the
        // break continues.
        press(service, "Break")
        assertTrue(engine.isBreakActive && engine.isMicMuted)
        press(service, "Unmute")
        assertTrue(engine.isBreakActive && !engine.isMicMuted)
        press(service, "End break")
        assertFalse(engine.isBreakActive)
    }

    @Test
    fun stopEndsBroadcast() {
        val broadcast = signInAndCreateBroadcast()
        val service = start(broadcast.streamKey)
        waitFor("broadcast live") { service.isStreaming.value && lifeCycle(broadcast.broadcastId) == "live" }
        press(service, "Stop")
        // press runs onStartCommand synchronously, so streaming has already stopped when it
        // returns.
        assertFalse(service.isStreaming.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Ending the broadcast on YouTube happens after the stop, so both the broadcast status and
        // the manager's cleared id are polled for.
        waitFor("broadcast complete") { lifeCycle(broadcast.broadcastId) == "complete" && manager.createdBroadcastId.value == null }
    }

    @Test
    fun stopWhileTheEncoderHandsOnAFrameWaitsForIt() {
        // Collects uncaught exceptions from every thread, such as the encoder's drain thread; it
        // is synchronized because several threads may add to it.
        val crashes = Collections.synchronizedList(ArrayList<Throwable>())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            var stop: Thread? = null
            lateinit var encoder: VideoEncoder
            // Stop is pressed while the drain loop still holds the sequence header's output buffer.
            encoder = VideoEncoder(StreamConfig(resolution = StreamResolution.RES_720P), FlvMuxer()) {
                if (stop == null) stop = thread { encoder.stop() }.also { it.join(500) }
            }
            val surface = encoder.prepareEncoder(true)
            encoder.start()
            VideoEncoderStandIn.frameDrawn(surface)
            waitFor("stop") { stop?.isAlive == false }
            Thread.sleep(200) // for the drain loop's own last steps
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Restores the previous handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
