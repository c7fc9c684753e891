// Stand-in for the LiveKit Android SDK's Room (see stubs/java/io/livekit/android/LiveKit.kt). connect() opens a
// TCP connection to the classroom relay at the server URL's host and port (stubs/classroom_relay.py) and joins
// with the token; the relay then passes participants, track publications (no media) and data packets between the
// members of the room, each as one JSON line. Incoming messages are applied on the main thread and given out as
// RoomEvents.
package io.livekit.android.room

import android.os.Handler
import android.os.Looper
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Base64

class Room internal constructor(
    val options: RoomOptions,
    private val audioHandler: AudioHandler?,
) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)
    private val remotes = linkedMapOf<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var socket: Socket? = null
    private var writer: Writer? = null

    suspend fun connect(url: String, token: String) {
        // Only the URL's host and port are used, as a plain TCP address; the SDK opens a WebSocket
        // signalling connection to a LiveKit server at that URL.
        val address = URI(url)
        val joined = withContext(Dispatchers.IO) {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(address.host, address.port), 5_000)
                s.soTimeout = 10_000
                val reader = s.getInputStream().bufferedReader()
                val out = s.getOutputStream().bufferedWriter()
                out.write(JSONObject().put("op", "join").put("token", token).toString() + "\n"); out.flush()
                val reply = JSONObject(reader.readLine() ?: throw IOException("The classroom server closed the connection"))
                if (reply.optString("op") != "joined") throw IOException(reply.optString("message", "Join refused"))
                s.soTimeout = 0
                socket = s; writer = out
                Thread({ read(s, reader) }, "classroom-relay").apply { isDaemon = true }.start()
                reply
            } catch (e: Exception) {
                s.close(); throw e
            }
        }
        localParticipant.identity = Participant.Identity(joined.getString("identity"))
        localParticipant.name = joined.optString("name")
        val present = joined.optJSONArray("participants")
        for (i in 0 until (present?.length() ?: 0)) apply(present!!.getJSONObject(i).put("op", "participant_joined"))
        audioHandler?.start()
    }

    fun disconnect() {
        val s = socket ?: return
        socket = null
        // The relay tells the others when the connection closes.
        Thread { runCatching { s.close() } }.start()
        audioHandler?.stop()
        remotes.clear()
        localParticipant.trackPublications.clear()
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    /**
     * This does nothing here; the SDK's initVideoRenderer prepares the renderer's EGL context so
     * that a video track can draw into it.
     */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {}

    internal suspend fun sendData(data: ByteArray, topic: String?): Result<Unit> = runCatching {
        send(JSONObject().put("op", "data").put("topic", topic ?: JSONObject.NULL).put("payload", Base64.getEncoder().encodeToString(data)))
    }

    internal suspend fun publish(sid: String, source: String, muted: Boolean) =
        send(JSONObject().put("op", "publish").put("sid", sid).put("source", source).put("muted", muted))

    internal suspend fun mute(sid: String, muted: Boolean) = send(JSONObject().put("op", "mute").put("sid", sid).put("muted", muted))

    internal suspend fun unpublish(sid: String) = send(JSONObject().put("op", "unpublish").put("sid", sid))

    private suspend fun send(message: JSONObject) = withContext(Dispatchers.IO) {
        val out = writer ?: throw IOException("Not connected")
        if (socket == null) throw IOException("Not connected")
        synchronized(out) { out.write(message.toString() + "\n"); out.flush() }
    }

    private fun read(s: Socket, reader: BufferedReader) {
        try {
            while (true) {
                val line = reader.readLine() ?: break
                val message = JSONObject(line)
                main.post { if (socket === s) apply(message) }
            }
        } catch (_: Exception) {
        }
        main.post {
            if (socket === s) {
                socket = null
                audioHandler?.stop()
                remotes.clear()
                flow.tryEmit(RoomEvent.Disconnected(this, IOException("Connection to the classroom server lost")))
            }
        }
    }

    private fun apply(message: JSONObject) {
        val identity = Participant.Identity(message.optString("identity"))
        when (message.optString("op")) {
            "participant_joined" -> {
                remotes[identity] = RemoteParticipant(identity, message.optString("name"))
                val tracks = message.optJSONArray("tracks")
                for (i in 0 until (tracks?.length() ?: 0)) apply(tracks!!.getJSONObject(i).put("op", "track_published").put("identity", identity.value))
            }
            "track_published" -> {
                val participant = remotes[identity] ?: return
                val sid = message.getString("sid")
                val camera = message.optString("source") == "camera"
                val track = if (camera) RemoteVideoTrack(sid) else RemoteAudioTrack(sid)
                val publication = TrackPublication(track, message.optBoolean("muted"), if (camera) Track.Source.CAMERA else Track.Source.MICROPHONE)
                participant.trackPublications[sid] = publication
                // The SDK gives out TrackPublished first and TrackSubscribed only once the track
                // is subscribed; here a publication is reported as subscribed at once, with no
                // media.
                flow.tryEmit(RoomEvent.TrackSubscribed(this, track, publication, participant))
            }
            "track_muted" -> {
                val participant = remotes[identity] ?: return
                val publication = participant.trackPublications[message.getString("sid")] ?: return
                publication.muted = message.optBoolean("muted")
                flow.tryEmit(
                    if (publication.muted) RoomEvent.TrackMuted(this, participant, publication)
                    else RoomEvent.TrackUnmuted(this, participant, publication)
                )
            }
            "track_unpublished" -> {
                val participant = remotes[identity] ?: return
                val publication = participant.trackPublications.remove(message.getString("sid")) ?: return
                flow.tryEmit(RoomEvent.TrackUnsubscribed(this, publication.track!!, publication, participant))
            }
            "participant_left" -> {
                // Unlike the SDK, no ParticipantDisconnected event follows; a leaving participant
                // shows only as one TrackUnsubscribed event for each of its tracks.
                val participant = remotes.remove(identity) ?: return
                participant.trackPublications.values.toList().forEach {
                    flow.tryEmit(RoomEvent.TrackUnsubscribed(this, it.track!!, it, participant))
                }
                participant.trackPublications.clear()
            }
            "data" -> flow.tryEmit(
                RoomEvent.DataReceived(
                    this, Base64.getDecoder().decode(message.getString("payload")), remotes[identity],
                    message.optString("topic").takeIf { !message.isNull("topic") },
                )
            )
        }
    }
}
