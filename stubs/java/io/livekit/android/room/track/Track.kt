// Stand-in for the LiveKit Android SDK's tracks (see stubs/java/io/livekit/android/LiveKit.kt): plain
// stand-ins with no media.
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

abstract class Track(val sid: String) {
    enum class Source { CAMERA, MICROPHONE }
}

abstract class VideoTrack(sid: String) : Track(sid) {
    private val renderers = mutableSetOf<SurfaceViewRenderer>()
    /**
     * Renderers are only kept here and never get frames; in the SDK an added renderer draws the
     * track's video.
     */
    fun addRenderer(renderer: SurfaceViewRenderer) { renderers += renderer }
    fun removeRenderer(renderer: SurfaceViewRenderer) { renderers -= renderer }
}

class LocalAudioTrack(sid: String) : Track(sid)
class LocalVideoTrack(sid: String) : VideoTrack(sid)
class RemoteAudioTrack(sid: String) : Track(sid)
class RemoteVideoTrack(sid: String) : VideoTrack(sid)

open class TrackPublication(var track: Track?, var muted: Boolean, val source: Track.Source)

enum class DataPublishReliability { RELIABLE, LOSSY }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)
data class LocalVideoTrackOptions(val captureParams: VideoCaptureParameter? = null)
data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
