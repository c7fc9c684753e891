// Stand-in for the LiveKit Android SDK's audio handling (see stubs/java/io/livekit/android/LiveKit.kt):
// the room starts its handler on connect and stops it on disconnect.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

interface AudioHandler {
    fun start()
    fun stop()
}

/** Audio output routing through Twilio's AudioSwitch (the real library). */
class AudioSwitchHandler(private val context: Context) : AudioHandler {
    var audioDeviceChangeListener: ((audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit)? = null
    private var switch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = switch?.availableAudioDevices.orEmpty()
    val selectedAudioDevice: AudioDevice? get() = switch?.selectedAudioDevice

    override fun start() {
        if (switch != null) return
        switch = AudioSwitch(context).also {
            it.start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
            it.activate()
        }
    }

    override fun stop() {
        switch?.stop()
        switch = null
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        switch?.selectDevice(audioDevice)
    }
}
