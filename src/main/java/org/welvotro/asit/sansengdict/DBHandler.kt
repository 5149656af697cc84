/*
 * Loads dictionary text files from the app's assets into one in-memory string map, answers word
 * lookups from that map, and keeps the chosen theme name in a small SQLite table. Each dictionary
 * line is split at its first separator; the two loaders differ in which side becomes the key. When
 * a key repeats, the values are joined with " / ". Lookups only see what a load call has already
 * put into the map. The theme is stored as a single row with id 0, which getCurTheme creates on
 * first read.
 */
package org.welvotro.asit.sansengdict

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class DBHandler(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Both loaders write into this one map, so keys from every loaded file sit side by side, and a
     * later load merges into or overwrites earlier values.
     */
    private var map = mutableMapOf<String, String>()
    private var sansList: List<String>? = null
    private var writable: SQLiteDatabase? = null
    private var readable: SQLiteDatabase? = null

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "SansEngDictDB"

        //Table Theme
        private const val TABLE_THEME = "Theme"
        private const val KEY_THEME_ID = "id"
        private const val KEY_THEME = "Theme"
    }

    /**
     * Only the row with id 0 is read or written by the theme methods below.
     */
    override fun onCreate(db: SQLiteDatabase) {
        //Creating Table TABLE_THEME
        db.execSQL(
            "CREATE TABLE " + TABLE_THEME + " " +
                    "(" + KEY_THEME_ID + " INTEGER PRIMARY KEY, " + KEY_THEME + " TEXT)"
        )
    }

    /**
     * Dropping and recreating the table discards the stored theme, so getCurTheme falls back to
     * its default after an upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        //Drop Tables if exist in the Application Old Version
        db.execSQL("DROP TABLE IF EXISTS $TABLE_THEME")

        //Create Tables if doesn't exist in the Application New Version
        onCreate(db)
    }

    fun loadDatabaseInMemory(fileName: String) {
        var r: BufferedReader? = null
        try {
            r = BufferedReader(InputStreamReader(context.assets.open(fileName), "UTF-8"))
            // The key is the text after the first comma and the value is the text before it. For
            // example, "a,x" then "b,x" leaves map["x"] = "b / a".
            r.lines().forEach { textLine ->
                var sans = textLine.substring(0, textLine.indexOf(","))
                val eng = textLine.substring(textLine.indexOf(",") + 1, textLine.length)
                if (map.containsKey(eng)) {
                    sans += " / " + map[eng]
                    map.remove(eng)
                }
                map[eng] = sans
            }

        } catch (e: IOException) {
            // If opening the asset throws, the method returns and the map keeps whatever it
            // already held.
            return
        } finally {
            try {
                r?.close()
            } catch (ee: IOException) {
            }
        }
    }

    fun loadSansDatabaseInMemory(fileName: String, fileName2: String) {
        var r: BufferedReader? = null
        var br: BufferedReader? = null
        try {
            r = BufferedReader(InputStreamReader(context.assets.open(fileName), "UTF-8"))
            r.lines().forEach { textLine ->
                val sans = textLine.substring(0, textLine.indexOf(","))
                var eng = textLine.substring(textLine.indexOf(",") + 1, textLine.length)

                if (map.containsKey(sans)) {
                    // Values are merged only when the new text does not already contain the old
                    // one, ignoring case. For example, old "fire" with new "heat" gives "heat /
                    // fire", while new "Fire, flame" simply replaces it.
                    if (!eng.lowercase(Locale.getDefault()).contains(map[sans].toString().lowercase(Locale.getDefault()))) {
                        eng += " / " + map[sans]
                        map.remove(sans)
                    }
                }
                map[sans] = eng
            }

            // Loads Details on Sans Words
            br = BufferedReader(InputStreamReader(context.assets.open(fileName2), "UTF-8"))
            // The second file uses "|" as its separator. Details are appended only to keys the
            // first loop created, so that loop has to run first. For example, "agni|god of fire"
            // turns "fire" into "fire\n\ngod of fire\n".
            br.lines().forEach { textLine ->
                val sans = textLine.substring(0, textLine.indexOf("|"))
                val details = textLine.substring(textLine.indexOf("|") + 1, textLine.length)
                if (map.containsKey(sans)) {
                    map[sans] = map[sans].toString() + "\n\n" + details.trim() + "\n"
                }
            }

        } catch (e: IOException) {
            return
        } finally {
            try {
                r?.close()
                br?.close()
            } catch (ee: IOException) {
            }
        }
    }

    fun searchEngWord(word: String): String? =
        if (map.containsKey(word)) {
            map[word]
        } else {
            null
        }

    fun searchSansWord(word: String): String? = if (map.containsKey(word)) {
        map[word]
    } else {
        null
    }

    /**
     * Returns the first value containing the word with a space on each side, ignoring case. A word
     * at the very start or end of a value is therefore not matched.
     */
    fun searchSansDetails(word: String): String? {
        for (s in map.values) {
            if (s.contains(" $word ", true)) {
                // The key is recovered by a second scan for an equal value, so if two keys share
                // that value, the first entry found is reported.
                val sans = map.entries.find { it.value == s }?.key
                return "\n* Raw Vocabulary Search Results:\n\n$sans:- $s\n\n"
            }
        }
        return null
    }

    /**
     * Returns "DHARMA" when the row is missing or the query throws. A missing row is also
     * inserted, so later calls find it.
     */
    fun getCurTheme(): String {
        var theme = "DHARMA"
        try {
            val selectQuery = "SELECT * FROM $TABLE_THEME WHERE $KEY_THEME_ID=0"
            val cursor = this.writableDatabase.rawQuery(selectQuery, null)
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    // Column 1 is the theme text, following the column order in onCreate.
                    theme = cursor.getString(1)
                }
            } else {
                setCurTheme("DHARMA", true)
            }
            cursor.close()
        } catch (e: Exception) {
            e.message
        }
        return theme
    }

    /**
     * createNew selects insert, used for the first row, or update of the existing id 0 row. The
     * database handle is closed after either path.
     */
    fun setCurTheme(theme: String?, createNew: Boolean) {
        val id = 0
        val db = this.writableDatabase
        if (createNew) {
            val dta = ContentValues()
            dta.put(KEY_THEME_ID, id)
            dta.put(KEY_THEME, theme)
            db.insert(TABLE_THEME, null, dta)
        } else {
            val dta = ContentValues()
            dta.put(KEY_THEME_ID, id)
            dta.put(KEY_THEME, theme)
            db.update(TABLE_THEME, dta, "$KEY_THEME_ID=?", arrayOf(id.toString()))
        }
        db.close()
    }
}
