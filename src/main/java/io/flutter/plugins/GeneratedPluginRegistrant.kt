/*
 * Adds an AudioEnginePlugin to the engine; @JvmStatic lets FlutterActivity call registerWith
 * reflectively with a null receiver.
 */
package io.flutter.plugins

import audio.AudioEnginePlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin list, as Flutter's build writes it.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AudioEnginePlugin())
    }
}
