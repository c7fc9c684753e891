/*
 * Starts the word guide activity with the "page" extra clamped to 1..604; for example, 0 becomes 1
 * and 700 becomes 604.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent

// -- Word guide ----------------------------------------------------------

object AcademyWordGuide {
    fun open(activity: Activity, page: Int) {
        activity.startActivity(
            Intent(activity, AcademyWordGuideActivity::class.java)
                .putExtra("page", page.coerceIn(1, 604)),
        )
    }
}
