/*
 * Shows the schedule calendar in this activity on creation, with the flag set to true.
 */
package app.evbeto

import android.app.Activity
import android.os.Bundle

class AcademyClassesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AcademyScheduleCalendar.open(this, true)
    }
}
