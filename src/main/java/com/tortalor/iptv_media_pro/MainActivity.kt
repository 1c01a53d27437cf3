/*
 * Ties one player service to each Flutter engine this activity configures: configureFlutterEngine
 * creates it and runs its setup, and cleanUpFlutterEngine destroys it before the engine is cleaned
 * up.
 */
package com.tortalor.iptv_media_pro

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: runs the player service on the activity's engine and releases its players when
 * the activity goes.
 */
class MainActivity : FlutterActivity() {
    private var playerService: ExoPlayerService? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        playerService = ExoPlayerService(this, flutterEngine).apply { setup() }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The ?. skips destroy when no service was ever created.
        playerService?.destroy()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
