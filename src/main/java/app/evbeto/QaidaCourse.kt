/*
 * Loads a Qaida course from bundled JSON assets when constructed and exposes lookups and quizzes
 * over it. The init block parses letters, the hamza entry and lessons first, checks their shape,
 * then builds three audio maps. Each audio path is kept only if the local isAvailable check
 * accepts it, so the lookup methods can return paths without checking them again. recordingFor,
 * letterFor and articulationFor map a lesson example to a letter or recording. questionSet builds
 * repeatable multiple-choice questions from a lesson's examples.
 */
package app.evbeto

import android.content.Context
import org.json.JSONObject
import java.text.Normalizer
import java.util.Random

class QaidaCourse(context: Context) {
    val letters: List<QaidaLetter>
    val hamza: QaidaLetter
    val lessons: List<QaidaLesson>
    val quranAudio: Map<String, QaidaQuranAudio>
    val humanSource: String
    val letterAudio: Map<String, String>
    val drillAudio: Map<String, String>
    /**
     * Each match is one base letter from the listed code-point ranges plus all combining marks
     * after it. Group 1 is the letter and group 2 is its marks, which is what articulationFor
     * filters on.
     */
    private val articulationUnit = Regex("([\\u0621-\\u063A\\u0641-\\u064A\\u0671])(\\p{M}*)")

    init {
        val root = JSONObject(
            context.assets.open("qaida_original_17_lessons.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        )
        letters = run {
            val array = root.getJSONArray("letters")
            (0 until array.length()).map { parseLetter(array.getJSONObject(it)) }
        }
        hamza = parseLetter(root.getJSONObject("hamza"))
        lessons = run {
            val lessonsArray = root.getJSONArray("lessons")
            (0 until lessonsArray.length()).map { lessonIndex ->
                val lessonObject = lessonsArray.getJSONObject(lessonIndex)
                val examplesArray = lessonObject.getJSONArray("examples")
                val examples = (0 until examplesArray.length()).map { exampleIndex ->
                    val obj = examplesArray.getJSONObject(exampleIndex)
                    QaidaExample(
                        obj.getString("arabic"),
                        obj.getString("english"),
                        obj.getString("urdu"),
                        obj.getString("voice"),
                        obj.getString("group"),
                        obj.optString("hint"),
                        obj.optString("descriptionArabic")
                    )
                }
                QaidaLesson(
                    lessonObject.getInt("id"),
                    lessonObject.getString("titleEnglish"),
                    lessonObject.getString("titleUrdu"),
                    lessonObject.getString("titleArabic"),
                    lessonObject.getString("level"),
                    lessonObject.getString("explanationEnglish"),
                    lessonObject.getString("explanationUrdu"),
                    lessonObject.getString("goalEnglish"),
                    examples,
                    lessonObject.getString("explanationArabic"),
                    lessonObject.getString("goalArabic"),
                    lessonObject.getString("goalUrdu")
                )
            }
        }
        // Throws IllegalArgumentException unless there are exactly 17 lessons with ids 1..17 in
        // order and 28 letters. The quranAudio loop relies on this when it reads lessons[lesson -
        // 1].
        require(lessons.size == 17 && letters.size == 28 && lessons.indices.all { lessons[it].id == it + 1 })
        val audioPath = Regex("qaida_audio/(professional|professional_complete|quran_words)/[a-z0-9_]+\\.mp3")
        // A path counts as available only if it matches audioPath and the asset opens with more
        // than 512 bytes. An empty path, such as optString returns for a missing key, fails the
        // pattern. Any exception from openFd also gives false.
        fun isAvailable(path: String): Boolean {
            if (!audioPath.matches(path)) return false
            return try {
                context.assets.openFd(path).use { it.length > 512 }
            } catch (e: Exception) {
                false
            }
        }
        quranAudio = run {
            val references = JSONObject(
                context.assets.open("qaida_exact_word_audio_refs.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            ).getJSONObject("references")
            val loaded = mutableMapOf<String, QaidaQuranAudio>()
            val keys = references.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys take the form "lesson:example", with a 1-based lesson and a 0-based example
                // index. For example, "3:0" means lessons[2].examples[0]. Keys that are malformed
                // or out of range are skipped.
                val indexes = key.split(':')
                if (indexes.size != 2) continue
                val lesson = indexes[0].toIntOrNull() ?: continue
                val exampleIndex = indexes[1].toIntOrNull() ?: continue
                val expected = lessons.getOrNull(lesson - 1)?.examples?.getOrNull(exampleIndex) ?: continue
                val value = references.getJSONObject(key)
                // The stored Arabic text must equal the example's exactly, so a reference whose
                // text does not match the card is dropped.
                if (expected.arabic != value.optString("arabic")) continue
                val kind = value.optString("kind")
                if (kind != "word" && kind != "phrase") continue
                val clips = value.getJSONArray("clips")
                val parsedClips = (0 until clips.length()).map { clips.getString(it) }
                if (parsedClips.isEmpty() || !parsedClips.all { it.startsWith("asset:///") && isAvailable(it.removePrefix("asset:///")) }) continue
                // A "word" needs exactly one clip and text with no space. A "phrase" must contain
                // a space.
                if (kind == "word" && (parsedClips.size != 1 || expected.arabic.contains(' '))) continue
                if (kind == "phrase" && !expected.arabic.contains(' ')) continue
                loaded[key] = QaidaQuranAudio(
                    kind,
                    value.getInt("chapter"),
                    value.getInt("ayah"),
                    parsedClips.first(),
                    false,
                    parsedClips
                )
            }
            loaded
        }
        val manifest = JSONObject(
            context.assets.open("qaida_professional_audio_manifest.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        )
        humanSource = manifest.getString("reciter")
        val manifestLetters = manifest.getJSONObject("letters")
        letterAudio = run {
            // Letters whose manifest path is missing or unavailable are left out, so letterAudio
            // can have fewer than 28 entries.
            letters.mapNotNull { letter ->
                val path = manifestLetters.optString(letter.arabic)
                if (isAvailable(path)) letter.arabic to path else null
            }.toMap()
        }
        // The manifest drills are read before the extended file, so on a duplicate normalized key
        // the extended file's path wins.
        drillAudio = run {
            val objects = listOf(
                manifest.getJSONObject("drills"),
                JSONObject(context.assets.open("qaida_qamar_extended_audio.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
                    .getJSONObject("drills")
            )
            val loaded = mutableMapOf<String, String>()
            objects.forEach { drills ->
                val keys = drills.keys()
                while (keys.hasNext()) {
                    val text = keys.next()
                    val path = drills.optString(text)
                    if (isAvailable(path)) {
                        // Keys are stored NFC-normalized so that recordingFor can look them up.
                        loaded[Normalizer.normalize(text, Normalizer.Form.NFC)] = path
                    }
                }
            }
            loaded
        }
    }

    /** Quran audio reference for the given lesson and example index. */
    fun quranReference(lesson: Int, index: Int): QaidaQuranAudio? =
        quranAudio["$lesson:$index"]

    /**
     * Letter-style cards resolve through letterFor to letterAudio, and "quran_link" cards get no
     * recording here. Every other voice looks up drillAudio by the NFC form of the card text.
     */
    fun recordingFor(example: QaidaExample): String? =
        when (example.voice) {
            "letter", "letter_shape" ->
                letterFor(example)?.let { letterAudio[it.arabic] }
            "quran_link" -> null
            else ->
                drillAudio[Normalizer.normalize(example.arabic, Normalizer.Form.NFC)]
        }

    fun letterFor(sample: QaidaExample): QaidaLetter? {
        // Removes tatweel and surrounding whitespace before the exact match. If that finds no
        // letter, the hint is tried as a letter.
        val text = sample.arabic.replace("\u0640", "").trim()
        return letters.firstOrNull { it.arabic == text }
            ?: letters.firstOrNull { it.arabic == sample.hint }
    }

    private fun parseLetter(row: JSONObject) = QaidaLetter(
        row.getString("arabic"),
        row.getString("english"),
        row.getString("urdu"),
        row.getString("articulationEnglish"),
        row.getString("articulationUrdu"),
        row.getString("group"),
        row.getString("nameArabic"),
        row.getString("articulationArabic"),
        row.getString("articulationRegion")
    )

    // Resolves the letter whose articulation a single-word example drills, or null when
    // the lesson's rule does not pick out exactly one letter.
    fun articulationFor(sample: QaidaExample, lesson: Int): QaidaLetter? {
        // A card that is itself a letter, or whose hint names one, resolves here before any lesson
        // rule applies. Text containing whitespace then yields null.
        letterFor(sample)?.let { return it }
        if (sample.arabic.any { it.isWhitespace() }) return null
        val units = articulationUnit.findAll(Normalizer.normalize(sample.arabic, Normalizer.Form.NFC))
            .map { it.groupValues[1] to it.groupValues[2] }
            .toList()
        // The lesson number picks the rule. In lessons 4 and 5 a lone unit qualifies, or two units
        // where the second is a bare alif and the first carries fathatan. In lessons 10–11 the
        // units marked with U+0652 or U+06E1 count, and in lessons 12–15 those with shadda. In
        // both of those cases exactly one distinct base letter must remain. Any other lesson, or
        // no unique unit, returns null.
        val drilledUnit = when (lesson) {
            // A single unit, or one unit carrying fathatan followed by a bare alif.
            4, 5 -> units.singleOrNull()
                ?: units.firstOrNull()?.takeIf {
                    units.size == 2 && units.last() == ("ا" to "") && it.second.contains('ً')
                }
            10, 11 ->
                units.filter { it.second.any { mark -> mark == '\u0652' || mark == '\u06e1' } }
                    .distinctBy { it.first }.singleOrNull()
            in 12..15 ->
                units.filter { it.second.contains('ّ') }
                    .distinctBy { it.first }.singleOrNull()
            else -> null
        } ?: return null
        return when {
            // All hamza carrier forms map to the shared hamza entry.
            drilledUnit.first in setOf("ء", "أ", "إ", "ؤ", "ئ") -> hamza
            // An alif carrying a short vowel or tanween is treated as hamza. A plain alif falls
            // through to the letters lookup.
            drilledUnit.first in setOf("ا", "ٱ") && drilledUnit.second.any { it in "ًٌٍَُِ" } -> hamza
            else -> letters.firstOrNull { it.arabic == drilledUnit.first }
        }
    }

    /**
     * Falls back to the raw text when it is not one of the 28 letters.
     */
    private fun courseLetterName(arabic: String): String =
        letters.firstOrNull { it.arabic == arabic.replace("\u0640", "").trim() }
            ?.nameArabic ?: arabic

    /** Builds a five-question set when enough studied cards are available. */
    fun questionSet(lesson: QaidaLesson): List<QaidaQuestion> {
        val usefulExamples = lesson.examples.filter { it.arabic.isNotBlank() }
        // Fewer than four non-blank cards gives an empty list. The stricter check further down
        // needs five usable cards.
        if (usefulExamples.size < 4) return emptyList()

        // The seed is fixed per lesson, so the same lesson always yields the same questions in the
        // same order. For example, lesson 3 uses seed 411.
        val random = Random((lesson.id * 137).toLong())
        val distinctExamples = usefulExamples.distinctBy { it.arabic }
        val englishCounts = distinctExamples.groupingBy { it.english }.eachCount()
        // Only cards whose English cue is unique are kept, so each prompt has exactly one correct
        // Arabic answer.
        val answerOptions = distinctExamples.filter { englishCounts[it.english] == 1 }
        if (answerOptions.size < 5) return emptyList()
        // In these lessons the cue is shown as is. Other lessons wrap it in a matching
        // instruction.
        val usePlainPrompt = lesson.id in listOf(1, 2, 3, 4, 5, 8, 12, 13)
        // Five distinct answers are drawn. With at least five options there are always at least
        // four others, so three distractors can always be taken.
        return answerOptions.indices.shuffled(random).take(5).map { answerIndex ->
            val example = answerOptions[answerIndex]
            val selectedIndexes =
                (answerOptions.indices - answerIndex).shuffled(random).take(3) + answerIndex
            val shuffledIndexes = selectedIndexes.shuffled(random)
            // Arabic texts are distinct after distinctBy, so indexOf finds the single correct
            // position among the four options.
            val options = shuffledIndexes.map { answerOptions[it].arabic }
            QaidaQuestion(
                if (usePlainPrompt) example.english
                else "Match the written form to this study cue: ${example.english}",
                if (usePlainPrompt) example.urdu
                else "اس تعلیمی اشارے کے مطابق عربی شکل پہچانیں: ${example.urdu}",
                options,
                options.indexOf(example.arabic),
                "Read each shape and compare it with the studied card. This is a recognition exercise, not a Tajweed assessment.",
                if (lesson.id <= 2) {
                    "اختر شكل الحرف: ${courseLetterName(example.arabic)}"
                } else {
                    "اختر الشكل المطابق للكلمة: ${example.arabic}"
                }
            )
        }
    }
}
