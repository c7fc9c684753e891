/*
 * The activity hands itself to AcademyScheduleCalendar.open, with false, when created.
 */
package app.evbeto

import android.app.Activity
import android.os.Bundle

class AcademyStudentClassesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AcademyScheduleCalendar.open(this, false)
    }
}
