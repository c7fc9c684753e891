// Stand-in for the LiveKit Android SDK's participants (see stubs/java/io/livekit/android/LiveKit.kt). The local
// participant publishes its tracks and data through its room's relay connection.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding

open class Participant(var identity: Identity?, var name: String?) {
    @JvmInline value class Identity(val value: String)

    /** Publications by track sid. */
    val trackPublications: MutableMap<String, TrackPublication> = linkedMapOf()

    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications.values.firstOrNull { it.source == source }
}

class RemoteParticipant(identity: Identity, name: String?) : Participant(identity, name)

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {
    private var tracks = 0

    /**
     * The reliability and identities arguments are ignored: every packet goes to all others in the
     * room, where the SDK honours LOSSY and sends only to the listed identities.
     */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        identities: List<Identity>? = null,
    ): Result<Unit> = room.sendData(data, topic)

    /** The first enable publishes a microphone track; later calls mute or unmute it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication == null) {
            if (!enabled) return true
            // Track sids come from a local counter shared by both sources (TR_AM1, then TR_VC2);
            // in the SDK the server assigns them.
            val track = LocalAudioTrack("TR_AM${++tracks}")
            trackPublications[track.sid] = TrackPublication(track, false, Track.Source.MICROPHONE)
            room.publish(track.sid, "microphone", false)
        } else if (publication.muted == enabled) {
            publication.muted = !enabled
            room.mute(publication.track!!.sid, !enabled)
        }
        return true
    }

    /** Enabling publishes a camera track (no media); disabling unpublishes it. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        val publication = getTrackPublication(Track.Source.CAMERA)
        if (enabled && publication == null) {
            val track = LocalVideoTrack("TR_VC${++tracks}")
            trackPublications[track.sid] = TrackPublication(track, false, Track.Source.CAMERA)
            room.publish(track.sid, "camera", false)
        } else if (!enabled && publication != null) {
            val sid = publication.track!!.sid
            trackPublications.remove(sid)
            room.unpublish(sid)
        }
        return true
    }
}

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null, val simulcast: Boolean = true)
