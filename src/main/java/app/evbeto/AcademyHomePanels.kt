/*
 * Builds the Quran Academy home dashboards for teachers, admins and students by stacking cards
 * onto the page layout returned by StudioUI.page. Both teacher and student start with a greeting
 * profile card, then add cards whose placeholder text is replaced later by Academy.async
 * callbacks, plus tile grids built by teacherTools. Each host view is attached before its request
 * starts, so its place on screen stays fixed however late the response arrives. Each tile or
 * button carries a lambda that either navigates through AcademyBottomNavigation or starts an
 * activity with extras. Nothing is kept between calls: each call builds a fresh view tree.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object AcademyHomePanels {
    /**
     * Holds one cell for the plain grid drawn by tiles; onTap runs when the cell is clicked, and
     * icon is shown as text rather than as a drawing.
     */
    private data class Tile(val icon: String, val title: String, val hint: String, val onTap: () -> Unit)
    /**
     * Holds one cell for teacherTools: icon is a key handed to AcademyTeachingIcon, tint fills the
     * tile background, and ink colours both the icon and the hint line.
     */
    private data class TeachingTile(val icon: String, val title: String, val hint: String, val tint: Int, val ink: Int, val action: () -> Unit)

    /**
     * Screen changes from tiles go through AcademyBottomNavigation.navigate, while enter and the
     * materials screens call startActivity directly.
     */
    private fun open(a: Activity, type: Class<out Activity>) = AcademyBottomNavigation.navigate(a, type)

    /**
     * Every card built below is appended to the layout returned here, so cards appear in the order
     * they are created.
     */
    private fun homePage(a: Activity, title: String, subtitle: String, dark: Boolean): LinearLayout =
        StudioUI.page(a, title, subtitle)

    /**
     * Opens the live classroom for one class JSON object; org.json optString returns an empty
     * string for a missing key, so a class without id or title still launches with empty extras.
     */
    private fun enter(a: Activity, item: JSONObject) {
        val intent = Intent(a, AcademyLiveClassroomActivity::class.java)
        intent.putExtra("class_id", item.optString("id"))
        intent.putExtra("class_title", item.optString("title"))
        a.startActivity(intent)
    }

    /**
     * Parses an ISO-8601 timestamp with an offset, shifts it to the device zone and formats it as
     * weekday, day, month and 12-hour time with AM/PM. If parsing throws, for example on a value
     * without an offset, the fallback swaps the T separator for a space and keeps the first 16
     * characters, which drops the seconds and any offset.
     */
    private fun date(value: String): String = try {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("EEE, dd MMM · hh:mm a"))
    } catch (_: Exception) { value.replace('T', ' ').take(16) }

    /**
     * Draws the greeting card: a dark green gradient with an initial-letter avatar beside the
     * name, the role and a fixed academy tagline.
     */
    private fun profile(a: Activity, root: LinearLayout, name: String, role: String) {
        val card = StudioUI.card(a, root)
        card.background = HifzPremium.gradient(a, intArrayOf(0xFF053A30.toInt(), 0xFF126F54.toInt()), 0)
        card.elevation = StudioUI.dp(a, 3).toFloat()
        card.setPadding(StudioUI.dp(a, 18), StudioUI.dp(a, 18), StudioUI.dp(a, 18), StudioUI.dp(a, 18))
        val top = LinearLayout(a)
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        card.addView(top)
        val avatar = TextView(a)
        // The avatar takes the first character of the trimmed name and uppercases it, so "  amina"
        // shows "A"; an empty or blank name shows "Q".
        avatar.text = name.trim().take(1).ifBlank { "Q" }.uppercase()
        avatar.textSize = 26f
        avatar.setTypeface(null, Typeface.BOLD)
        avatar.gravity = Gravity.CENTER
        avatar.setTextColor(Color.WHITE)
        avatar.background = AcademyVisual.rounded(0xFFDAB970.toInt(), 50, null, 0, a)
        top.addView(avatar, LinearLayout.LayoutParams(StudioUI.dp(a, 64), StudioUI.dp(a, 64)))
        val details = LinearLayout(a)
        details.orientation = LinearLayout.VERTICAL
        details.setPadding(StudioUI.dp(a, 14), 0, 0, 0)
        top.addView(details)
        details.addView(StudioUI.text(a, "Assalamu Alaikum, $name", 21f, true, Color.WHITE))
        details.addView(StudioUI.text(a, role, 13f, false, 0xFFE5D7AE.toInt()))
        details.addView(StudioUI.text(a, "Quran Academy · Learning & Teaching", 12f, false, 0xFFD4EDE0.toInt()))
    }

    /**
     * Lays out Tile items in rows of `columns` cells inside one titled card, with every cell fixed
     * at 108dp high.
     */
    private fun tiles(a: Activity, root: LinearLayout, title: String, data: List<Tile>) {
        val card = StudioUI.card(a, root)
        card.addView(StudioUI.text(a, title, 18f, true, AcademyVisual.forest))
        // Wide screens of 700dp or more get three columns; narrower screens get two.
        val columns = if (a.resources.configuration.screenWidthDp >= 700) 3 else 2
        // The outer loop steps by the column count. For example, five items in two columns start
        // rows at indices 0, 2 and 4, and the last row holds a single tile.
        for (i in data.indices step columns) {
            val row = LinearLayout(a)
            row.orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = StudioUI.dp(a, 8)
            card.addView(row, params)
            // minOf stops the final row at the end of the list instead of reading past it.
            for (j in i until minOf(i + columns, data.size)) {
                val item = data[j]
                val tile = LinearLayout(a)
                tile.orientation = LinearLayout.VERTICAL
                tile.setPadding(StudioUI.dp(a, 12), StudioUI.dp(a, 8), StudioUI.dp(a, 6), StudioUI.dp(a, 4))
                tile.background = AcademyVisual.rounded(0xFFF7FAF5.toInt(), 14, 0xFFD8E6D8.toInt(), 1, a)
                tile.isClickable = true
                tile.isFocusable = true
                tile.setOnClickListener { item.onTap() }
                // Zero width with weight 1 shares the row evenly among the tiles actually in it,
                // so a short last row stretches its tiles wider.
                val tileParams = LinearLayout.LayoutParams(0, StudioUI.dp(a, 108), 1f)
                // Only tiles after the first in a row get a left gap, so the row stays flush with
                // the card edge.
                if (j > i) tileParams.leftMargin = StudioUI.dp(a, 8)
                row.addView(tile, tileParams)
                tile.addView(StudioUI.text(a, item.icon, 21f, true, AcademyVisual.teal))
                tile.addView(StudioUI.text(a, item.title, 15f, true, AcademyVisual.forest))
                tile.addView(StudioUI.text(a, item.hint, 11.5f, false, AcademyVisual.muted))
            }
        }
    }

    /**
     * Builds the teacher home. admin adds the password card and the teacher-account tiles, and it
     * changes the page title and the role label.
     */
    fun teacher(a: Activity, name: String, admin: Boolean, createTeacher: () -> Unit, createStudent: () -> Unit,
                students: () -> Unit, logout: () -> Unit) {
        val root = homePage(a, if (admin) "Academy Dashboard" else "Teacher Dashboard", "Classes · People · Progress", true)
        profile(a, root, name, if (admin) "Master Admin & Teacher" else "Quran Teacher")
        if (admin) {
            val passwordCard = StudioUI.card(a, root)
            passwordCard.addView(StudioUI.text(a, "Admin Password Center", 20f, true, AcademyVisual.forest))
            passwordCard.addView(StudioUI.text(a,
                "Secure your own account or set a new temporary password for a student. Previous passwords cannot be retrieved.",
                13.5f, false, AcademyVisual.muted))
            StudioUI.button(a, passwordCard, "Change My Admin Password") {
                (a as? AcademyDashboardActivity)?.openPasswordSettings()
            }
            StudioUI.button(a, passwordCard, "Manage Student Passwords", false) { students() }
        }

        val status = StudioUI.card(a, root)
        val statusText = StudioUI.text(a, "Loading classes and students…", 14f, true, AcademyVisual.forest)
        status.addView(statusText)
        // Fetches overview counts with the stored token. On failure the status line shows a fixed
        // message; on success it shows three counts.
        Academy.async(a, "teacher/overview", "GET", null, Academy.token(a), {
            statusText.text = "Your Academy overview is unavailable"
        }) { response ->
            val studentStats = response.optJSONObject("students") ?: JSONObject()
            val classes = response.optJSONObject("classes") ?: JSONObject()
            // For example, batches 3, students.total 20 and classes.live_classes 1 render as "3
            // Batches · 20 Students · 1 Live".
            statusText.text = "${response.optInt("batches")} Batches  ·  ${studentStats.optInt("total")} Students  ·  ${classes.optInt("live_classes")} Live"
        }

        // A mutable list lets the admin-only tiles come before the two student tiles shared with
        // non-admin teachers.
        val teacherTiles = mutableListOf<TeachingTile>()
        if (admin) {
            teacherTiles += TeachingTile("teacher_add", "Create Teacher", "Username · Password", 0xFFDBF2E5.toInt(),
                0xFF23754A.toInt()) { createTeacher() }
            teacherTiles += TeachingTile("teacher_manage", "Teacher Accounts", "Edit · Reset password", 0xFFE4ECFA.toInt(),
                0xFF27558D.toInt()) { AcademyAdminAccountsPanel(a).showTeachers() }
        }
        teacherTiles += TeachingTile("student_add", "Create Student", "Login · Activation code", 0xFFFFEFD9.toInt(),
            0xFF9A641E.toInt()) { createStudent() }
        teacherTiles += TeachingTile("student_manage", "Student Accounts", "Edit · Reset password", 0xFFF2E6F7.toInt(),
            0xFF764F90.toInt()) { students() }
        teacherTools(a, root, teacherTiles,
            heading = "Account Management",
            subheading = "Create, manage and recover teacher & student logins")

        // The "assignments" and "marks" tiles both open AcademyAssignmentsActivity; only their
        // labels and colours differ.
        teacherTools(a, root, listOf(
            TeachingTile("classes", "My Classes", "Schedule & live lessons", 0xFFE5F0FF.toInt(),
                0xFF215EAC.toInt()) { open(a, AcademyClassesActivity::class.java) },
            TeachingTile("students", "Students", "Profiles & learning", 0xFFE4F5E8.toInt(),
                0xFF23754A.toInt()) { students() },
            TeachingTile("batches", "Batches", "Manage teaching groups", 0xFFFFEED5.toInt(),
                0xFFA65A15.toInt()) { open(a, AcademyBatchesActivity::class.java) },
            TeachingTile("messages", "Messages", "Private & batch groups", 0xFFF0E8FA.toInt(),
                0xFF7045A4.toInt()) { open(a, AcademyChatsActivity::class.java) },
            TeachingTile("assignments", "Assignments & Tests", "Ayahs · Qaida · Due dates", 0xFFFFE7C8.toInt(),
                0xFFB36C13.toInt()) { open(a, AcademyAssignmentsActivity::class.java) },
            TeachingTile("marks", "Marks & Reports", "Score · Feedback · Progress", 0xFFE2F2F5.toInt(),
                0xFF197D89.toInt()) { open(a, AcademyAssignmentsActivity::class.java) },
            TeachingTile("quran", "Quran Materials", "Indo-Pak or default", 0xFFDDF3EF.toInt(),
                0xFF0D766B.toInt()) { materials(a, "quran") },
            TeachingTile("qaida", "Qaida Materials", "Noorani or interactive", 0xFFFFE5E8.toInt(),
                0xFFA74361.toInt()) { materials(a, "qaida") }
        ), "Teaching Tools", "Your classroom, books and students")

        val plannerCard = StudioUI.card(a, root)
        plannerCard.addView(StudioUI.text(a, "Classes & Timetable", 20f, true, AcademyVisual.forest))
        plannerCard.addView(StudioUI.text(a,
            "Your scheduled Quran lessons stay together inside this card.",
            12f, false, AcademyVisual.muted))
        StudioUI.button(a, plannerCard, "＋ Create Batch & Schedule Classes") {
            open(a, AcademyBatchPlannerActivity::class.java)
        }
        StudioUI.button(a, plannerCard, "View Calendar & Timetable", false) {
            open(a, AcademyClassesActivity::class.java)
        }

        // This host sits inside the planner card below its two buttons, and the request callback
        // clears and refills it in place.
        val classHost = LinearLayout(a)
        classHost.orientation = LinearLayout.VERTICAL
        plannerCard.addView(classHost)
        classHost.addView(StudioUI.text(a, "Checking schedule…", 13f, false, AcademyVisual.muted))
        // On error, the schedule placeholder is replaced by the error text supplied by
        // Academy.async.
        Academy.async(a, "teacher/classes", "GET", null, Academy.token(a), { error: String ->
            classHost.removeAllViews()
            classHost.addView(StudioUI.text(a, error, 13f))
        }) { response ->
            classHost.removeAllViews()
            val all = response.optJSONArray("classes") ?: JSONArray()
            // Keeps only live or scheduled classes and sorts live ones first, because false orders
            // before true. Ties are broken by start_at compared as text, and at most four are
            // shown. For example, states scheduled 10:00, live and scheduled 09:00 order as live,
            // then 09:00, then 10:00.
            val upcoming = (0 until all.length()).mapNotNull { all.optJSONObject(it) }
                .filter { it.optString("state") in listOf("live", "scheduled") }
                .sortedWith(compareBy<JSONObject> { it.optString("state") != "live" }
                    .thenBy { it.optString("start_at") })
                .take(4)
            // When the filter leaves nothing, a hint pointing to batch creation takes the place of
            // the list.
            if (upcoming.isEmpty()) classHost.addView(StudioUI.text(a,
                "No classes yet. Tap Create Batch, choose students and schedule a lesson.",
                13.5f, false, AcademyVisual.muted))
            upcoming.forEach { item ->
                val row = LinearLayout(a)
                row.orientation = LinearLayout.VERTICAL
                row.background = AcademyVisual.rounded(0xFFF0F7F2.toInt(), 14, 0xFFD9E8DC.toInt(), 1, a)
                row.setPadding(StudioUI.dp(a, 10), StudioUI.dp(a, 10), StudioUI.dp(a, 10), StudioUI.dp(a, 10))
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.topMargin = StudioUI.dp(a, 9)
                classHost.addView(row, params)
                row.addView(StudioUI.text(a, item.optString("title"), 16f, true, AcademyVisual.forest))
                row.addView(StudioUI.text(a,
                    item.optString("batch_title") + " · " + item.optInt("student_count") + " students",
                    12.5f, false, AcademyVisual.muted))
                row.addView(StudioUI.text(a, date(item.optString("start_at")), 12.5f))
                val countdown = StudioUI.text(a, "", 16f, true, AcademyVisual.teal)
                row.addView(countdown)
                // AcademyClassCountdown drives the empty countdown label from the class start and
                // end times and its live flag.
                AcademyClassCountdown.bind(a, countdown,
                    item.optString("start_at"), item.optString("end_at"), item.optString("state") == "live")
                // The label reflects whether the class is live, but both cases open the same live
                // classroom through enter.
                StudioUI.button(a, row,
                    if (item.optString("state") == "live") "Enter Live Class" else "Open / Start Class") {
                    enter(a, item)
                }
            }
        }
    }

    /**
     * Opens the teaching materials screen with a category extra; the callers pass "quran" or
     * "qaida".
     */
    private fun materials(a: Activity, type: String) {
        a.startActivity(
            Intent(a, AcademyTeachingMaterialsActivity::class.java).putExtra("category", type)
        )
    }

    /**
     * Renders teaching actions as a grid of tiles: three columns on wide screens, two otherwise.
     */
    private fun teacherTools(
        a: Activity,
        root: LinearLayout,
        items: List<TeachingTile>,
        heading: String = "Teaching Tools",
        subheading: String = "Your classroom, books and students"
    ) {
        // Each call adds one card with its own heading, so the same grid builder serves both the
        // teacher and student dashboards.
        val card = StudioUI.card(a, root)
        card.addView(StudioUI.text(a, heading, 20f, true, AcademyVisual.forest))
        card.addView(StudioUI.text(a, subheading, 13f, false, AcademyVisual.muted))
        // Uses the same 700dp breakpoint as tiles, and the row stepping below follows the same
        // pattern.
        val columns = if (a.resources.configuration.screenWidthDp >= 700) 3 else 2
        for (index in items.indices step columns) {
            val row = LinearLayout(a)
            row.orientation = LinearLayout.HORIZONTAL
            val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rowParams.topMargin = StudioUI.dp(a, 10)
            card.addView(row, rowParams)
            for (cell in index until minOf(index + columns, items.size)) {
                val item = items[cell]
                val tile = LinearLayout(a)
                tile.orientation = LinearLayout.VERTICAL
                tile.gravity = Gravity.CENTER_VERTICAL
                tile.setPadding(StudioUI.dp(a, 14), StudioUI.dp(a, 12),
                    StudioUI.dp(a, 12), StudioUI.dp(a, 12))
                tile.background = AcademyVisual.rounded(item.tint, 22, null, 0, a)
                tile.isClickable = true
                tile.isFocusable = true
                // Screen readers announce the title and hint together, since the icon itself
                // carries no text.
                tile.contentDescription = "${item.title}, ${item.hint}"
                tile.setOnClickListener { item.action() }
                // Tiles are 150dp high, taller than in tiles, to fit the 52dp icon above two lines
                // of text.
                val params = LinearLayout.LayoutParams(0, StudioUI.dp(a, 150), 1f)
                // marginStart follows the layout direction, so in right-to-left layouts the gap
                // falls on the correct side.
                if (cell > index) params.marginStart = StudioUI.dp(a, 10)
                row.addView(tile, params)

                // The icon is drawn by AcademyTeachingIcon from the item's key and ink colour, on
                // a rounded, mostly opaque white backing so it stands out against the tinted tile.
                val icon = AcademyTeachingIcon(a, item.icon, item.ink)
                icon.background = AcademyVisual.rounded(0xDFFFFFFF.toInt(), 16, null, 0, a)
                icon.setPadding(StudioUI.dp(a, 9), StudioUI.dp(a, 9),
                    StudioUI.dp(a, 9), StudioUI.dp(a, 9))
                tile.addView(icon, LinearLayout.LayoutParams(StudioUI.dp(a, 52), StudioUI.dp(a, 52)))
                val title = StudioUI.text(a, item.title, 17f, true, AcademyVisual.forest)
                val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                titleParams.topMargin = StudioUI.dp(a, 9)
                tile.addView(title, titleParams)
                tile.addView(StudioUI.text(a, item.hint, 12f, false, item.ink))
            }
        }
    }

    /**
     * Builds the student home: profile, next class, progress summary, two tile grids and a closing
     * note.
     */
    fun student(a: Activity, name: String, homework: () -> Unit, logout: () -> Unit) {
        val root = homePage(a, "Student Dashboard", "Learn · Recite · Progress", false)
        profile(a, root, name, "Quran Student")

        // The next-class and progress cards are both created before the request, so one response
        // can fill both in place.
        val nextClass = StudioUI.card(a, root, 0xFFE8F4EC.toInt())
        nextClass.addView(StudioUI.text(a, "My Next Class", 20f, true, AcademyVisual.forest))
        nextClass.addView(StudioUI.text(a,
            "Your classroom, teacher and next lesson", 12.5f, false, AcademyVisual.muted))
        val nextClassHost = LinearLayout(a)
        nextClassHost.orientation = LinearLayout.VERTICAL
        nextClass.addView(nextClassHost)
        nextClassHost.addView(StudioUI.text(a,
            "Checking your class invitations…", 13f, false, AcademyVisual.muted))

        val progressCard = StudioUI.card(a, root, 0xFFFFF5E2.toInt())
        progressCard.addView(StudioUI.text(a, "My Learning Progress", 19f, true, AcademyVisual.forest))
        val progressText = StudioUI.text(a, "Learning records loading…", 14f, true, AcademyVisual.teal)
        progressCard.addView(progressText)
        // One dashboard request supplies classes, assignments and progress. On error only the
        // next-class host changes, and the progress line keeps its loading text.
        Academy.async(a, "student/dashboard", "GET", null, Academy.token(a), { error: String ->
            nextClassHost.removeAllViews()
            nextClassHost.addView(StudioUI.text(a, error, 13f))
        }) { response ->
            nextClassHost.removeAllViews()
            val array = response.optJSONArray("classes") ?: JSONArray()
            // Unlike the teacher list, no state filter is applied here. Classes are ordered live
            // first, then by start_at as text, and only the first one is shown.
            val classes = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .sortedWith(compareBy<JSONObject> { it.optString("state") != "live" }
                    .thenBy { it.optString("start_at") })
            if (classes.isEmpty()) {
                nextClassHost.addView(StudioUI.text(a,
                    "No class assigned yet. Your teacher adds you to a batch automatically.",
                    14f, false, AcademyVisual.muted))
            } else {
                // Indexing is sound here because this branch runs only for a non-empty list.
                val active = classes[0]
                val live = active.optString("state") == "live"
                nextClassHost.addView(StudioUI.text(a,
                    active.optString("title"), 19f, true, AcademyVisual.forest))
                nextClassHost.addView(StudioUI.text(a,
                    active.optString("batch_title", "My Quran Group"),
                    13f, false, AcademyVisual.teal))
                nextClassHost.addView(StudioUI.text(a,
                    date(active.optString("start_at")), 13f))
                val countdown = StudioUI.text(a, "", 19f, true, AcademyVisual.teal)
                nextClassHost.addView(countdown)
                AcademyClassCountdown.bind(a, countdown,
                    active.optString("start_at"), active.optString("end_at"), live)
                // The status line and the button label both switch on the same live flag taken
                // from the first class.
                nextClassHost.addView(StudioUI.text(a,
                    if (live) "● Live Now" else "Waiting for Teacher", 13.5f, true,
                    if (live) AcademyVisual.teal else AcademyVisual.muted))
                StudioUI.button(a, nextClassHost,
                    if (live) "Join Live Class" else "Open Class & Wait") { enter(a, active) }
            }
            // Counts are just array lengths, and missing arrays count as 0. For example, 3
            // assignments and 5 progress entries read "3 homework items · 5 progress records".
            val assignmentCount = (response.optJSONArray("assignments") ?: JSONArray()).length()
            val progressCount = (response.optJSONArray("progress") ?: JSONArray()).length()
            progressText.text = "$assignmentCount homework items  ·  $progressCount progress records"
        }

        // Reuses the teaching-tile grid with student headings. The homework and progress tiles
        // both open AcademyAssignmentsActivity.
        teacherTools(a, root, listOf(
            TeachingTile("classes", "My Classes", "Today & upcoming", 0xFFE5F0FF.toInt(),
                0xFF215EAC.toInt()) { open(a, AcademyStudentClassesActivity::class.java) },
            TeachingTile("messages", "Messages", "Teacher & class group", 0xFFF1E7FA.toInt(),
                0xFF7045A4.toInt()) { open(a, AcademyChatsActivity::class.java) },
            TeachingTile("assignments", "Homework", "My assignments", 0xFFFFE7C8.toInt(),
                0xFFB36C13.toInt()) { open(a, AcademyAssignmentsActivity::class.java) },
            TeachingTile("marks", "My Progress", "Marks & feedback", 0xFFE2F2F5.toInt(),
                0xFF197D89.toInt()) { open(a, AcademyAssignmentsActivity::class.java) }
        ), "My Learning", "Classes, homework, messages and progress")

        teacherTools(a, root, listOf(
            TeachingTile("quran", "Quran Reader", "Read & practise", 0xFFDDF3EF.toInt(),
                0xFF0D766B.toInt()) { open(a, ReciterStudioActivity::class.java) },
            TeachingTile("qaida", "Interactive Qaida", "Audio · Letters · Tajweed", 0xFFFFE5E8.toInt(),
                0xFFA74361.toInt()) { open(a, QaidaActivity::class.java) },
            TeachingTile("qaida", "Original Noorani Qaida", "Complete book · Offline", 0xFFF5E8D6.toInt(),
                0xFF93631C.toInt()) {
                // Opens the materials screen with the guest_materials flag and no category extra,
                // unlike the teacher materials helper.
                a.startActivity(Intent(a, AcademyTeachingMaterialsActivity::class.java)
                    .putExtra("guest_materials", true))
            }
        ), "Study Anytime", "Learn on your own between classes")

        // A plain text card closes the page, pointing students to the side menu for account
        // settings.
        val note = StudioUI.card(a, root)
        note.addView(StudioUI.text(a,
            "Your teacher assigns each class. Open the side menu for password and fingerprint settings.",
            13f, false, AcademyVisual.muted))
    }
}
