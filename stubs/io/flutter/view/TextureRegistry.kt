// Stand-in for the Flutter engine's texture registry (the host program): only what the app calls.
package io.flutter.view

import android.graphics.SurfaceTexture

/**
 * Flutter's registry declares methods to create textures; this one declares none.
 */
interface TextureRegistry {
    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
