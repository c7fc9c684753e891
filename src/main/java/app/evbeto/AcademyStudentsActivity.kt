/*
 * The activity shows the students panel by calling AcademyStudentsPanel.showStudents when created.
 */
package app.evbeto

import android.app.Activity
import android.os.Bundle

class AcademyStudentsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); AcademyStudentsPanel(this).showStudents() }
}
