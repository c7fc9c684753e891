/*
 * Loads the shipped Quran text through QuranRepository and checks its shape: 114 surahs, 6236 ayat
 * in all, the counts for the first and last surah, the first surah's title, and the opening word
 * of its first ayah.
 */
package app.evbeto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuranRepositoryTest {
    @Test
    fun loadsTheShippedTextAndPassesItsIntegrityCheck() {
        val quran = QuranRepository(RuntimeEnvironment.getApplication())
        assertEquals(114, quran.surahs.size)
        assertEquals(6236, quran.surahs.sumOf { quran.ayat(it.id).size })
        assertEquals(7, quran.ayat(1).size)
        assertEquals("Al-Faatiha", quran.title(1))
        assertTrue(quran.ayah(1, 1)!!.original.startsWith("بِسْمِ"))
        assertEquals(6, quran.ayat(114).size)
    }
}
