/*
 * Opens the class chat inbox by handing itself to AcademyChatsPanel on creation.
 */
package app.evbeto

import android.app.Activity
import android.os.Bundle

class AcademyChatsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AcademyChatsPanel(this).showInbox()
    }
}
