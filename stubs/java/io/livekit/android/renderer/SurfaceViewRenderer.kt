// Stand-in for the LiveKit Android SDK's video renderer (see stubs/java/io/livekit/android/LiveKit.kt):
// the camera tracks carry no media, so a tile is a plain dark box.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Color
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context) {
    init { setBackgroundColor(Color.rgb(52, 84, 74)) }
    fun release() {}
}
