/*
 * Receives calls from Flutter on a method channel and forwards each one to an OBPlayer, then
 * replies with a success value or a coded error. The channel, context and player are all set in
 * onAttachedToEngine, so that must run before onMethodCall can be called. onMethodCall picks a
 * branch by method name and checks its arguments first. Gain and pan reject channel numbers
 * outside 0 until channelCount and clamp their values. Mute, solo, seek and power only check that
 * their arguments are present.
 */
package audio

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import com.fenrenix.audio_engine.OBPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Android implementation of AudioEngine
 */
class AudioEnginePlugin: FlutterPlugin, MethodChannel.MethodCallHandler {

  // Utilities
  private lateinit var channel: MethodChannel
  /**
   * Declared lateinit, so any call that reaches it before onAttachedToEngine throws instead of
   * acting on a missing player.
   */
  private lateinit var obPlayer: OBPlayer
  private lateinit var context: Context

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name has to match the name used on the Dart side, or calls never reach this
    // handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.example.audio_engine")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    val am: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The player is built once per engine attach from the system AudioManager taken from the
    // application context.
    obPlayer = OBPlayer(am)
    Log.d("AUDIO_ENGINE", "onAttachedToEngine: OBPlayer instantiated")
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "load" -> {
        // Missing arguments come back as null and are handed to loadChannels as they are; a file
        // that fails to load makes the reply an error.
        val audioChannels: ArrayList<HashMap<String, Any?>>? = call.argument("audioChannels")
        val usePAD: Boolean? = call.argument("usePAD")
        if (obPlayer.loadChannels(context, audioChannels, usePAD)) result.success("load success")
        else result.error("AEPlug10", "Error loading audio", null)

      }
      "play" -> {
        Log.d("AUDIO_ENGINE", "PLAY")
        if (obPlayer.play()) result.success("play success")
        else result.error("AEPlug01", "Error playing audio", null)
      }
      "pause" -> {
        if (obPlayer.pause()) result.success("pause success")
        else result.error("AEPlug02", "Error pausing audio", null)
      }
      "stop" -> {
        if (obPlayer.stop()) result.success("stop success")
        else result.error("AEPlug03", "Error stopping audio", null)
      }
      "gain" -> {
        val channelNum: Int? = call.argument("channel")
        // Dart doubles arrive as Double, so the value is read as Double and only then narrowed to
        // Float.
        var volume: Float? = call.argument<Double?>("value")?.toFloat()
        // Out-of-range channels are rejected before touching the player; with channelCount 4,
        // channels 0 to 3 pass and 4 or -1 get AEPlug04.
        if (channelNum == null || channelNum < 0 || channelNum >= obPlayer.channelCount || volume == null) {
          result.error("AEPlug04", "Missing argument for gain value or channel number", null)
          return
        }
        // Values outside the range are clamped rather than rejected: 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        volume = volume.coerceIn(0.0f, 1.0f)
        obPlayer.setGain(channelNum, volume)
        result.success("Gain set: $volume for Channel: $channelNum")
      }
      "pan" -> {
        val channelNum: Int? = call.argument("channel")
        var pan: Float? = call.argument<Double?>("value")?.toFloat()
        if (channelNum == null || channelNum < 0 || channelNum >= obPlayer.channelCount || pan == null) {
          result.error("AEPlug05", "Missing or invalid argument for gain value or channel number", null)
          return
        }
        // Pan runs from -1 to 1, so a value of -2.0 is stored as -1.0.
        pan = pan.coerceIn(-1.0f, 1.0f)
        obPlayer.setPan(channelNum, pan)
        result.success("Pan set: $pan for Channel: $channelNum")
      }
      "mute" -> {
        val channelNum: Int? = call.argument("channel")
        val doMute: Boolean? = call.argument("doMute")
        // Only the presence of both arguments is checked here; the channel number goes on to
        // setMuted as given.
        if (channelNum == null || doMute == null) {
          result.error("AEPlug06", "Missing argument for doMute or channel number", null)
          return
        }
        obPlayer.setMuted(channelNum, doMute)
        result.success("Channel $channelNum set mute to: $doMute")
      }
      "solo" -> {
        val channelNum: Int? = call.argument("channel")
        val doSolo: Boolean? = call.argument("doSolo")
        if (channelNum == null || doSolo == null) {
          result.error("AEPlug07", "Missing argument for doSolo or channel number", null)
          return
        }
        obPlayer.setSolo(channelNum, doSolo)
        result.success("Channel $channelNum set solo to: $doSolo")
      }
      "seek" -> {
        val frameNum: Int? = call.argument<Int>("frameNum")
        if (frameNum == null) {
          result.error("AEPlug08", "Missing argument frameNum", null)
          return
        }
        obPlayer.seekTo(frameNum)
        result.success("Seeked to: $frameNum")
      }
      "loop" -> {
        val isInLoop: Boolean? = call.argument("isInLoop")
        val frameNum: Int? = call.argument("frameNum")
        // A missing isInLoop means clear the loop and reply null; otherwise frameNum may still be
        // null and is passed on, and the reply is setLoopPoint's return value.
        if(isInLoop == null) {
          obPlayer.clearLoop()
          result.success(null)
          return
        }
        result.success(obPlayer.setLoopPoint(isInLoop, frameNum))
      }
      "position" -> {
        result.success(obPlayer.currentFrame)
      }
      "power" -> {
        // This call reads the key "channelNum", while gain, pan, mute and solo read "channel".
        val channelNum: Int? = call.argument("channelNum")
        if (channelNum == null) {
          result.error("AEPlug09", "Missing argument channelNum", null)
          return
        }
        result.success(obPlayer.getPower(channelNum))
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Unregisters the handler so later messages on this channel no longer reach this instance.
    channel.setMethodCallHandler(null)
  }
}
