// Stand-in for the LiveKit Android SDK (its WebRTC natives cannot load on a desktop JVM): only the members
// AcademyCallPanel calls. A Room talks to the classroom relay of stubs/classroom_relay.py over loopback.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(options, overrides.audioOptions?.audioHandler)
}

/** Video options are kept only; the stand-in's camera track carries no media. */
data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioHandler: AudioHandler? = null)
