/*
 * Drives MainActivity end to end under Robolectric. Each test starts the activity and waits for
 * the dictionary to load. It then presses buttons and reads the result view, the clipboard,
 * started intents, toasts and dialogs. The helpers below wrap these steps. Purchases are paid for
 * only when a test first calls BillingClient.completeNextBillingFlow, and the keypad tests depend
 * on that order.
 */
package org.welvotro.asit.sansengdict

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds and sets up the activity, then idles the main looper until the loading dialog closes,
     * for at most 10 seconds. Idling runs whatever was posted to the main thread, and the 10 ms
     * sleep spaces out the checks. The test fails if the dialog is still showing at the deadline.
     */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Right after setup, the latest alert dialog is taken to be the loading dialog.
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        val deadline = System.currentTimeMillis() + 10_000
        while (loading.isShowing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse("the dictionary did not load", loading.isShowing)
        return activity
    }

    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun MainActivity.result() = findViewById<TextView>(R.id.txvResult).text.toString()

    /**
     * Types the word, presses search and returns whatever the result view then shows.
     */
    private fun MainActivity.search(word: String): String {
        findViewById<EditText>(R.id.edtSearch).setText(word)
        click(R.id.btnSearch)
        return result()
    }

    /**
     * Tests tell themes apart by the search bar's background colour. The cast assumes that
     * background is a plain ColorDrawable and throws otherwise.
     */
    private fun MainActivity.searchColour() = (findViewById<LinearLayout>(R.id.llSearch).background as ColorDrawable).color

    /**
     * Arms a paid flow, presses the Sanskrit button so the purchase goes through, then dismisses
     * the thank-you message. After this the same button opens the keypad.
     */
    private fun MainActivity.buyKeypad() {
        BillingClient.completeNextBillingFlow()
        click(R.id.btnSans)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnMsgOk).performClick()
    }

    /**
     * The latest dialog after pressing the Sanskrit button is the keypad only once the keypad has
     * been bought.
     */
    private fun MainActivity.openKeypad(): Dialog {
        click(R.id.btnSans)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun startLoadsDictionaryWithFontHintAndDharmaColours() {
        // This first build exists only to read the loading dialog before it closes; its second
        // child is the message text. That activity is then finished, and start() runs a second one
        // normally.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val loading = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        assertEquals("Loading ...", (loading.getChildAt(1) as TextView).text)
        controller.get().finish()

        val activity = start()
        val result = activity.findViewById<TextView>(R.id.txvResult)
        // The result view shares the search box's typeface, which is not the default one, so the
        // same custom font is applied to both.
        assertSame(activity.findViewById<EditText>(R.id.edtSearch).typeface, result.typeface)
        assertNotSame(android.graphics.Typeface.DEFAULT, result.typeface)
        assertTrue(result.hint.startsWith("Sanskrit-English Dictionary"))
        assertEquals(Color.rgb(231, 81, 49), activity.searchColour())
        assertEquals(Color.rgb(165, 174, 189), result.currentTextColor)
        // "fire" gives two Sanskrit terms joined by " / ", the format the English loader produces.
        assertTrue(activity.search("fire").contains("वह्नि / अग्नि"))
    }

    @Test
    fun searchShowsSanskritTermsWithRawResultsOrSaysWhatIsMissing() {
        val activity = start()
        // An English word gives the joined terms, followed by the same raw search block that
        // DBHandler.searchSansDetails returns.
        assertEquals(
            "* Terms for 'water' in Sanskrit:\n\nअप् / जल\n\n" +
                "\n* Raw Vocabulary Search Results:\n\nजल:- water\n\nn. water , any fluid ; rain\n\n\n",
            activity.search("water"))
        assertEquals("Cannot find the word 'lotus' :(", activity.search("lotus"))
        // Whitespace alone counts as no word entered.
        assertEquals("Please enter a word to get its synonyms", activity.search("  "))
    }

    @Test
    fun copyPutsResultOnClipboard() {
        val activity = start()
        val result = activity.search("moon")
        activity.click(R.id.btnCopyIt)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(result, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied the Sanskrit terms to clipboard :)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailSendsResultThroughChooserAndKeepsScreen() {
        val activity = start()
        val result = activity.search("tree")
        activity.click(R.id.btnEmailIt)
        // The mail goes through a chooser that wraps an ACTION_SEND intent. The inner intent is
        // read with the typed getParcelableExtra, which needs API 33 or later.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Sanskrit terms for 'tree'", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(result, mail.getStringExtra(Intent.EXTRA_TEXT))
        // Sending must leave the activity running, and the toast appears straight away.
        assertFalse(activity.isFinishing)
        assertEquals("Mail sent :)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedThemeIsKeptAndShownAfterRestart() {
        val activity = start()
        activity.click(R.id.btnThemes)
        val themes = ShadowDialog.getLatestDialog()
        // Picking a theme ends in System.exit. This security manager turns that exit into a
        // SecurityException so the test JVM survives, and it allows every other permission check.
        // The finally block removes it so later tests are unaffected.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit($status)")
        })
        try {
            assertThrows(SecurityException::class.java) { themes.findViewById<TextView>(R.id.txvAkasha).performClick() }
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        assertFalse(themes.isShowing)
        // Before exiting, the activity starts itself again with NEW_TASK and CLEAR_TASK, which
        // replaces the old task with a fresh one.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        // The new activity shows the Akasha colours, a blue-grey search bar and black result text,
        // so the choice carries over to a new activity.
        val restarted = start()
        assertEquals(Color.rgb(149, 174, 205), restarted.searchColour())
        assertEquals(Color.BLACK, restarted.findViewById<TextView>(R.id.txvResult).currentTextColor)
    }

    @Test
    fun sanskritKeypadNeedsPurchase() {
        val activity = start()
        // With no paid flow armed, the billing flow ends as cancelled and a toast asks for the
        // purchase. The latest dialog is still the loading one, which has no keypad OK key, and
        // the bought flag in SEDSKU stays false.
        activity.click(R.id.btnSans)
        assertEquals("Please buy the 'Sanskrit to English Keypad' to use it", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok))
        assertFalse(activity.getSharedPreferences("SEDSKU", Context.MODE_PRIVATE).getBoolean("sansengdict", false))
    }

    @Test
    fun purchaseUnlocksKeypadAndIsRestoredOnNextStart() {
        val activity = start()
        BillingClient.completeNextBillingFlow()
        activity.click(R.id.btnSans)
        val thanks = ShadowDialog.getLatestDialog()
        assertEquals("Thank you for purchasing Sanskrit to English Keypad!", thanks.findViewById<TextView>(R.id.tvMsgBox).text)
        thanks.findViewById<Button>(R.id.btnMsgOk).performClick()
        assertFalse(thanks.isShowing)
        assertTrue(activity.openKeypad().isShowing)

        // The flag is cleared, and the next start writes it back after querying billing for owned
        // purchases. Ownership is therefore restored from billing, not only from this preference.
        val bought = activity.getSharedPreferences("SEDSKU", Context.MODE_PRIVATE)
        bought.edit().clear().commit()
        start()
        assertTrue(bought.getBoolean("sansengdict", false))
    }

    @Test
    fun keypadTypesSwitchesScriptAndSearchesSanskrit() {
        val activity = start()
        activity.buyKeypad()
        var keypad = activity.openKeypad()
        fun key(id: Int) = keypad.findViewById<Button>(id)
        val word = keypad.findViewById<TextView>(R.id.txv_sans_word)
        // A short press on a consonant adds it, and a long press on the aa key adds its vowel
        // sign, giving जा. A short delete removes the last character, and a long delete clears the
        // whole word.
        key(R.id.btn_j).performClick()
        key(R.id.btn_aa).performLongClick()
        assertEquals("जा", word.text.toString())
        key(R.id.btn_del_char).performClick()
        assertEquals("ज", word.text.toString())
        key(R.id.btn_del_char).performLongClick()
        assertEquals("", word.text.toString())

        assertEquals("a", key(R.id.btn_a).text)
        // The script key switches the key labels from Latin letters to Devanagari.
        key(R.id.btn_script).performClick()
        assertEquals("अ", key(R.id.btn_a).text)
        key(R.id.btn_j).performClick()
        key(R.id.btn_l).performClick()
        // OK closes the keypad, copies the word into the search box and runs a Sanskrit search,
        // shown as the English terms plus the detail line.
        key(R.id.btn_ok).performClick()
        assertFalse(keypad.isShowing)
        assertEquals("जल", activity.findViewById<EditText>(R.id.edtSearch).text.toString())
        assertEquals("Terms for 'जल' in English:\n\nwater\n\nn. water , any fluid ; rain\n", activity.result())

        // key() reads the var keypad each time it is called, so reassigning keypad points the
        // helper at the new dialog. The reopened keypad keeps the Devanagari labels chosen
        // earlier.
        keypad = activity.openKeypad()
        assertEquals("अ", key(R.id.btn_a).text)
        key(R.id.btn_del_char).performLongClick()
        key(R.id.btn_ok).performClick()
        // An empty word and an unknown word each get their own message in the result view.
        assertEquals("No Sanskrit term entered!", activity.result())
        keypad = activity.openKeypad()
        key(R.id.btn_k).performClick()
        key(R.id.btn_ok).performClick()
        assertEquals("Cannot find the word 'क' :(", activity.result())
    }
}
