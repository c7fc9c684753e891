/*
 * Runs a classroom voice and video call over LiveKit inside a card of buttons that the owning
 * activity mounts. A join first requests any missing runtime permissions, then asks the classroom
 * backend for a server URL and access token, then connects a Room whose event stream drives the
 * remote camera tiles, the voice status line and the recitation sync packets on the data topic
 * "quran-class-audio". Several boolean flags (allowed, connecting, connected, permissionPending,
 * microphoneChanging and others) hold the call state, ready() turns them into button and video
 * visibility, and updateControls() turns them into labels. The joinAttempt counter and identity
 * checks against the room field make late callbacks from an abandoned attempt do nothing. mount()
 * must run before anything that touches views, onPermissionResult() must receive the activity's
 * permission callbacks, and leave() or destroy() tears the call down.
 */
package app.evbeto

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The owner activity supplies views, permissions and the window, and classId scopes both the token
 * endpoint and the session field of every recitation packet.
 */
internal class AcademyCallPanel(
    private val owner: AcademyLiveClassroomActivity,
    private val classId: String,
) {
    /**
     * The Main dispatcher lets every launched block write to views directly, and SupervisorJob
     * keeps one failed child, such as a publish, from cancelling the event collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Assigned in mount, and written by most paths, so those paths need mount to have run first;
     * leave checks isInitialized before writing it.
     */
    private lateinit var status: TextView
    /**
     * The current room. Coroutines compare it with === against the room they started with, and a
     * mismatch means leave or a newer connect has replaced it, so they stop.
     */
    private var room: Room? = null
    private var connected = false
    private var teacherMode = false
    /**
     * Holds the last value given to ready and gates every way of joining.
     */
    private var allowed = false
    /**
     * True from requestToken until connect succeeds, fails or leave runs.
     */
    private var connecting = false
    /**
     * Nullable so that it can mark whether mount has run; ready and setTeacherMode skip all view
     * work while it is null.
     */
    private var audioButton: Button? = null
    private lateinit var videoButton: Button
    private lateinit var micButton: Button
    private lateinit var speakerButton: Button
    private lateinit var voiceTestButton: Button
    private lateinit var camButton: Button
    private lateinit var leaveButton: Button
    private lateinit var cameraGalleryButton: Button
    /**
     * Set while a system permission dialog is open, which blocks joins, mic toggles and the mic
     * buttons until onPermissionResult clears it.
     */
    private var permissionPending = false
    /**
     * Set once by destroy and never reset, so it stops any later joins and preview retries for
     * good.
     */
    private var closed = false
    private var pendingVideo = false
    private var listenOnlyPending = false
    /**
     * Set when the user asks for the microphone while a listen-only connect is still in flight, so
     * that the mic is turned on once it connects.
     */
    private var unmuteOnConnect = false
    private var microphoneChanging = false
    private var microphoneOn = false
    private var cameraOn = false
    /**
     * Set by Leave Call so that autoJoinListenOnly does not rejoin right away; an explicit join or
     * ready(false) clears it.
     */
    private var autoJoinPaused = false
    /**
     * Tells onPermissionResult that the shared request code came from toggleCamera and not from a
     * join or mic request.
     */
    private var cameraTogglePending = false
    private var audioSwitch: AudioSwitchHandler? = null
    private var outputDevice: AudioDevice? = null
    private var fullscreenMicButton: Button? = null
    private var fullscreenSpeakerButton: Button? = null
    private var events: Job? = null
    private lateinit var videoGrid: GridLayout
    private lateinit var videoHolder: FrameLayout
    /**
     * Starts expanded on screens at least 700dp wide; the gallery button flips it.
     */
    private var videoExpanded = owner.resources.configuration.screenWidthDp >= 700
    private var localPreview: Pair<VideoTrack, SurfaceViewRenderer>? = null
    /**
     * Keyed by remote video track, with the renderer and its tile; its size appears in the gallery
     * button label and its entries are released in leave.
     */
    private val remoteCameras = LinkedHashMap<VideoTrack, Pair<SurfaceViewRenderer, LinearLayout>>()
    /**
     * Incremented by requestToken and by leave; a token response compares its captured value so
     * stale responses are dropped.
     */
    private var joinAttempt = 0
    private var onCallConnected: (() -> Unit)? = null
    /**
     * A student forwards audio packets only when they come from this identity, so while it is
     * blank none are forwarded.
     */
    private var knownTeacherId = ""
    private var onQuranAudioPacket: ((JSONObject) -> Unit)? = null

    fun permissionInProgress(): Boolean = permissionPending

    /**
     * One handler serves both roles: a teacher gets the audio request packets and a student gets
     * the teacher's v2 audio packets, as the filter in connect selects them.
     */
    fun setQuranAudioReceiver(
        teacherId: String,
        handler: (JSONObject) -> Unit,
    ) {
        knownTeacherId = teacherId
        onQuranAudioPacket = handler
    }

    /**
     * Drops the payload silently when there is no connected room, otherwise publishes it as UTF-8
     * JSON, reliably, on the same topic the event collector filters on; a failure only changes the
     * status text.
     */
    fun sendQuranAudio(payload: JSONObject) {
        val currentRoom = room
        if (currentRoom == null || !connected) return
        scope.launch {
            try {
                currentRoom.localParticipant.publishData(
                    payload.toString().toByteArray(Charsets.UTF_8),
                    DataPublishReliability.RELIABLE,
                    "quran-class-audio",
                )
            } catch (error: Exception) {
                status.text = "Class recitation sync temporarily unavailable"
            }
        }
    }

    /**
     * Only a connected student sends this request, tagged with the session id so that receivers in
     * other classes discard it.
     */
    fun requestTeacherAudio() {
        if (!connected || teacherMode) return
        sendQuranAudio(
            JSONObject()
                .put("type", "quran-class-audio-request-v2")
                .put("session", classId)
        )
    }

    fun setOnCallConnected(callback: () -> Unit) {
        onCallConnected = callback
    }

    fun setTeacherMode(teacher: Boolean) {
        if (teacherMode == teacher) return
        teacherMode = teacher
        // Reruns ready only after mount, so that the video and camera buttons follow the new role.
        if (audioButton != null) ready(allowed)
    }

    /**
     * Builds the card once. It ends with ready(false), so joining stays disabled and allowed stays
     * false until the activity reports that the class can be joined.
     */
    fun mount(parent: LinearLayout) {
        val card = StudioUI.card(owner, parent)
        card.addView(StudioUI.text(owner, "Class Audio & Video", 16f, true, AcademyVisual.forest))
        status = StudioUI.text(
            owner,
            "Start or join the classroom first.",
            13.5f,
            true,
            AcademyVisual.muted,
        )
        card.addView(status)
        val row = LinearLayout(owner).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(row)
        audioButton = small(row, "Join Audio") { requestJoin(false) }
        videoButton = small(row, "Join Video") { requestJoin(true) }
        val controls = LinearLayout(owner).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(controls)
        micButton = small(controls, "Mute Mic") { toggleMic() }
        speakerButton = small(controls, "Speaker On") { toggleSpeaker() }
        voiceTestButton = small(controls, "Test Sound") { testSpeaker() }
        camButton = small(controls, "Camera Off") { toggleCamera() }
        leaveButton = StudioUI.button(owner, card, "Leave Call", false) {
            autoJoinPaused = true
            leave()
        }
        cameraGalleryButton = StudioUI.button(owner, card, "Show Cameras", false) {
            videoExpanded = !videoExpanded
            ready(allowed)
        }.apply { textSize = 12.5f }
        videoHolder = FrameLayout(owner).apply {
            setBackgroundColor(Color.rgb(18, 35, 30))
        }
        card.addView(
            videoHolder,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                StudioUI.dp(owner, if (owner.resources.configuration.screenWidthDp >= 700) 300 else 170),
            ),
        )
        videoGrid = GridLayout(owner).apply {
            columnCount = if (owner.resources.configuration.screenWidthDp >= 700) 3 else 2
            setPadding(
                StudioUI.dp(owner, 4),
                StudioUI.dp(owner, 4),
                StudioUI.dp(owner, 4),
                StudioUI.dp(owner, 4),
            )
        }
        // Wrapping the grid in a ScrollView lets tiles that overflow the fixed holder height
        // scroll.
        videoHolder.addView(
            ScrollView(owner).apply {
                isFillViewport = true
                addView(videoGrid)
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        ready(false)
    }

    /**
     * Width 0 with weight 1 splits each row evenly among its buttons. The button comes back
     * already attached to parent, with its click routed to onClick.
     */
    private fun small(parent: LinearLayout, label: String, onClick: () -> Unit): Button =
        Button(owner).apply {
            text = label
            isAllCaps = false
            textSize = 12.5f
            setTextColor(AcademyVisual.forest)
            background = AcademyVisual.rounded(
                Color.rgb(239, 246, 237), 11, Color.rgb(210, 228, 212), 1, owner,
            )
            setOnClickListener { onClick() }
            parent.addView(
                this,
                LinearLayout.LayoutParams(
                    0,
                    StudioUI.dp(owner, 48),
                    1f,
                ).apply {
                    topMargin = StudioUI.dp(owner, 7)
                    marginEnd = StudioUI.dp(owner, 5)
                },
            )
        }

    /**
     * Refreshes all visibility from the state flags, and nearly every state change calls it. With
     * connecting true and connected false, for example, both join buttons hide and Leave Call
     * shows.
     */
    fun ready(canJoin: Boolean) {
        // A false value clears the Leave Call pause, so auto-join can start again once joining is
        // allowed.
        if (!canJoin) autoJoinPaused = false
        allowed = canJoin
        // Before mount this only records the allowed value.
        if (audioButton == null) return
        audioButton?.apply {
            visibility = if (!connecting && !connected) View.VISIBLE else View.GONE
            text = "Join with Microphone"
        }
        videoButton.visibility = if (teacherMode && !connected && !connecting) View.VISIBLE else View.GONE
        audioButton?.isEnabled = canJoin && !connecting
        videoButton.isEnabled = canJoin && !connecting
        micButton.visibility = if (connected) View.VISIBLE else View.GONE
        speakerButton.visibility = if (connected) View.VISIBLE else View.GONE
        voiceTestButton.visibility = if (connected) View.VISIBLE else View.GONE
        camButton.visibility = if (teacherMode && connected) View.VISIBLE else View.GONE
        leaveButton.visibility = if (connected || connecting) View.VISIBLE else View.GONE
        // The gallery button shows only when connected and some camera exists, local or remote.
        cameraGalleryButton.visibility = if (connected && (remoteCameras.isNotEmpty() || cameraOn)) View.VISIBLE else View.GONE
        // With two remote cameras collapsed the label reads "Show Cameras (2)".
        cameraGalleryButton.text = if (videoExpanded) {
            "Hide Cameras"
        } else {
            "Show Cameras (${remoteCameras.size})"
        }
        videoHolder.visibility = if (connected && (remoteCameras.isNotEmpty() || cameraOn) && videoExpanded) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!canJoin && !connecting && !connected) status.text = "Start or join the Quran class to enable calls."
        // Revoking access mid-call ends it. leave calls ready again, but by then connected and
        // connecting are both false, so this line does not fire a second time.
        if (!canJoin && (connected || connecting)) leave()
        updateControls()
    }

    /**
     * Joins without asking for permissions and without enabling the microphone, unless
     * unmuteOnConnect is set before the connection finishes.
     */
    fun autoJoinListenOnly() {
        if (!allowed || connecting || connected || closed || permissionPending || autoJoinPaused) return
        pendingVideo = false
        listenOnlyPending = true
        requestToken()
    }

    private fun requestJoin(video: Boolean) {
        if (!allowed || closed || permissionPending) return
        // While a listen-only connect is in flight, an audio join request only marks the mic to be
        // turned on after connecting; any other request during connecting is ignored.
        if (connecting) {
            if (!video && listenOnlyPending) {
                unmuteOnConnect = true
                updateControls()
            }
            return
        }
        if (connected) {
            // While connected, a teacher's video request toggles the camera, possibly off, while
            // an audio request only ever turns the mic on.
            if (video && teacherMode) toggleCamera() else if (!video && !microphoneOn) toggleMic()
            return
        }
        autoJoinPaused = false
        listenOnlyPending = false
        pendingVideo = video
        // Only permissions not yet granted are requested. The microphone is requested even for a
        // video join, and the camera only for video.
        val permissions = buildList {
            if (owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (video && owner.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.CAMERA)
            }
        }
        if (permissions.isNotEmpty()) {
            permissionPending = true
            owner.requestPermissions(permissions.toTypedArray(), PERMISSION_CALL)
        } else {
            requestToken()
        }
    }

    /**
     * All three request sites share one request code, so cameraTogglePending tells camera requests
     * apart, and a connected call means the request came from toggleMic. An empty grants array, as
     * with a cancelled dialog, counts as a denial.
     */
    fun onPermissionResult(requestCode: Int, grants: IntArray) {
        if (requestCode != PERMISSION_CALL) return
        permissionPending = false
        val cameraRequested = cameraTogglePending
        cameraTogglePending = false
        // permissionPending is cleared before this early return, so a later request is not
        // blocked.
        if (!allowed || closed) return
        if (grants.isNotEmpty() && grants.all { it == PackageManager.PERMISSION_GRANTED }) {
            // When connected, requestJoin(false) comes back to toggleMic because the mic is still
            // off; otherwise the join goes on to fetch a token.
            if (cameraRequested) toggleCamera() else if (connected) requestJoin(false) else requestToken()
        } else {
            showVoiceNotice(
                if (cameraRequested) "Camera permission denied."
                else "Microphone permission denied. You can still listen.",
            )
        }
        updateControls()
    }

    /**
     * Each call captures a new attempt number. If the user leaves while the request is pending,
     * for example with attempt 3, leave raises joinAttempt to 4 and both callbacks return early.
     */
    private fun requestToken() {
        val attempt = ++joinAttempt
        connecting = true
        status.text = "Connecting to your private Quran classroom…"
        ready(allowed)
        Academy.async(
            owner,
            "classroom/$classId/call-token",
            "POST",
            JSONObject(),
            Academy.token(owner),
            { message ->
                if (attempt != joinAttempt) return@async
                connecting = false
                status.text = "Unable to join call: $message"
                ready(allowed)
            },
        ) { payload ->
            if (attempt != joinAttempt || closed || !allowed) return@async
            val serverUrl = payload.optString("server_url")
            val token = payload.optString("access_token")
            // optString returns an empty string for a missing key, so an absent field and an empty
            // one are handled alike.
            if (serverUrl.isBlank() || token.isBlank()) {
                connecting = false
                status.text = "Calling credentials are not available."
                ready(allowed)
                return@async
            }
            // The join flags are read when the response arrives, not when the request was sent.
            connect(serverUrl, token, pendingVideo, listenOnlyPending)
        }
    }

    /**
     * Creates the audio routing handler and the Room, starts collecting room events, then connects
     * on a separate coroutine.
     */
    private fun connect(serverUrl: String, token: String, video: Boolean, listenOnly: Boolean) {
        val switch = AudioSwitchHandler(owner.applicationContext).also { handler ->
            audioSwitch = handler
            // Device changes are posted to the main scope and ignored once leave or a later
            // connect has replaced this handler.
            handler.audioDeviceChangeListener = { _, device ->
                scope.launch {
                    if (audioSwitch === handler) {
                        outputDevice = device
                        updateVoiceStatus()
                    }
                }
            }
        }
        // Capture is 640x360 at 15 fps and publishing is capped at 500 kbps and 15 fps, with
        // simulcast off.
        val newRoom = LiveKit.create(
            appContext = owner.applicationContext,
            options = RoomOptions(
                adaptiveStream = true,
                dynacast = true,
                videoTrackCaptureDefaults = LocalVideoTrackOptions(
                    captureParams = VideoCaptureParameter(width = 640, height = 360, maxFps = 15),
                ),
                videoTrackPublishDefaults = VideoTrackPublishDefaults(
                    videoEncoding = VideoEncoding(maxBitrate = 500_000, maxFps = 15),
                    simulcast = false,
                ),
            ),
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(audioHandler = switch),
            ),
        )
        room = newRoom
        events = scope.launch {
            newRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.DataReceived -> {
                        // Packets on other topics and packets for another session are ignored. A
                        // student accepts only v2 audio from the known teacher and a teacher
                        // accepts only requests, and any other pairing is dropped.
                        if (event.topic == "quran-class-audio") {
                            try {
                                val packet = JSONObject(event.data.toString(Charsets.UTF_8))
                                // A packet with no participant gets an empty sender, which never
                                // matches the non-blank teacher id the student branch requires.
                                val sender = event.participant?.identity?.value ?: ""
                                val type = packet.optString("type")
                                if (packet.optString("session") != classId) return@collect
                                when {
                                    !teacherMode &&
                                        type == "quran-class-audio-v2" &&
                                        knownTeacherId.isNotBlank() &&
                                        sender == knownTeacherId ->
                                        onQuranAudioPacket?.invoke(packet)
                                    teacherMode &&
                                        type == "quran-class-audio-request-v2" ->
                                        onQuranAudioPacket?.invoke(packet)
                                }
                            } catch (error: Exception) {
                                // Malformed packets are ignored.
                            }
                        }
                    }

                    is RoomEvent.TrackSubscribed -> {
                        if (event.track is RemoteAudioTrack) {
                            updateVoiceStatus()
                        }
                    // Non-video tracks stop here, and a track that already has a tile is not added
                    // twice.
                    val videoTrack = event.track as? VideoTrack ?: return@collect
                    if (remoteCameras.containsKey(videoTrack)) return@collect
                    runCatching {
                        val renderer = SurfaceViewRenderer(owner).also {
                            newRoom.initVideoRenderer(it)
                            videoTrack.addRenderer(it)
                        }
                        val tile = LinearLayout(owner).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundColor(Color.rgb(27, 53, 45))
                            addView(
                                renderer,
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    StudioUI.dp(owner, if (owner.resources.configuration.screenWidthDp >= 700) 150 else 116),
                                ),
                            )
                            addView(
                                StudioUI.text(
                                    owner,
                                    event.participant.name?.takeIf { it.isNotBlank() } ?: "Class participant",
                                    12f,
                                    true,
                                    Color.WHITE,
                                ),
                            )
                        }
                        videoGrid.addView(
                            tile,
                            GridLayout.LayoutParams().apply {
                                width = 0
                                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                // Tile height is the renderer height plus 25dp for the name label,
                                // so on a narrow screen it is 116 + 25 = 141dp.
                                height = StudioUI.dp(owner, if (owner.resources.configuration.screenWidthDp >= 700) 150 else 116) + StudioUI.dp(owner, 25)
                                setMargins(StudioUI.dp(owner, 3), StudioUI.dp(owner, 3), StudioUI.dp(owner, 3), StudioUI.dp(owner, 3))
                            },
                        )
                        // Recorded only after the tile is attached, so TrackUnsubscribed can find
                        // and undo it.
                        remoteCameras[videoTrack] = renderer to tile
                        ready(allowed)
                    }.onFailure {
                        status.text = "Video could not render: ${it.message ?: "Unknown error"}"
                    }
                    }

                    is RoomEvent.TrackUnsubscribed -> {
                        if (event.track is RemoteAudioTrack) {
                            updateVoiceStatus()
                        }
                    // Undoes the subscribe steps in reverse: it detaches the renderer, removes the
                    // tile, then releases the renderer. ready then refreshes the camera count.
                    val videoTrack = event.track as? VideoTrack
                    val rendered = videoTrack?.let(remoteCameras::remove)
                    if (rendered != null) {
                        videoTrack?.removeRenderer(rendered.first)
                        videoGrid.removeView(rendered.second)
                        rendered.first.release()
                    }
                    ready(allowed)
                    }
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted -> updateVoiceStatus()
                    is RoomEvent.Reconnecting -> status.text = "Reconnecting classroom voice…"
                    is RoomEvent.Reconnected -> updateVoiceStatus()
                    is RoomEvent.Disconnected -> if (room === newRoom && connected) {
                        leave()
                        status.text = "Voice disconnected. Reconnecting…"
                    }
                    else -> Unit
                }
            }
        }
        scope.launch {
            try {
                newRoom.connect(serverUrl, token)
                // State may have changed during the suspended connect, through destroy, loss of
                // access, leave clearing connecting, or a newer room. In any of these cases this
                // room is disconnected and the rest is skipped.
                if (closed || !allowed || !connecting || room !== newRoom) {
                    newRoom.disconnect()
                    return@launch
                }
                connected = true
                connecting = false
                // While connected, the volume keys adjust the voice call stream; leave restores
                // the default.
                owner.volumeControlStream = AudioManager.STREAM_VOICE_CALL
                outputDevice = switch.selectedAudioDevice
                updateVoiceStatus()
                ready(allowed)
                onCallConnected?.invoke()
                // A full join always enables the mic. A listen-only auto-join enables it only if
                // the user asked during connecting, so listenOnly true with unmuteOnConnect true
                // still turns it on.
                val enableMic = !listenOnly || unmuteOnConnect
                unmuteOnConnect = false
                if (enableMic) toggleMic()
                // The camera starts automatically only for a teacher's video join.
                if (!listenOnly && video && teacherMode) toggleCamera()
                // A student asks the teacher for the current recitation audio as soon as the
                // connection is up.
                if (!teacherMode) requestTeacherAudio()
            } catch (error: Throwable) {
                // A failure is reported only if no leave or newer connect has replaced this room.
                if (room === newRoom) {
                    leave()
                    status.text = "Call failed: ${error.message ?: "Check internet and classroom access"}"
                }
            }
        }
    }

    /**
     * Adds a second mic and speaker pair that updateControls keeps in step with the card buttons;
     * before a call exists, the mic button joins.
     */
    fun mountFullscreenControls(parent: LinearLayout) {
        val row = LinearLayout(owner).apply { orientation = LinearLayout.HORIZONTAL }
        parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        fullscreenMicButton = small(row, "Unmute Mic") { toggleMicrophoneFromClassroom() }
        fullscreenSpeakerButton = small(row, "Use Speaker") { toggleSpeaker() }
        updateControls()
    }

    /**
     * Only drops the references, so updateControls stops updating those buttons and
     * showVoiceNotice stops showing toasts; removing the views is left to the caller.
     */
    fun unmountFullscreenControls() {
        fullscreenMicButton = null
        fullscreenSpeakerButton = null
    }

    private fun showVoiceNotice(message: String) {
        status.text = message
        // A Toast is shown in addition to the status text only while fullscreen controls are
        // mounted.
        if (fullscreenMicButton != null) {
            Toast.makeText(owner, message, Toast.LENGTH_SHORT).show()
        }
    }
    private fun testSpeaker() {
        if (!connected) return
        try {
            // Plays a 250 ms beep at volume 65 of ToneGenerator's 0 to 100 range on the voice call
            // stream, and releases the generator at 480 ms, after the tone has ended.
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            owner.window.decorView.postDelayed({ tone.release() }, 480)
            showVoiceNotice("Sound test played through the selected call output.")
        } catch (error: Exception) {
            showVoiceNotice("Cannot test classroom sound: ${error.message ?: "Unavailable"}")
        }
    }

    /**
     * Does nothing without an audio handler or a speakerphone device. The new device is not stored
     * here, because the change listener updates outputDevice and the labels.
     */
    private fun toggleSpeaker() {
        val switch = audioSwitch ?: return
        val speaker = switch.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
            ?: return
        if (outputDevice !is AudioDevice.Speakerphone) {
            switch.selectDevice(speaker)
            return
        }
        // Leaving speaker mode prefers a headset, then the earpiece.
        val next = switch.availableAudioDevices.firstOrNull {
            it is AudioDevice.BluetoothHeadset || it is AudioDevice.WiredHeadset
        } ?: switch.availableAudioDevices.firstOrNull { it is AudioDevice.Earpiece }
        // If neither a headset nor an earpiece exists, the output stays on the speaker.
        next?.let(switch::selectDevice)
    }

    /**
     * The mic counts as on only when its publication has a track and is unmuted. Incoming voices
     * are the unmuted remote audio publications across all participants, so two such give "Mic on
     * · 2 incoming voices · Speaker".
     */
    private fun updateVoiceStatus() {
        val liveRoom = room ?: return
        if (!connected) return
        microphoneOn = liveRoom.localParticipant
            .getTrackPublication(Track.Source.MICROPHONE)
            ?.let { it.track != null && !it.muted } == true
        val remoteAudio = liveRoom.remoteParticipants.values.sumOf { participant ->
            participant.trackPublications.values.count {
                it.track is RemoteAudioTrack && !it.muted
            }
        }
        val microphone = if (microphoneOn) "Mic on" else "Mic off · tap Unmute Mic to speak"
        val output = when (outputDevice) {
            is AudioDevice.Speakerphone -> "Speaker"
            is AudioDevice.Earpiece -> "Earpiece"
            is AudioDevice.WiredHeadset,
            is AudioDevice.BluetoothHeadset -> "Headset"
            else -> "Audio output starting"
        }
        status.text = "$microphone · $remoteAudio incoming ${if (remoteAudio == 1) "voice" else "voices"} · $output"
        updateControls()
    }

    private fun updateControls() {
        // This guard makes the method a no-op before mount, since the buttons are lateinit.
        if (!::micButton.isInitialized) return
        val microphoneLabel = when {
            // A pending mic change or a queued unmute takes priority over the on and off labels.
            microphoneChanging || unmuteOnConnect -> "Connecting Mic…"
            microphoneOn -> "Mute Mic"
            else -> "Unmute Mic"
        }
        listOfNotNull(micButton, fullscreenMicButton).forEach { button ->
            button.text = microphoneLabel
            button.isEnabled = allowed && !permissionPending && !microphoneChanging && !unmuteOnConnect
        }
        val devices = audioSwitch?.availableAudioDevices.orEmpty()
        val speakerActive = outputDevice is AudioDevice.Speakerphone
        val hasPrivateOutput = devices.any { it !is AudioDevice.Speakerphone }
        listOfNotNull(speakerButton, fullscreenSpeakerButton).forEach { button ->
            button.text = if (speakerActive) "Speaker On" else "Use Speaker"
            // The speaker button is enabled only if a speakerphone exists and, while the speaker
            // is active, some other device exists to switch to. With only a speakerphone it is
            // disabled while active, because toggleSpeaker would find no other output.
            button.isEnabled = connected && devices.any { it is AudioDevice.Speakerphone } &&
                (!speakerActive || hasPrivateOutput)
            button.contentDescription = if (speakerActive && hasPrivateOutput) {
                "Speaker on. Switch to headset or earpiece."
            } else {
                button.text
            }
        }
        camButton.text = if (cameraOn) "Camera Off" else "Camera On"
    }

    fun audioConnected(): Boolean = connected

    /**
     * Entry point for classroom UI outside this card: it toggles while connected and otherwise
     * starts an audio join.
     */
    fun toggleMicrophoneFromClassroom() {
        if (connected) toggleMic() else requestJoin(false)
    }

    /**
     * Permission is checked only when turning the mic on. The grant comes back through
     * onPermissionResult, then requestJoin(false), to this method.
     */
    private fun toggleMic() {
        val liveRoom = room ?: return
        if (!connected || microphoneChanging || permissionPending) return
        if (
            !microphoneOn &&
            owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionPending = true
            updateControls()
            owner.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_CALL)
            return
        }
        // The target is captured before the coroutine runs, and microphoneChanging blocks another
        // toggle until this one finishes.
        val targetState = !microphoneOn
        microphoneChanging = true
        updateControls()
        scope.launch {
            try {
                val enabled = liveRoom.localParticipant.setMicrophoneEnabled(targetState)
                if (room !== liveRoom) return@launch
                updateVoiceStatus()
                // A notice is shown only when the call reports failure and the recomputed state
                // did not reach the target.
                if (!enabled && microphoneOn != targetState) {
                    showVoiceNotice("Could not switch the microphone. Check Android audio permissions.")
                }
            } catch (error: Exception) {
                if (room === liveRoom) showVoiceNotice(
                    "Microphone error: ${error.message ?: "Unavailable"}",
                )
            } finally {
                // After leave or a newer room the flag is left alone, since leave has already
                // reset it.
                if (room === liveRoom) {
                    microphoneChanging = false
                    updateControls()
                }
            }
        }
    }

    /**
     * Only turning the camera on needs permission, and cameraTogglePending makes a granted result
     * call this method again. The target state is read inside the coroutine, from cameraOn at that
     * moment.
     */
    private fun toggleCamera() {
        if (!connected) return
        if (!cameraOn && owner.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraTogglePending = true
            permissionPending = true
            owner.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CALL)
            return
        }
        scope.launch {
            runCatching {
                val enable = !cameraOn
                val enabled = room?.localParticipant?.setCameraEnabled(enable) == true
                if (!enabled) {
                    status.text = "Camera could not start. Check Android camera privacy and permissions."
                } else {
                    cameraOn = enable
                    // Turning the camera on forces the gallery open and attaches a local preview,
                    // and turning it off removes the preview.
                    if (cameraOn) {
                        videoExpanded = true
                        room?.let(::showLocalPreview)
                    } else {
                        clearLocalPreview()
                    }
                }
                updateControls()
                ready(allowed)
            }.onFailure {
                status.text = "Camera error: ${it.message ?: "Unavailable"}"
            }
        }
    }

    /**
     * Detaches the renderer from its track and from whichever parent holds it, then releases it;
     * failures in the detach and release steps are ignored.
     */
    private fun clearLocalPreview() {
        localPreview?.let { (track, renderer) ->
            runCatching { track.removeRenderer(renderer) }
            (renderer.parent as? ViewGroup)?.removeView(renderer)
            runCatching { renderer.release() }
        }
        localPreview = null
    }

    /**
     * Right after the camera is enabled its publication may have no track yet, so this retries
     * every 180 ms up to 12 times, about 2.2 s, and each retry checks again that the same room is
     * live with the camera on.
     */
    private fun showLocalPreview(liveRoom: Room, attempt: Int = 0) {
        if (closed || !cameraOn || room !== liveRoom) return
        runCatching {
            val track = liveRoom.localParticipant
                .getTrackPublication(Track.Source.CAMERA)
                ?.track as? VideoTrack
            if (track == null) {
                if (attempt < 12) {
                    owner.window.decorView.postDelayed({
                        if (!closed && cameraOn && room === liveRoom) showLocalPreview(liveRoom, attempt + 1)
                    }, 180)
                } else {
                    status.text = "Camera started but preview is unavailable. Try Camera Off, then Camera On."
                }
                return
            }
            // Any earlier preview is removed first, so at most one local renderer sits in the
            // grid.
            clearLocalPreview()
            val renderer = SurfaceViewRenderer(owner).also {
                liveRoom.initVideoRenderer(it)
                track.addRenderer(it)
            }
            videoGrid.addView(
                renderer,
                GridLayout.LayoutParams().apply {
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    height = StudioUI.dp(owner, 150)
                },
            )
            localPreview = track to renderer
            videoExpanded = true
            ready(allowed)
        }.onFailure {
            status.text = "Camera preview error: ${it.message ?: "Unavailable"}"
        }
    }

    /**
     * Incrementing joinAttempt invalidates any pending token response. The room field is nulled
     * before the disconnect is launched, so in-flight coroutines holding the old room see a
     * mismatch and stop. autoJoinPaused is left as it is.
     */
    fun leave() {
        joinAttempt += 1
        audioSwitch?.audioDeviceChangeListener = null
        audioSwitch = null
        outputDevice = null
        owner.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        clearLocalPreview()
        connecting = false
        connected = false
        listenOnlyPending = false
        unmuteOnConnect = false
        microphoneChanging = false
        microphoneOn = false
        cameraOn = false
        // Event collection stops before the tiles are torn down, so no new tile can appear
        // mid-cleanup.
        events?.cancel()
        remoteCameras.forEach { (track, rendered) ->
            runCatching { track.removeRenderer(rendered.first) }
            runCatching { rendered.first.release() }
        }
        remoteCameras.clear()
        if (::videoGrid.isInitialized) videoGrid.removeAllViews()
        val oldRoom = room
        room = null
        // The old room is disconnected on the scope, and any failure there is ignored.
        scope.launch { runCatching { oldRoom?.disconnect() } }
        if (::status.isInitialized) status.text = "Call ended. Microphone and camera are off."
        if (audioButton != null) ready(allowed)
    }

    /**
     * Idempotent. Setting closed first stops every later join, token callback and preview retry.
     */
    fun destroy() {
        if (closed) return
        closed = true
        leave()
    }

    companion object {
        /**
         * The request code for every permission request this panel makes; onPermissionResult
         * ignores results with any other code.
         */
        const val PERMISSION_CALL = 8_743
    }
}
