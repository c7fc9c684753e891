package app.evbeto

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Owns the real player; a foreground service only displays it in the notification tray. */
object AdhkarSession {
    /**
     * Non-null exactly while a session is active; every other field below is reset together with
     * it in closePlayer.
     */
    private var owner: ExoPlayer? = null
    var mode: String = ""
        private set
    var fullTrack = false
        private set
    var currentEntryId: String = ""
        private set
    var parts: List<Part> = emptyList()
        private set
    var reading: List<AdhkarEntry> = emptyList()
        private set
    var activeCategory: String = ""
        private set
    var activeFocusId: String = ""
        private set
    private var appContext: Context? = null

    data class Part(val entryIndex: Int, val repetition: Int)

    val active: Boolean get() = owner != null
    val isPlaying: Boolean get() = owner?.isPlaying == true
    val playRequested: Boolean get() = owner?.playWhenReady == true
    val positionMs: Long get() = owner?.currentPosition ?: 0L
    val player: ExoPlayer? get() = owner

    /**
     * Starts the collection from [requestedIndex]. Morning/evening modes play the single
     * offline Sheikh track; other modes queue each dua recording once per repeat,
     * continuing through the collection when [all] is set.
     */
    fun play(
        context: Context,
        targetMode: String,
        entries: List<AdhkarEntry>,
        requestedIndex: Int,
        all: Boolean = true,
        category: String = "",
        restartSelection: Boolean = false,
    ): Boolean {
        val app = context.applicationContext
        val sheikhTrack = targetMode == "morning" || targetMode == "evening"
        val targetIds = entries.map { it.id }
        val currentIds = reading.map { it.id }
        // Reuse needs the same entry ids in the same order, not just the same count.
        val sameEntries = currentIds.size == targetIds.size && currentIds == targetIds
        // Morning/evening reuse only a full-track player; other modes reuse only an identical
        // entry list, and for restartSelection only a queue that holds the requested entry (one
        // started at or before it, with a part at or after it). On reuse, requestedIndex and all
        // are ignored unless restartSelection is set.
        val reusable =
            owner != null &&
                mode == targetMode &&
                activeCategory == category &&
                (if (sheikhTrack) fullTrack else sameEntries && (!restartSelection ||
                    parts.first().entryIndex <= requestedIndex && parts.any { it.entryIndex >= requestedIndex }))
        if (reusable) {
            // The same collection is already loaded: keep the player and optionally
            // restart at the requested entry.
            if (restartSelection) {
                // A full track has no per-entry positions, so only index 0 restarts it; other
                // indices keep the current position.
                if (sheikhTrack && requestedIndex == 0) owner?.seekTo(0L)
                else if (!sheikhTrack) {
                    // Picks the first queued part at or after the requested entry, so an entry
                    // without audio lands on the next one that has audio.
                    val part = parts.indexOfFirst { it.entryIndex >= requestedIndex }
                    if (part >= 0) owner?.seekTo(part, 0L)
                }
            }
            owner?.play()
            launchService(app)
            return true
        }

        // Ownership is exclusive and immediate before any replacement file is loaded.
        closePlayer()
        val items = mutableListOf<MediaItem>()
        val queuedParts = mutableListOf<Part>()
        if (sheikhTrack) {
            items += MediaItem.fromUri(AdhkarOfflineLibrary.misharyUri(app, targetMode) ?: return false)
        } else {
            // Clamps into range: with 5 entries, 9 becomes 4 and -2 becomes 0.
            val start = requestedIndex.coerceIn(0, (entries.size - 1).coerceAtLeast(0))
            val endExclusive = if (all) entries.size else start + 1
            for (index in start until endExclusive) {
                val entry = entries[index]
                // Entries without resolvable audio are skipped, so media item indices need not
                // match entry indices; parts records the mapping.
                val uri = AdhkarOfflineLibrary.uri(app, entry.audioUrl) ?: continue
                // Zero or negative counts still play once. With repeats 3, an entry queues ids
                // "id#0" to "id#2".
                val repeats = entry.repeats.coerceIn(1, 100)
                repeat(repeats) { repetition ->
                    items += MediaItem.Builder()
                        .setUri(uri)
                        .setMediaId("${entry.id}#$repetition")
                        .build()
                    // parts[i] always describes media item i, which the transition listener relies
                    // on.
                    queuedParts += Part(index, repetition)
                }
            }
        }
        if (items.isEmpty()) return false

        appContext = app
        mode = targetMode
        reading = entries
        parts = queuedParts
        fullTrack = sheikhTrack
        sourceLabel = if (sheikhTrack) {
            "Sheikh Mishary Rashid Alafasy"
        } else {
            "Hisn al-Muslim / source-matched dua recordings"
        }
        // Empty for the full track, since parts stays empty.
        currentEntryId = parts.firstOrNull()?.let { entries.getOrNull(it.entryIndex)?.id }.orEmpty()
        activeCategory = category
        // A single-entry collection marks that entry as the focused one.
        activeFocusId = entries.singleOrNull()?.id.orEmpty()
        val created = ExoPlayer.Builder(app).build()
        owner = created
        created.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Callbacks from a replaced player are ignored so they cannot touch the new
                // session.
                if (owner !== created) return
                currentEntryId = if (fullTrack) "" else
                    reading.getOrNull(parts.getOrNull(created.currentMediaItemIndex)?.entryIndex ?: -1)?.id.orEmpty()
                refreshService(app)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (owner !== created) return
                if (playbackState == Player.STATE_READY) refreshService(app)
                else if (playbackState == Player.STATE_ENDED) stop(app)
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("AdhkarSession", "Offline recording failed", error)
                if (owner === created) stop(app)
            }
        })
        created.setMediaItems(items)
        created.prepare()
        created.play()
        launchService(app)
        return true
    }

    fun resume(context: Context) {
        val activePlayer = owner ?: return
        activePlayer.play()
        launchService(context)
    }

    fun toggle(context: Context) {
        owner?.let { if (it.playWhenReady) it.pause() else it.play() }
        refreshService(context)
    }

    fun seekTo(position: Long) { owner?.seekTo(position.coerceAtLeast(0L)) }

    fun next() {
        owner?.let { if (it.hasNextMediaItem()) it.seekToNextMediaItem() }
    }

    fun stop(context: Context) {
        closePlayer()
        runCatching { context.stopService(Intent(context, AdhkarVoiceService::class.java)) }
    }

    private fun closePlayer() {
        val old = owner
        // Cleared before stop and release, so callbacks fired meanwhile fail the owner check.
        owner = null
        old?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        parts = emptyList()
        reading = emptyList()
        mode = ""
        fullTrack = false
        sourceLabel = ""
        currentEntryId = ""
        activeCategory = ""
        activeFocusId = ""
        appContext = null
    }

    private fun launchService(context: Context) {
        runCatching {
            // The service is started in the foreground; a failure here is only logged and playback
            // continues.
            context.startForegroundService(
                Intent(context, AdhkarVoiceService::class.java).setAction(AdhkarVoiceService.ACTION_REFRESH),
            )
        }.onFailure { Log.w("AdhkarSession", "Unable to start persistent media notification", it) }
    }

    internal fun refreshService(context: Context) {
        // Never starts the service once the session has ended.
        if (owner == null) return
        runCatching {
            context.startService(
                Intent(context, AdhkarVoiceService::class.java).setAction(AdhkarVoiceService.ACTION_REFRESH),
            )
        }.onFailure { Log.w("AdhkarSession", "Notification refresh unavailable", it) }
    }

    var sourceLabel: String = ""
        private set
}
