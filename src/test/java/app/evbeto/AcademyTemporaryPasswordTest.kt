package app.evbeto

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A teacher signed in with a temporary password: the Academy frame leads only to changing it. */
@RunWith(RobolectricTestRunner::class)
class AcademyTemporaryPasswordTest {
    @Test
    fun barAndMenuLeadOnlyToThePasswordChange() {
        AcademyFixture.teacher().use()
        val home = AcademyFixture.open<AcademyDashboardActivity>()
        val shown = { label: String -> Screens.find(home.window.decorView, label) != null }
        assertTrue(shown("Secure Your Account") && shown("Home") && !shown("Students") && !shown("Batches"))
        Screens.find(home.window.decorView, "☰  Menu")!!.performClick()
        assertTrue(shown("Change Password") && shown("Sign Out") && !shown("Biometric Sign-In"))
    }
}
