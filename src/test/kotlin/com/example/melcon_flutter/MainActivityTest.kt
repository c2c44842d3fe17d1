/*
 * Drives MainActivity under Robolectric and checks the audio engine and native bridge channels
 * through DartSide, which hands each call straight to the handlers the plugins registered on the
 * activity's engine. Each test starts with a fresh activity and a stopped player. Replies are
 * compared as exact strings, numbers or error codes.
 */
package com.example.melcon_flutter

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartSide

    @Before
    fun start() {
        // setup runs create, start and resume, so onCreate has built the engine and registered the
        // plugins before any call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(controller.get().flutterEngine!!)
        // OBPlayer keeps its playing flag across instances; each test starts stopped.
        dart.call("stop")
    }

    private fun power(channel: Int) = dart.call("power", mapOf("channelNum" to channel))

    @Test
    fun startConfiguresEngineWithNativeBridgeAndAudioPlugin() {
        val asset = controller.get().assets.open("bass.mp3").readBytes()
        // The bridge returns the asset's raw bytes; with no assetName the reply is a null success.
        assertArrayEquals(asset, dart.call("getPADAsset", mapOf("assetName" to "bass.mp3"), NATIVE_BRIDGE) as ByteArray)
        assertNull(dart.call("getPADAsset", channel = NATIVE_BRIDGE))
        assertEquals("Android 15", dart.call("getPlatformVersion"))
    }

    @Test
    fun loadMakesEachTrackAChannelAndReloadReplacesThem() {
        assertEquals("load success", dart.call("load", dart.twoTracks()))
        dart.call("play")
        assertEquals(1.0f, power(0))
        assertEquals(1.0f, power(1))

        // Reloading with one track leaves only channel 0: channel 1 reads power 0.0, and gain on
        // it fails with AEPlug04.
        dart.call("load", dart.tracks(dart.track("Bass", "songs/bass", "mp3")))
        assertEquals(1.0f, power(0))
        assertEquals(0.0f, power(1))
        assertEquals("AEPlug04", dart.call("gain", mapOf("channel" to 1, "value" to 0.5)))
    }

    @Test
    fun transportAsksForAndGivesUpAudioFocus() {
        // Before any load, play fails with AEPlug01.
        assertEquals("AEPlug01", dart.call("play"))
        dart.call("load", dart.twoTracks())
        val audioManager = shadowOf(controller.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals("play success", dart.call("play"))
        // Playing requests audio focus, and pause must abandon that very request object.
        val focus = audioManager.lastAudioFocusRequest.audioFocusRequest
        assertNotNull(focus)
        assertEquals("pause success", dart.call("pause"))
        assertSame(focus, audioManager.lastAbandonedAudioFocusRequest)
        assertEquals("stop success", dart.call("stop"))
    }

    @Test
    fun gainAndPanAreClampedAndCheckTheirArguments() {
        dart.call("load", dart.twoTracks())
        dart.call("play")
        // Gain is clamped to 0..1: 1.5 gives 1.0, and -0.2 gives 0.0, which then shows as channel
        // 1's power.
        assertEquals("Gain set: 1.0 for Channel: 0", dart.call("gain", mapOf("channel" to 0, "value" to 1.5)))
        assertEquals("Gain set: 0.0 for Channel: 1", dart.call("gain", mapOf("channel" to 1, "value" to -0.2)))
        assertEquals(0.0f, power(1))
        // A missing value and a negative channel both give AEPlug04.
        assertEquals("AEPlug04", dart.call("gain", mapOf("channel" to 0)))
        assertEquals("AEPlug04", dart.call("gain", mapOf("channel" to -1, "value" to 0.5)))

        // Pan is clamped to -1..1. Channel 2 is past the two loaded channels and gives AEPlug05;
        // power without channelNum gives AEPlug09.
        assertEquals("Pan set: -1.0 for Channel: 1", dart.call("pan", mapOf("channel" to 1, "value" to -3.0)))
        assertEquals("AEPlug05", dart.call("pan", mapOf("channel" to 2, "value" to 0.5)))
        assertEquals("AEPlug09", dart.call("power"))
    }

    @Test
    fun muteAndSoloFollowTheSoloRules() {
        dart.call("load", dart.twoTracks())
        dart.call("play")
        dart.call("gain", mapOf("channel" to 1, "value" to 0.5))
        fun mute(channel: Int, on: Boolean) = dart.call("mute", mapOf("channel" to channel, "doMute" to on))
        fun solo(channel: Int, on: Boolean) = dart.call("solo", mapOf("channel" to channel, "doSolo" to on))

        // While channel 1 is soloed, channel 0 reads 0.0 whatever its gain or mute, and channel 1
        // reads its gain of 0.5.
        assertEquals("Channel 1 set solo to: true", solo(1, true))
        assertEquals(listOf(0.0f, 0.5f), listOf(power(0), power(1)))
        dart.call("gain", mapOf("channel" to 0, "value" to 1.0))
        assertEquals(0.0f, power(0))
        assertEquals("Channel 0 set mute to: true", mute(0, true))
        mute(0, false)
        assertEquals(0.0f, power(0))
        // Soloing channel 0 as well makes it audible; unsoloing it silences it again, since
        // channel 1 is still soloed.
        solo(0, true)
        assertEquals(1.0f, power(0))
        solo(0, false)
        assertEquals(0.0f, power(0))
        // With no solo left, channel 0 plays at gain 1.0 and the muted channel 1 reads 0.0;
        // unmuting restores its kept gain of 0.5.
        mute(1, true)
        solo(1, false)
        assertEquals(listOf(1.0f, 0.0f), listOf(power(0), power(1)))
        mute(1, false)
        assertEquals(0.5f, power(1))

        // mute without doMute gives AEPlug06, and solo without channel gives AEPlug07.
        assertEquals("AEPlug06", dart.call("mute", mapOf("channel" to 0)))
        assertEquals("AEPlug07", dart.call("solo", mapOf("doSolo" to true)))
    }

    @Test
    fun seekMovesThePositionAndRestartsPlayback() {
        dart.call("load", dart.twoTracks())
        assertEquals("Seeked to: 1000", dart.call("seek", mapOf("frameNum" to 1000)))
        assertEquals(1000, dart.call("position"))
        dart.call("play")
        dart.call("seek", mapOf("frameNum" to 100))
        // Seeking while playing keeps playback going, so the position may already have moved past
        // 100 by the time it is read.
        assertTrue(dart.call("position") as Int in 100..2400)
        assertEquals(1.0f, power(0))
        assertEquals("AEPlug08", dart.call("seek"))
    }

    @Test
    fun loopPointsAreSetAtTheCurrentFrameOrEditedAndCleared() {
        dart.call("load", dart.twoTracks())
        dart.call("seek", mapOf("frameNum" to 1000))
        // Stopped at frame 1000, loop in with no frameNum returns 1000. frameNum 100, 50 and -10
        // then return 1100, 1050 and 990, each counted from the current frame.
        assertEquals(1000, dart.call("loop", mapOf("isInLoop" to true)))
        assertEquals(1100, dart.call("loop", mapOf("isInLoop" to true, "frameNum" to 100)))
        assertEquals(1050, dart.call("loop", mapOf("isInLoop" to false, "frameNum" to 50)))
        // A loop call with no arguments gives a null success.
        assertNull(dart.call("loop"))
        assertEquals(990, dart.call("loop", mapOf("isInLoop" to true, "frameNum" to -10)))
    }

    @Test
    fun destroyedActivityDetachesThePlugin() {
        // Destroying the activity detaches the plugins, so the old engine's messenger has no
        // handler left for the channel and answers notImplemented.
        controller.destroy()
        assertEquals("notImplemented", dart.call("getPlatformVersion"))
    }
}
