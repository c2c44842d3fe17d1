/*
 * Holds one audio channel's settings as a mutable holder with defaults: channel and loopFrame
 * start at -1, gain at 1, pan at 0, unmuted, not soloed and with no audio files.
 */
package audio

class AudioChannelConfig (
        var channel: Int = -1,
        var pan: Float = 0f,
        var gain: Float = 1f,
        var name: String = "audioChannel",
        var displayName: String = "Audio Channel",
        val content: String = "",
        val type: String = "original",
        val enabled: Boolean = true,
        var muted: Boolean = false, // default to false
        var solo: Boolean = false,
        val loopFrame: Int = -1,
        var audioFiles: Array<String> = emptyArray() )
