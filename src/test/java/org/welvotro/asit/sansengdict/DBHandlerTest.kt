/*
 * Checks DBHandler against the dictionary asset files inside a Robolectric application. The
 * English loader joins the Sanskrit terms for one English word with " / ". The Sanskrit loader
 * adds detail lines after the meanings. The raw search matches whole words only, and the theme
 * setting starts at DHARMA.
 */
package org.welvotro.asit.sansengdict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBHandlerTest {

    /**
     * JUnit makes a new test class instance for each test, so every test gets its own handler and
     * the theme test starts from the default.
     */
    private val db = DBHandler(RuntimeEnvironment.getApplication())

    @Test
    fun englishLoaderJoinsTermsOfARepeatedWord() {
        db.loadDatabaseInMemory("dict/words.txt")
        assertEquals("अप् / जल", db.searchEngWord("water"))
        assertEquals("पुस्तक", db.searchEngWord("book"))
    }

    @Test
    fun sanskritLoaderKeepsAContainingMeaningAndAddsDetailsOnlyToLoadedWords() {
        db.loadSansDatabaseInMemory("dict/words.txt", "dict/s2e.txt")
        // The result is the English meanings, then a blank line, then the detail line with its own
        // trailing newline.
        assertEquals("home / house\n\nn. a house , dwelling ; a family\n", db.searchSansWord("गृह"))
        assertEquals("sun god\n\nm. the sun or its deity\n", db.searchSansWord("सूर्य"))
        assertNull(db.searchSansWord("कमल"))
    }

    @Test
    fun rawSearchIgnoresCaseButNeedsASpaceOnBothSides() {
        db.loadSansDatabaseInMemory("dict/words.txt", "dict/s2e.txt")
        assertEquals(
            "\n* Raw Vocabulary Search Results:\n\nजल:- water\n\nn. water , any fluid ; rain\n\n\n",
            db.searchSansDetails("WATER"))
        // "rain" appears in the detail line only at its very end, with no space after it, so the
        // raw search finds nothing and returns null.
        assertNull(db.searchSansDetails("rain"))
    }

    @Test
    fun themeIsDharmaUntilUpdated() {
        assertEquals("DHARMA", db.getCurTheme())
        db.setCurTheme("APA", false)
        assertEquals("APA", db.getCurTheme())
    }
}
