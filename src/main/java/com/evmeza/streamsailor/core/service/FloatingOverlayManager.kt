package com.evmeza.streamsailor.core.service

import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.evmeza.streamsailor.core.auth.LiveChatMessage
import com.evmeza.streamsailor.core.auth.YouTubeAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The window floating over other apps while streaming: live figures, viewer count, recent chat,
 * and Break / Mic / Stop buttons that send the service's commands. Main thread only.
 */
class FloatingOverlayManager(private val service: StreamService) {
    private val windowManager = service.getSystemService(WindowManager::class.java)!!
    private val stats = label(14f)
    private val viewers = label(12f)
    private val chat = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }
    private val breakButton = button("Break") {
        send(StreamService.ACTION_SET_BREAK, !(service.engine?.isBreakActive ?: false))
    }
    private val micButton = button("Mute") {
        send(StreamService.ACTION_SET_MIC_MUTED, !(service.engine?.isMicMuted ?: false))
    }
    private val shownMessages = ArrayDeque<LiveChatMessage>()
    private var job: Job? = null
    private var attached = false

    internal val root = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xCC000000.toInt())
        setPadding(16, 16, 16, 16)
        addView(stats)
        addView(viewers)
        addView(chat)
        addView(LinearLayout(service).apply {
            addView(breakButton)
            addView(micButton)
            addView(button("Stop") { send(StreamService.ACTION_STOP) })
        })
    }

    fun show() {
        if (attached) return
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        try {
            windowManager.addView(root, params)
        } catch (e: Exception) {
            // Without the draw-over-apps permission the stream goes on, just without the overlay.
            Log.e(TAG, "Overlay could not be shown: ${e.message}")
            return
        }
        attached = true
        job = service.scope.launch(Dispatchers.Main) {
            launch {
                combine(service.liveBitrateKbps, service.streamDurationSeconds, service.activeResolutionName) { kbps, secs, res ->
                    "● LIVE  ${DateUtils.formatElapsedTime(secs)}  $kbps kbps  $res"
                }.collect { stats.text = it }
            }
            YouTubeAuthManager.instance?.liveViewerCount?.collect { viewers.text = if (it == null) "" else "$it watching" }
        }
    }

    fun hide() {
        job?.cancel()
        job = null
        if (attached) windowManager.removeView(root)
        attached = false
    }

    /** Appends the new messages, keeping the last [MAX_MESSAGES]. */
    fun renderChatMessages(messages: List<LiveChatMessage>) {
        // A page the server repeats (no new page token) is not shown twice.
        messages.filter { m -> shownMessages.none { it.id == m.id } }.forEach { shownMessages.addLast(it) }
        while (shownMessages.size > MAX_MESSAGES) shownMessages.removeFirst()
        chat.removeAllViews()
        shownMessages.forEach { chat.addView(label(12f).apply { text = "${it.authorName}: ${it.messageText}" }) }
    }

    fun showSwitches(breakActive: Boolean, micMuted: Boolean) {
        breakButton.text = if (breakActive) "End break" else "Break"
        micButton.text = if (micMuted) "Unmute" else "Mute"
    }

    private fun send(action: String, enabled: Boolean = false) {
        service.startService(Intent(service, StreamService::class.java).setAction(action).putExtra(StreamService.EXTRA_ENABLED, enabled))
    }

    private fun label(sizeSp: Float) = TextView(service).apply {
        setTextColor(Color.WHITE)
        textSize = sizeSp
    }

    private fun button(text: String, onClick: () -> Unit) = Button(service).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    companion object {
        private const val TAG = "FloatingOverlayManager"
        private const val MAX_MESSAGES = 8
    }
}
