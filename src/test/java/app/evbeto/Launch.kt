package app.evbeto

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app under Robolectric, clicks views by their text, prints the visible texts and saves a PNG.
 * Not matched by Surefire's default includes, so plain `mvn test` skips it.
 *   mvn -q test -Dtest=Launch [-Dstart=MainActivity] [-Dextras="key=text;n=int:5;id=long:7;flag=bool:true"] [-Dstubs=name,other]
 *       [-Dclick="Text,Other"] [-Dwait=1500] [-Dpng=target/screen.png] [-Dqualifiers=w411dp-h891dp-xhdpi]
 *       [-Dgrant=RECORD_AUDIO,CAMERA] (runtime permissions the user has allowed)
 *       [-Dlocation=51.5074,-0.1278] (the device's location: allowed, network location on, a fresh fix there)
 * Each click is followed by -Dwait milliseconds of the main looper (default 500), so that answers from
 * worker threads arrive; a click that starts another activity carries on in that activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("grant")?.split(',')?.filter { it.isNotBlank() }?.let { names ->
            shadowOf(app).grantPermissions(*names.map { if ('.' in it) it.trim() else "android.permission.${it.trim()}" }.toTypedArray())
        }
        System.getProperty("location")?.split(',')?.map { it.trim().toDouble() }?.let { (lat, lon) ->
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 30f; time = System.currentTimeMillis()
            })
        }
        val name = System.getProperty("start")
        val intent = if (name.isNullOrBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity in the manifest")
        } else {
            Intent().setClassName(app, if ('.' in name) name else "${app.packageName}.$name")
        }
        System.getProperty("extras")?.split(';')?.filter { '=' in it }?.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2).map { it.trim() }
            when {
                value.startsWith("int:") -> intent.putExtra(key, value.removePrefix("int:").toInt())
                value.startsWith("long:") -> intent.putExtra(key, value.removePrefix("long:").toLong())
                value.startsWith("bool:") -> intent.putExtra(key, value.removePrefix("bool:").toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        System.getProperty("stubs")?.split(',')?.filter { it.isNotBlank() }?.let { Stubs.start(*it.map(String::trim).toTypedArray()) }
        val wait = System.getProperty("wait", "500").toLong()
        @Suppress("UNCHECKED_CAST")
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
        Screens.idle(wait)
        System.getProperty("click")?.split(',')?.filter { it.isNotBlank() }?.forEach { text ->
            val v = Screens.find(activity.window.decorView, text.trim()) ?: Screens.find(activity.window.decorView, text.trim(), partial = true)
                ?: error("no view with text '$text'")
            // As a touch does, the tap reaches the nearest clickable view holding the text.
            (generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v).performClick()
            Screens.idle(wait)
            System.err.println("clicked '$text'")
            shadowOf(activity).peekNextStartedActivity()?.component?.let { next ->
                val started = shadowOf(activity).nextStartedActivity
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(next.className) as Class<out Activity>, started).setup().get()
                Screens.idle(wait)
                System.err.println("opened ${next.className}")
            }
        }
        System.err.println("showing ${activity.javaClass.name}; visible texts:")
        Screens.texts(activity.window.decorView).forEach { System.err.println("  $it") }
        val png = File(System.getProperty("png", "target/screen.png"))
        Screens.savePng(activity, png)
        System.err.println("screenshot: ${png.absolutePath}")
    }
}
