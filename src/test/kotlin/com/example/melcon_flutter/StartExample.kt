/*
 * Runs one fixed sequence of calls against a Robolectric-built MainActivity and asserts nothing,
 * so it fails only if a call throws or the engine is null.
 */
package com.example.melcon_flutter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android launches MainActivity, then the Dart side sends its calls through the engine's
 * messenger. Each call and its reply are printed. Run by the README's start command; the test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        fun show(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = AUDIO_ENGINE) {
            val reply = dart.call(method, arguments, channel)
            // A byte array reply, such as the PAD asset, prints as its size rather than as an
            // array reference.
            println("$channel $method $arguments -> ${if (reply is ByteArray) "${reply.size} bytes" else reply}")
        }
        show("getPlatformVersion")
        show("getPADAsset", mapOf("assetName" to "bass.mp3"), NATIVE_BRIDGE)
        // load comes before play, which otherwise fails with AEPlug01.
        show("load", dart.twoTracks())
        show("play")
        show("position")
        show("gain", mapOf("channel" to 1, "value" to 0.5))
        show("mute", mapOf("channel" to 0, "doMute" to true))
        // Power is read after muting channel 0 and halving channel 1's gain, so both effects show
        // in the output.
        show("power", mapOf("channelNum" to 0))
        show("power", mapOf("channelNum" to 1))
        show("stop")
    }
}
