/*
 * Sorts adhkar entries into dua categories by keyword matching on their titles, and builds lists
 * with audio from AdhkarLibrary data. categoryOf is the shared classifier: hisnForCategory filters
 * with it, and every string it returns appears in categories. The other builders join one loaded
 * set with chosen "hisn_" ids and keep only entries whose audioUrl is not blank. Each builder
 * calls AdhkarLibrary.load again on every call, passing the Activity through.
 */
package app.evbeto

import android.app.Activity

/** Groups adhkar entries into dua categories and curated collections. */
object AdhkarDuaCollections {
    /**
     * The display order here differs from the order in which categoryOf tests its branches; each
     * name categoryOf can return is listed.
     */
    val categories = listOf(
        "Sleeping & Waking",
        "Home & Daily Life",
        "Food & Drink",
        "Travel",
        "Worship & Prayer",
        "Protection & Safety",
        "Family & Wellbeing",
        "Other Duas"
    )

    /** Picks the category of the first keyword group found in the entry's title. */
    fun categoryOf(entry: AdhkarEntry): String {
        // Words are set apart by single spaces, so " eat" finds "eating" but not "death".
        val text = " " + entry.title.lowercase().replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
        // The leading space added to text lets the title's first word match, as in "Upon waking
        // up" becoming " upon waking up", which contains " waking".
        fun startsAWord(keyword: String) = text.contains(" $keyword")
        // Branches are tried in order and keywords match at the start of a word, so the first hit
        // wins: a title with both "night" and "travel" lands in Sleeping & Waking.
        return when {
            listOf("sleep", "waking", "bed", "dream", "night", "insomnia").any(::startsAWord) -> "Sleeping & Waking"
            listOf("travel", "journey", "vehicle", "transport", "riding", "traveler", "travelling").any(::startsAWord) -> "Travel"
            listOf("eat", "meal", "food", "drink", "sneez", "fast", "breakfast", "thirst", "rain", "wind").any(::startsAWord) -> "Food & Drink"
            // Keywords with two words, such as "remembrance after", can match only because runs of
            // punctuation were collapsed to single spaces.
            listOf("prayer", "pray", "salah", "salâh", "taslîm", "taslim", "masjid", "mosque", "wudu", "ablution", "tashahhud", "adhan", "athân", "athān", "prostrat", "worship", "remembrance after", "dhikr", "dhikr after", "sajda", "supplications at the start").any(::startsAWord) -> "Worship & Prayer"
            listOf("home", "house", "bathroom", "toilet", "undressing", "clothes", "dress", "entering home", "leaving home").any(::startsAWord) -> "Home & Daily Life"
            listOf("protection", "fear", "danger", "evil", "satan", "devil", "distress", "anxiety", "calamity", "hardship", "debt", "forgiveness", "repentance", "seeking refuge").any(::startsAWord) -> "Protection & Safety"
            listOf("family", "marriage", "child", "ill", "sick", "parents", "mother", "father", "wellbeing").any(::startsAWord) -> "Family & Wellbeing"
            else -> "Other Duas"
        }
    }

    /**
     * A blank category returns the fixed id list in the listed order. Any other category keeps
     * load order, filtered by categoryOf, capped at 70.
     */
    fun hisnForCategory(activity: Activity, category: String): List<AdhkarEntry> {
        val all = AdhkarLibrary.load(activity, "hisn")
        if (category.isBlank()) {
            val ids = listOf(1, 10, 11, 12, 13, 16, 18, 20, 21, 25, 53, 54, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 96, 103, 106, 143, 180, 181, 188, 206, 248, 250, 257, 261, 264)
            // Ids with no matching entry, or whose entry has a blank audioUrl, are dropped
            // silently rather than failing.
            return ids.mapNotNull { id -> all.find { it.id == "hisn_$id" && it.audioUrl.isNotBlank() } }
        }
        return all.filter { it.audioUrl.isNotBlank() && categoryOf(it) == category }.take(70)
    }

    fun afterSalah(activity: Activity): List<AdhkarEntry> {
        val salah = AdhkarLibrary.load(activity, "salah")
        val hisn = AdhkarLibrary.load(activity, "hisn")
        // The range 66..75 covers ten ids. Since distinctBy keeps the first occurrence, a salah
        // entry wins over a hisn entry with the same id.
        val hisnAfter = (66..75).mapNotNull { id -> hisn.find { it.id == "hisn_$id" && it.audioUrl.isNotBlank() } }
        return (salah + hisnAfter).distinctBy { it.id }
    }

    fun dhikrWithReferences(activity: Activity): List<AdhkarEntry> {
        val local = AdhkarLibrary.load(activity, "dhikr")
        val hisn = AdhkarLibrary.load(activity, "hisn")
        val refs = listOf(66, 69, 53, 96, 106, 261).mapNotNull { id -> hisn.find { it.id == "hisn_$id" && it.audioUrl.isNotBlank() } }
        return (local + refs).distinctBy { it.id }
    }

    fun recordedTasbihReference(activity: Activity, label: String): AdhkarEntry? {
        val dhikr = AdhkarLibrary.load(activity, "dhikr")
        // Titles must match exactly, including case. The first dhikr hit with audio returns early.
        dhikr.find { it.title == label && it.audioUrl.isNotBlank() }?.let { return it }
        // Unknown labels leave the whole function with null from inside the when, so hisn is never
        // loaded for them.
        val hisnId = when (label) {
            "Astaghfirullah" -> 66
            "Salawat" -> 53
            "Alhamdulillah" -> 69
            else -> return null
        }
        return AdhkarLibrary.load(activity, "hisn").find { it.id == "hisn_$hisnId" && it.audioUrl.isNotBlank() }
    }
}
