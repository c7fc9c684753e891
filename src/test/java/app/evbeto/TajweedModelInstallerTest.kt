/*
 * Robolectric tests of TajweedModelInstallerActivity's install flow, driven through the text on
 * its screen. Each test builds the activity with open(), presses buttons by label with click() and
 * checks labels with shows(). Both helpers run the looper after the action. The first test reads
 * the DownloadManager request through its shadow, using the id the activity keeps in the
 * "tajweed_model_install" preferences. It then finishes that download with a file of the wrong
 * size.
 */
package app.evbeto

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TajweedModelInstallerTest {
    private fun open() = Robolectric.buildActivity(TajweedModelInstallerActivity::class.java).setup().get().also { Screens.idle(100) }
    private fun TajweedModelInstallerActivity.model() =
        File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tajweed_model/muaalem_tajweed_int8.onnx")
    private fun TajweedModelInstallerActivity.click(text: String) { Screens.find(window.decorView, text)!!.performClick(); Screens.idle(100) }
    private fun TajweedModelInstallerActivity.shows(text: String) = Screens.find(window.decorView, text) != null

    @Test fun downloadGoesThroughDownloadManagerAndAFileOfTheWrongSizeIsRefused() {
        val a = open()
        // The phone has 1.2 GB free where the model goes.
        ShadowStatFs.registerStats(a.model().parentFile!!, 300_000, 300_000, 300_000)
        a.click("Install / Resume on Wi-Fi")
        assertTrue(a.shows("Downloading…"))
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(dm.getRequest(a.getSharedPreferences("tajweed_model_install", 0).getLong("download_id", -1)))
        assertEquals(TajweedModelInstallerActivity.URL, request.uri.toString())
        assertEquals(a.model().absolutePath, request.destination.path)
        // Both must be false, so the download waits for an unmetered network and does not run
        // while roaming.
        assertFalse(request.allowedOverMetered || request.allowedOverRoaming)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "EvbeTo-ModelInstaller/1.0" })

        // The download ends with a file that is not the model's exact size.
        a.model().writeBytes(ByteArray(1 shl 20))
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // This gives the activity 1.5 s of looper time to handle the finished download before the
        // checks.
        Screens.idle(1_500)
        assertTrue(a.shows("Model file absent or incomplete."))
        assertFalse(a.getSharedPreferences("tajweed_model_install", 0).getBoolean("verified", false))
        a.click("Run on-phone ONNX session test")
        assertTrue(a.shows("The original model must be verified before testing."))
    }

    /**
     * No stats are registered here, so the shadowed StatFs reports zero blocks where the model
     * goes.
     */
    @Test fun installRefusesWithoutRoomForTheModel() {
        val a = open()
        a.click("Install / Resume on Wi-Fi")
        assertTrue(a.shows("Insufficient phone storage for verified model installation."))
        // A request count of 0 shows that the refusal comes before anything is enqueued.
        assertEquals(0, shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
    }
}
