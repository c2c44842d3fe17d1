/*
 * Sends a method call through the engine's messenger and returns the reply the handler gave, and
 * builds the arguments for load. The reply is caught in a local var because the stubbed messenger
 * calls the handler inside send, so the value is set by the time call returns. Each helper returns
 * fresh maps, so a test can't alter another's arguments.
 */
package com.example.melcon_flutter

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

const val AUDIO_ENGINE = "com.example.audio_engine"
const val NATIVE_BRIDGE = "com.fenrenix.nativeBridge"

/**
 * The Dart side's part: sends calls through the engine's messenger. A reply is the success value,
 * the error code, or "notImplemented".
 */
class DartSide(private val engine: FlutterEngine) {

    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = AUDIO_ENGINE): Any? {
        // Stays "no reply" when the handler answers nothing before returning, which tells silence
        // apart from a null success.
        var reply: Any? = "no reply"
        engine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, HashMap(arguments)), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = errorCode
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        return reply
    }

    /** Two tracks as the Dart side sends them: a WAV under flutter_assets/ and an MP3 in the asset pack. */
    fun twoTracks() = tracks(track("Click", "songs/click", "wav"), track("Bass", "songs/bass", "mp3"))

    /**
     * The load payload: the given tracks as audioChannels, with usePAD always true.
     */
    fun tracks(vararg tracks: HashMap<String, Any?>) = mapOf("audioChannels" to arrayListOf(*tracks), "usePAD" to true)

    /** A track whose first file of a supported type comes after one of another type. */
    fun track(name: String, path: String, ext: String) = hashMapOf<String, Any?>(
        "name" to name,
        "audioFiles" to arrayListOf(hashMapOf<String, Any>("path" to path, "ext" to "ogg"), hashMapOf<String, Any>("path" to path, "ext" to ext))
    )
}
