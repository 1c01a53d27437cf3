// Stand-in for the Flutter engine (the host program, not served anywhere): only the members that
// the app calls. The Dart side is played through the messenger's channels.
package io.flutter.embedding.engine

import android.graphics.SurfaceTexture
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

/**
 * Flutter's engine takes a Context and loads native code; this one takes nothing and loads
 * nothing.
 */
class FlutterEngine {
    val renderer = FlutterRenderer()
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

/** Hands out textures with increasing ids, each backed by a real SurfaceTexture. */
class FlutterRenderer {
    private var nextTextureId = 0L

    fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextTextureId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            override fun release() = texture.release()
        }
    }
}

object FlutterJNI {
    /** The engine's log. */
    @JvmStatic
    fun a(message: String) {
        android.util.Log.i("flutter", message)
    }
}
