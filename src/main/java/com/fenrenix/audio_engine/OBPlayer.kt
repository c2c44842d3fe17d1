/*
 * Wraps a native multichannel audio engine and adds per-channel mute, solo, gain and pan, loop
 * points, seeking and audio-focus handling. Constructing the player loads the native library,
 * builds a media focus request and creates the engine, so an instance must exist before any other
 * call. loadChannels turns Flutter track maps into AudioChannelConfig entries, then loadAssets
 * sends each file to the engine: WAV files as raw bytes, other formats by asset name. State lives
 * in the companion object, so every instance shares the channel list, loop frames and playing
 * flag. Mute and solo silence channels through native gain while the stored gain is kept for
 * restoring.
 */
package com.fenrenix.audio_engine

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import audio.AudioChannelConfig
import io.flutter.FlutterInjector
import java.io.IOException

class OBPlayer(am: AudioManager) : AudioManager.OnAudioFocusChangeListener {
    /**
     * These bindings resolve against the library loaded in init, so none of them may be called
     * before an instance is constructed.
     */
    private external fun AudioEngine_Create()
    private external fun AudioEngine_Load(bytes: ByteArray, channel: Int, gain: Float, loops: Int): Boolean
    private external fun AudioEngine_LoadCompressed(am: AssetManager, fileName: String, channel: Int, gain: Float, loops: Int, inside: Boolean): Boolean
    private external fun AudioEngine_Unload()
    private external fun AudioEngine_Start(): Boolean
    private external fun AudioEngine_Stop(): Boolean
    private external fun AudioEngine_Pause(): Boolean
    private external fun AudioEngine_GetPower(channel: Int): Float
    private external fun AudioEngine_LoopIn(): Int
    private external fun AudioEngine_LoopOut(): Int
    private external fun AudioEngine_EditLoopIn(offset: Int): Int
    private external fun AudioEngine_EditLoopOut(offset: Int): Int
    private external fun AudioEngine_SeekTo(frame: Int)
    private external fun AudioEngine_GetCurrentFrame(): Int
    private external fun AudioEngine_SetGain(channel: Int, gain: Float)
    private external fun AudioEngine_ClearLoop()
    private external fun AudioEngine_SetPan(channel: Int, pan: Float)

    init {
        // The library has to be loaded before createEngine at the end of this block makes the
        // first native call.
        System.loadLibrary("ob-player")
        audioManager = am
        val playbackAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        // Because delayed focus gain is accepted, requestAudioFocus can return a delayed result,
        // which play only logs as denied.
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this)
                .build()
        createEngine()
    }

    /**
     * These fields are shared by all instances, so a second OBPlayer replaces audioManager and
     * focusRequest for the first one as well.
     */
    companion object {
        private lateinit var audioManager: AudioManager
        private lateinit var focusRequest: AudioFocusRequest
        private var channels = arrayOf<AudioChannelConfig>()
        /**
         * -1 marks a loop point that is not set, and clearLoop resets both fields to it.
         */
        private var loopInFrame = -1
        private var loopOutFrame = -1
        private var playing = false
        private const val maxChannels = 2
    }

    val channelCount: Int get() = channels.size
    val currentFrame: Int get() = AudioEngine_GetCurrentFrame()

    /**
     * Any loaded channels are unloaded first, which stops playback, and wasPlaying records whether
     * to restart afterwards. The block returns loadAssets' result. Each track's channel index is
     * its position in the list.
     */
    fun loadChannels(context: Context, tracks: ArrayList<HashMap<String, Any?>>?, inside: Boolean?) = run {
        val start: Long = System.currentTimeMillis()
        val wasPlaying = playing
        if (hasChannels) unload(context)

        // A null track list throws only after the old channels have already been unloaded.
        if (tracks == null)
            throw Exception("No audio channels found")

        var cntr = 0
        tracks.forEach {
            val c = AudioChannelConfig()
            c.channel = cntr
            c.name = it["name"] as String
            c.displayName = it["name"] as String
            val audios = it["audioFiles"] as ArrayList<HashMap<String, Any>>
            // Only the first file with a supported extension is used
            for (audioFile in audios) {
                if (audioFile["ext"] == "m4a") {
                    // The file name is the last path segment plus the extension: path "songs/bass"
                    // with ext "mp3" gives "bass.mp3". A track with no m4a, mp3 or wav entry gets
                    // no file but still takes a channel index.
                    val lastIndex = "${audioFile["path"]}".lastIndexOf("/")
                    val filename = "${audioFile["path"]}".substring(lastIndex + 1) + ".m4a"
                    c.audioFiles = c.audioFiles + filename
                    break
                }

                if (audioFile["ext"] == "mp3") {
                    val lastIndex = "${audioFile["path"]}".lastIndexOf("/")
                    val filename = "${audioFile["path"]}".substring(lastIndex + 1) + ".mp3"
                    c.audioFiles = c.audioFiles + filename
                    break
                }

                if (audioFile["ext"] == "wav") {
                    val lastIndex = "${audioFile["path"]}".lastIndexOf("/")
                    val filename = "${audioFile["path"]}".substring(lastIndex + 1) + ".wav"
                    c.audioFiles = c.audioFiles + filename
                    break
                }
            }

            // Arrays have a fixed size, so each track builds a new array one element longer.
            channels = channels + c
            cntr++
        }

        val result = loadAssets(context.assets, inside)

        Log.d("OBPlayer", "Asset Loading Total: ${System.currentTimeMillis() - start}ms")

        if (wasPlaying) {
            play()
            playing = true
        }
        result
    }

    private fun loadAssets(assetManager: AssetManager, inside: Boolean?): Boolean {
        // getLookupKeyForAsset turns a Flutter asset name into the path the asset has inside the
        // APK.
        val flutterLoader = FlutterInjector.instance().flutterLoader()
        var loadResult = true
        for (config in channels) {
            for (file in config.audioFiles) {
                val fileType = file.substring(file.lastIndexOf('.') + 1)
                if (fileType == "wav") {
                    // The load call comes before `&&` so every file is still loaded after an
                    // earlier failure, while the overall result turns false if any load fails.
                    loadResult = loadRawAsset(assetManager, flutterLoader.getLookupKeyForAsset(file), config.channel, config.gain) && loadResult
                }
                else {
                    loadResult = loadCompressedAsset(assetManager, flutterLoader.getLookupKeyForAsset(file), config.channel, config.gain, inside)
                            && loadResult
                }
            }
        }
        return loadResult
    }

    private fun loadRawAsset(assetManager: AssetManager, assetName: String, channel: Int, gain: Float): Boolean {
        var loadResult = false
        try {
            // openFd works only for assets stored uncompressed in the APK; otherwise it throws an
            // IOException, which is caught and reported as false.
            val assetFileDescriptor = assetManager.openFd(assetName)
            val inputStream = assetFileDescriptor.createInputStream()
            val buffer = ByteArray(assetFileDescriptor.length.toInt())
            inputStream.read(buffer, 0, buffer.size)
            // The final argument asks the engine for one loop.
            loadResult = AudioEngine_Load(buffer, channel, gain, 1)
            assetFileDescriptor.close()
        } catch (e: IOException) {
            Log.i("OBPlayer", "IOException" + e)
            e.printStackTrace()
        }
        return loadResult
    }

    private fun loadCompressedAsset(assetManager: AssetManager, assetName: String, channel: Int, gain: Float, inside: Boolean?): Boolean {
        var loadResult = false
        try {
            Log.i("OBPlayer", "AssetName: ${assetName}")
            // Only the name after the last slash is passed, with spaces encoded, so
            // "flutter_assets/My Song.m4a" becomes "My%20Song.m4a". A null `inside` counts as
            // true.
            loadResult = AudioEngine_LoadCompressed(assetManager, assetName.substringAfterLast('/').replace(" ", "%20"), channel, gain, 1, inside == null || inside)
        } catch (e: IOException) {
            Log.i("OBPlayer", "IOException" + e)
            e.printStackTrace()
        }
        return loadResult
    }

    /**
     * stop gives up audio focus and clears the playing flag before the native engine drops its
     * data.
     */
    fun unload(context: Context) {
        stop()
        channels = arrayOf()
        AudioEngine_Unload()
    }

    /**
     * The first solo silences every other channel. Later solos only restore this channel, unless it
     * is muted.
     */
    fun setSolo(index: Int, on: Boolean) {
        if (channels[index].solo != on) {
            // The channel being toggled is excluded here, so this flag only reports solos on other
            // channels.
            var otherSoloed = false
            for (channel in channels) {
                if (channel.channel != index && channel.solo) {
                    otherSoloed = true
                    break
                }
            }
            // Example with channels 0–2: soloing 0 zeroes 1 and 2, and soloing 1 then restores 1.
            // Unsoloing 0 silences it because 1 is still soloed, and unsoloing 1 then restores
            // every unmuted channel.
            if (!on) {
                if (otherSoloed) {
                    AudioEngine_SetGain(index, 0f)
                }
                else {
                    for (channel in channels) {
                        if (!channel.muted) {
                            AudioEngine_SetGain(channel.channel, channel.gain)
                        }
                    }
                }
            }
            else {
                if (!otherSoloed) {
                    for (channel in channels) {
                        if (channel.channel != index) {
                            AudioEngine_SetGain(channel.channel, 0f)
                        }
                    }
                }
                else {
                    if (!channels[index].muted) {
                        AudioEngine_SetGain(index, channels[index].gain)
                    }
                }
            }
            channels[index].solo = on
        }
    }

    /**
     * Muting always zeroes the native gain. Unmuting restores the stored gain only if no channel
     * is soloed or this channel is one of the soloed ones. Repeating the current state does
     * nothing.
     */
    fun setMuted(index: Int, mute: Boolean) {
        if (channels[index].muted != mute) {
            var anySoloed = false
            for (channel in channels)
                if (channel.solo)
                    anySoloed = true

            if (mute) {
                AudioEngine_SetGain(index, 0f)
            }
            else {
                if (!anySoloed || channels[index].solo)
                    AudioEngine_SetGain(index, channels[index].gain)
            }
            channels[index].muted = mute
        }
    }

    fun setPan(index: Int, pan: Float) {
        AudioEngine_SetPan(index, pan)
        channels[index].pan = pan
    }

    fun setGain(index: Int, gain: Float) {
        // The gain is stored even while muted or silenced by another solo, so unmuting or clearing
        // the solo restores the latest value.
        if (!channels[index].muted && (channels[index].solo || channels.none { it.solo }))
            AudioEngine_SetGain(index, gain)
        channels[index].gain = gain
    }

    fun clearLoop() {
        AudioEngine_ClearLoop()
        loopInFrame = -1
        loopOutFrame = -1
    }

    /**
     * Both pause and stop clear the playing flag and release audio focus, so loadChannels and
     * seekTo will not restart playback afterwards.
     */
    fun pause(): Boolean {
        playing = false
        audioManager.abandonAudioFocusRequest(focusRequest)
        return AudioEngine_Pause()
    }

    fun stop(): Boolean {
        playing = false
        audioManager.abandonAudioFocusRequest(focusRequest)
        return AudioEngine_Stop()
    }

    /**
     * The engine starts whether or not focus was granted, since the response is only logged.
     */
    fun play(): Boolean {
        playing = true
        val focusRequestResponse = audioManager.requestAudioFocus(focusRequest)
        if (focusRequestResponse == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("OBPlayer", "AUDIO FOCUS GRANTED")
        }
        else {
            Log.d("OBPlayer", "AUDIO FOCUS DENIED")
        }
        return AudioEngine_Start()
    }

    fun getPower(channel: Int): Float {
        return AudioEngine_GetPower(channel)
    }

    /**
     * With no offset the plain native LoopIn/LoopOut call is used; otherwise the edit call gets
     * the offset. Either way the returned frame is cached in the matching field.
     */
    fun setLoopPoint(loopIn: Boolean, offset: Int?): Int {
        val result = if (offset == null) {
            if (loopIn)
                AudioEngine_LoopIn()
            else
                AudioEngine_LoopOut()
        }
        else {
            if (loopIn)
                AudioEngine_EditLoopIn(offset)
            else
                AudioEngine_EditLoopOut(offset)
        }
        if (loopIn) loopInFrame = result
        else loopOutFrame = result
        return result
    }

    /**
     * Playback is stopped around the native seek and restarted afterwards, which also releases and
     * re-requests audio focus.
     */
    fun seekTo(frame: Int) {
        val playingPrevious = playing
        if (playingPrevious) {
            stop()
        }
        AudioEngine_SeekTo(frame)
        if (playingPrevious)
            play()
    }

    fun createEngine() {
        AudioEngine_Create()
    }

    val hasChannels: Boolean get() = channels.isNotEmpty()

    /**
     * Focus changes are only logged, so playback carries on after a loss.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> Log.d("OBPlayer", "Audio Focus obtained")
            AudioManager.AUDIOFOCUS_LOSS -> Log.d("OBPlayer", "Audio Focus lost")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Log.d("OBPlayer", "Audio Focus transient loss - can duck")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Log.d("OBPlayer", "Audio Focus transient loss - cannot duck")
        }
    }
}
