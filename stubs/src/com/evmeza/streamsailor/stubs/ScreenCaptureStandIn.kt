// Stands in for the phone's MediaProjection service: the result data of a granted screen-capture request,
// carrying a projection binder that is valid, may capture video and audio, and tells its callback when stopped.
package com.evmeza.streamsailor.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

object ScreenCaptureStandIn {
    /** The Intent returned with RESULT_OK; MediaProjectionManager.getMediaProjection turns it into a projection. */
    fun resultData(): Intent {
        val binder = Binder()
        var callback: IMediaProjectionCallback? = null
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "isValid", "canProjectAudio", "canProjectVideo" -> true
                "start", "registerCallback" -> { callback = args[0] as IMediaProjectionCallback; null }
                "stop" -> { callback?.onStop(); null }
                "applyVirtualDisplayFlags" -> args[0]
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "ScreenCaptureStandIn projection"
                else -> when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }
}
