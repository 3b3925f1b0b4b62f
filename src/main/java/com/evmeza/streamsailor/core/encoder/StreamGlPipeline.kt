package com.evmeza.streamsailor.core.encoder

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * Draws the virtual display's frames (an external OES texture) onto the video encoder's input
 * surface, or a break card in their place, on its own GL thread.
 */
class StreamGlPipeline {
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var eglSurface = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var textureId = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var inputSurface: Surface? = null
    private var width = 0
    private var height = 0
    private val texMatrix = FloatArray(16)
    private val quad = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD)

    @Volatile
    private var breakActive = false

    /** Sets up EGL on [encoderSurface] and returns the Surface the virtual display should draw into. */
    fun start(encoderSurface: Surface, width: Int, height: Int, isLandscape: Boolean): Surface {
        this.width = width
        this.height = height
        val t = HandlerThread(TAG).apply { start() }
        thread = t
        handler = Handler(t.looper)
        val surface = try {
            onGlThread { setUp(encoderSurface) }
        } catch (e: ExecutionException) {
            stop()
            throw e.cause ?: e
        }
        Log.d(TAG, "GL pipeline started ${width}x$height (isLandscape=$isLandscape)")
        return surface
    }

    /** The break card replaces the screen while [active]; redrawn at once. */
    fun setBreakActive(active: Boolean) {
        breakActive = active
        handler?.post { if (surfaceTexture != null) draw(System.nanoTime()) }
    }

    fun stop() {
        if (handler == null) return
        try {
            onGlThread { tearDown() }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing GL pipeline: ${e.message}")
        }
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /** The EGL context is current on the GL thread only. */
    private fun <T> onGlThread(block: () -> T): T = FutureTask(block).also { handler!!.post(it) }.get()

    private fun setUp(encoderSurface: Surface): Surface {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "No recordable EGL config" }
        context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, intArrayOf(EGL14.EGL_NONE), 0)
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "eglMakeCurrent failed" }

        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            GLES20.glAttachShader(it, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
            GLES20.glLinkProgram(it)
        }
        textureId = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        // External textures default to linear filtering and clamped edges.
        val st = SurfaceTexture(textureId)
        st.setDefaultBufferSize(width, height)
        st.setOnFrameAvailableListener({ onFrame(it) }, handler)
        surfaceTexture = st
        return Surface(st).also { inputSurface = it }
    }

    private fun onFrame(st: SurfaceTexture) {
        if (surfaceTexture == null) return
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)
        draw(st.timestamp)
    }

    private fun draw(timestampNs: Long) {
        GLES20.glViewport(0, 0, width, height)
        if (breakActive) {
            // Placeholder break card: a dark background with a lighter inner panel.
            GLES20.glClearColor(0.05f, 0.07f, 0.12f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(width / 4, height / 3, width / 2, height / 3)
            GLES20.glClearColor(0.16f, 0.32f, 0.62f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        } else {
            GLES20.glUseProgram(program)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0)
            attribute("aPos", 0)
            attribute("aTex", 2)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestampNs)
        EGL14.eglSwapBuffers(display, eglSurface)
    }

    private fun attribute(name: String, offset: Int) {
        val location = GLES20.glGetAttribLocation(program, name)
        quad.position(offset)
        GLES20.glEnableVertexAttribArray(location)
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad)
    }

    private fun shader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
        check(ok[0] != 0) { "Shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}" }
        return shader
    }

    private fun tearDown() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        surfaceTexture?.release()
        inputSurface?.release()
        surfaceTexture = null
        inputSurface = null
        if (display != EGL14.EGL_NO_DISPLAY) {
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, eglSurface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
    }

    companion object {
        private const val TAG = "StreamGlPipeline"
        private const val EGL_RECORDABLE_ANDROID = 0x3142

        /** Full-screen triangle strip: x, y, s, t per vertex. */
        private val QUAD = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)

        private const val VERTEX_SHADER = "uniform mat4 uTex; attribute vec4 aPos; attribute vec4 aTex; varying vec2 vTex;\n" +
            "void main() { gl_Position = aPos; vTex = (uTex * aTex).xy; }"
        private const val FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; varying vec2 vTex; uniform samplerExternalOES sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTex); }"
    }
}
