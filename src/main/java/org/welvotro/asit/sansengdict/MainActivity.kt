/*
 * Runs the dictionary's only screen: English words are looked up in one in-memory dictionary, and
 * Sanskrit words typed on an on-screen Devanagari keypad are looked up in a second one. onCreate
 * calls three steps in order. It binds views and starts the background dictionary load, then
 * connects the Play Billing client, then wires the buttons. The two DBHandler fields, the keypad
 * text in sansBuffer, and two preference files ("SEDSKU" for the purchase flag and "SEDPREF" for
 * the keypad script) carry state between these steps. The keypad opens only after the purchase
 * flag is true, and a theme change takes effect only through a full process restart.
 */
package org.welvotro.asit.sansengdict

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.util.Locale

/**
 * The activity is also the PurchasesUpdatedListener handed to the billing client, so every
 * purchase result started by launchBillingFlow comes back to onPurchasesUpdated. The suppression
 * hides deprecation warnings for the whole class.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    //Global variable declaration
    private lateinit var llSearch: LinearLayout
    private lateinit var edtSearch: EditText
    private lateinit var btnSans:Button
    private lateinit var btnSearch:Button
    private lateinit var txvResult:TextView
    private lateinit var btnEmailIt:Button
    private lateinit var btnCopyIt:Button
    private lateinit var btnThemes:Button
    /**
     * Created synchronously in loadItems so that themeSetter and the theme dialog can call it at
     * once; the background thread then fills it from "dict/words.txt".
     */
    private lateinit var db:DBHandler
    /**
     * Assigned only inside the loader thread, after db has finished loading. Until then it is
     * uninitialized, and the English and Sanskrit search paths both read it.
     */
    private lateinit var dbSans:DBHandler
    /**
     * Built and shown by showProgressDialog, then dismissed by the loader thread through
     * runOnUiThread once both dictionaries are loaded.
     */
    private lateinit var progressDialog: AlertDialog
    /**
     * Loaded once from assets and set on the search box and the result view, so typed or returned
     * Devanagari uses this font.
     */
    private lateinit var devaFont: Typeface
    private var border: Drawable? = null

    /**
     * Colour ints in packed ARGB form, written only by themeSetter; they stay 0 (transparent
     * black) until it runs.
     */
    private var button_background: Int = 0
    private var main_background: Int = 0
    private var button_text: Int = 0
    private var main_text: Int = 0
    private var search_background: Int = 0
    private var search_text: Int = 0

    /**
     * Rows of the theme picker. They are rebound from a new Dialog each time showThemeDialog runs,
     * so they always point at the most recent dialog.
     */
    private lateinit var txvDharma: TextView
    private lateinit var txvAkasha: TextView
    private lateinit var txvTamasa: TextView
    private lateinit var txvApa: TextView
    private lateinit var txvRakta: TextView
    private lateinit var txvPatra: TextView
    private lateinit var txvTakniki: TextView
    
    //SANSKRIT keyboard related objects
    private lateinit var txv_sans_word:TextView
    private lateinit var btn_del_char:Button
    private lateinit var btn_a:Button
    private lateinit var btn_aa: Button
    private lateinit var btn_i: Button
    private lateinit var btn_ii: Button
    private lateinit var btn_u: Button
    private lateinit var btn_uu:Button
    private lateinit var btn_e: Button
    private lateinit var btn_ai: Button
    private lateinit var btn_o: Button
    private lateinit var btn_au: Button
    private lateinit var btn_R: Button
    private lateinit var btn_k:Button
    private lateinit var btn_kh: Button
    private lateinit var btn_g: Button
    private lateinit var btn_gh: Button
    private lateinit var btn_c: Button
    private lateinit var btn_ch: Button
    private lateinit var btn_j: Button
    private lateinit var btn_jh: Button
    private lateinit var btn_t: Button
    private lateinit var btn_th: Button
    private lateinit var btn_d: Button
    private lateinit var btn_dh: Button
    private lateinit var btn_n: Button
    private lateinit var btn_T:Button
    private lateinit var btn_TH: Button
    private lateinit var btn_D: Button
    private lateinit var btn_DH: Button
    private lateinit var btn_N: Button
    private lateinit var btn_p:Button
    private lateinit var btn_ph: Button
    private lateinit var btn_b: Button
    private lateinit var btn_bh: Button
    private lateinit var btn_m: Button
    private lateinit var btn_y: Button
    private lateinit var btn_r: Button
    private lateinit var btn_l: Button
    private lateinit var btn_v:Button
    private lateinit var btn_sh: Button
    private lateinit var btn_s: Button
    private lateinit var btn_h: Button
    private lateinit var btn_ng: Button
    private lateinit var btn_vir: Button
    private lateinit var btn_vis: Button
    private lateinit var btn_ok:Button
    private lateinit var btn_script: Button
    /**
     * Devanagari text typed on the keypad. It is a field and is not reset when the keypad opens or
     * when OK is pressed, so text carries over between openings until the delete key clears it.
     */
    private var sansBuffer = ""

    // The BillingClient is setup in onCreate().
    private lateinit var billingClient: BillingClient

    // Assign In-App-Purchase (IAP) product name here
    private val SKU_SANSENG = "sansengdict"
    /**
     * Human-readable product name shown in the "please buy" toast and in the thank-you dialog.
     */
    private val SKU_SANSENG_NAME = "Sanskrit to English Keypad"
    
    private val SKU_LIST:List<String> = listOf(SKU_SANSENG)

    /**
     * Theme keys saved through db.setCurTheme and compared by themeSetter; any stored value
     * outside these seven falls back to the DHARMA palette.
     */
    private val THEME_DHARMA = "DHARMA"
    private val THEME_AKASHA = "AKASHA"
    private val THEME_TAMASA = "TAMASA"
    private val THEME_APA = "APA"
    private val THEME_RAKTA = "RAKTA"
    private val THEME_PATRA = "PATRA"
    private val THEME_TAKNIKI = "TAKNIKI"

    //tvMsgBox which is the custom message box declaration
    private lateinit var tvMsgBox: TextView
    /**
     * Rebound to the views of each new message dialog in showMessageDialog.
     */
    private lateinit var btnMsgOk: Button


    /**
     * The order matters. initialize must bind views and create db before setEventHandlers wires
     * listeners that use them, and billingClient must exist before btnSans can be tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Binds views, starts the dictionary load and applies the saved theme.
        initialize()
        // Only starts the connection; product details and purchase restore happen later in its
        // callback.
        setupBillingClient()
        setEventHandlers()
    }
    
    /**
     * Binds the main views first, because loadItems and themeSetter both touch them. loadItems
     * must come before themeSetter, since it is the step that assigns db.
     */
    private fun initialize() {
        llSearch = findViewById(R.id.llSearch)
        edtSearch = findViewById(R.id.edtSearch)
        btnSans = findViewById(R.id.btnSans)
        btnSearch = findViewById(R.id.btnSearch)
        txvResult = findViewById(R.id.txvResult)
        btnEmailIt = findViewById(R.id.btnEmailIt)
        btnCopyIt = findViewById(R.id.btnCopyIt)
        btnThemes = findViewById(R.id.btnThemes)

        // Shows the blocking progress dialog and creates db before returning; the heavy loading
        // continues on another thread.
        loadItems()

        devaFont = Typeface.createFromAsset(assets, "fonts/DroidHindi.ttf")
        edtSearch.typeface = devaFont
        txvResult.typeface = devaFont
        // The hint is visible only while txvResult has no text; the first search or copy result
        // replaces it.
        txvResult.hint = "Sanskrit-English Dictionary\n\nA complete OFFLINE dictionary for searching English words for their Sanskrit meanings/vocabulary. Over 461 thousand (4.6 lakh) Sanskrit terms compiled in it currently!\n\nThis app is free and if you like it please drop +5 ratings in the App Store as goodwill to me :)\n\n-Mira Tolvane"
        themeSetter()
        // Asks for focus on the result view, so the search box is not the view focused at start.
        txvResult.requestFocus()
    }

    /**
     * The client reports purchases to this activity and allows pending purchases. startConnection
     * is asynchronous, and work that needs a connected client runs only from
     * onBillingSetupFinished.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this) // listener for updates
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Product lookup and purchase restore run only on a successful setup; any other
                // response code leaves the client unused until a button triggers it.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs()
                    // Re-reads owned purchases from the store, so an earlier purchase sets the
                    // unlock flag again without the user buying it again.
                    recheckPurchases()
                }
            }

            // A lost connection is not retried here; later calls go to the same client object.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Written as an expression body: when the client is ready, it asks for details of the single
     * in-app product; otherwise it shows a toast. The callback checks the result but keeps nothing
     * from it.
     */
    private fun loadAllSKUs() = if (billingClient.isReady) {
        val queryProductDetailsParams = QueryProductDetailsParams
            .newBuilder()
            .setProductList(
                listOf(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_SANSENG)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build())
            )
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                for (productDetails in productDetailsList) {
                }
            }
        }
    } else {
        msgBox("IAP Client not ready")
    }

    /**
     * Queries in-app purchases already owned and writes true to the "SEDSKU" flag for this
     * product. The flag is only ever set true, so once stored it stays set for as long as the
     * preference file keeps it.
     */
    private fun recheckPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchases ->
            for (purchase in purchases) {
                // Only purchases that are both acknowledged and in the PURCHASED state count here.
                // New purchases get acknowledged in onPurchasesUpdated.
                if (purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // purchase.products is a list of product ids; lowercasing the all-lowercase id
                    // "sansengdict" leaves it unchanged, so this is an exact membership test.
                    if (SKU_SANSENG.lowercase(Locale.getDefault()) in purchase.products) {
                        storeProdSharedPref(SKU_SANSENG, true)
                    }
                }
            }
        }
    }

    // PurchasesUpdatedListener implementation
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The list is nullable, so results are handled only when the response is OK and a list is
        // present; a user cancel and other codes take the empty branches.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Purchases in any other state, such as PENDING, are skipped without acknowledging
                // or storing anything.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                // Handle an item being purchased
                val purchaseToken = purchase.purchaseToken
                // The acknowledgement is sent asynchronously, and the flag below is stored without
                // waiting for its result.
                acknowledgePurchase(purchaseToken)
                if (SKU_SANSENG.lowercase(Locale.getDefault()) in purchase.products) {
                    storeProdSharedPref(SKU_SANSENG, true)
                    // The thank-you dialog appears once per matching purchase in the list.
                    showMessageDialog("Thank you for purchasing $SKU_SANSENG_NAME!")
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Wraps the purchase token in AcknowledgePurchaseParams and sends it. The callback receives
     * the result, but nothing outside the lambda depends on it.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val debugMessage = billingResult.debugMessage
        }
    }

    /**
     * Stores a boolean in the private "SEDSKU" file under the product id; apply() writes to disk
     * asynchronously, while the in-memory value is visible to readProdSharedPref at once.
     */
    private fun storeProdSharedPref(key: String, value: Boolean) {
        val sharedPreferences = getSharedPreferences("SEDSKU", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Defaults to false, so the keypad stays locked until a purchase has been stored for this key.
     */
    private fun readProdSharedPref(key: String): Boolean {
        val sharedPreferences = getSharedPreferences("SEDSKU", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, false)
    }

    /**
     * Attaches every main-screen listener. It must run after initialize, because it uses the bound
     * buttons and the billing client.
     */
    private fun setEventHandlers() {
        btnSans.setOnClickListener {
            // If the flag is set, the keypad opens; otherwise the user sees a toast and the
            // purchase flow starts for the keypad product.
            if (readProdSharedPref(SKU_SANSENG)) {
                sansKeybDialog()
            } else {
                msgBox("Please buy the '$SKU_SANSENG_NAME' to use it")
                val queryProductDetailsParams = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(
                        listOf(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SKU_SANSENG)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build())
                    )
                    .build()

                // Inside this lambda, `this` is still the activity, which launchBillingFlow needs.
                // The flow starts only for the detail whose productId matches exactly.
                billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        for (productDetails in productDetailsList) {
                            if (productDetails.productId == SKU_SANSENG) {
                                val productDetailsParamsList = listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                                )
                                val billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()
                                // The outcome of the purchase screen arrives later in
                                // onPurchasesUpdated, not here.
                                billingClient.launchBillingFlow(this, billingFlowParams)
                            }
                        }
                    }
                }
            }
        }

        btnSearch.setOnClickListener {
            searchHandler()
        }

        btnEmailIt.setOnClickListener {
            emailHandler()
        }

        btnCopyIt.setOnClickListener {
            copyHandler()
        }

        btnThemes.setOnClickListener {
            showThemeDialog()
        }
    }
    
    /**
     * Trims the input and queries both dictionaries. Example: input " fire " becomes "fire". If
     * db.searchEngWord returns null, the result is "Cannot find the word 'fire' :(" even when
     * searchSansDetails found text, because the details are shown only next to a non-null term
     * list.
     */
    private fun searchHandler() {
        val inputText = edtSearch.text.toString().trim()
        val finalResult: String
        if (inputText.isEmpty()) {
            finalResult = "Please enter a word to get its synonyms"
        } else {
            val sanskritTerms = db.searchEngWord(inputText)
            var searchDetails = dbSans.searchSansDetails(inputText)
            // Both null and "" are turned into the fixed "no raw results" line, so the combined
            // message always has a details part.
            if (searchDetails.isNullOrEmpty()) {
                searchDetails = "No raw search results found."
            }
            // `let` builds the full text when terms were found, and the elvis operator gives the
            // not-found message when they are null.
            finalResult = sanskritTerms?.let {
                "* Terms for '$inputText' in Sanskrit:\n\n$sanskritTerms\n\n$searchDetails"
            } ?: "Cannot find the word '$inputText' :("
        }
        txvResult.text = finalResult
    }

    //function to handle email procedure
    private fun emailHandler() {
        // EXTRA_EMAIL and EXTRA_CC expect String arrays, so each recipient is wrapped in an array.
        val recipient1 = arrayOf("change@me.com")
        val recipient2 = arrayOf("change@metoo.com")
        val userInput = edtSearch.text.toString().trim()
        val data = txvResult.text.toString()

        val intent = Intent(Intent.ACTION_SEND).apply {
            // `this.data` is needed because the local val `data` (the result text) hides the
            // Intent property inside `apply`.
            this.data = Uri.parse("mailto:")
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, recipient1)
            putExtra(Intent.EXTRA_CC, recipient2)
            putExtra(Intent.EXTRA_SUBJECT, "Sanskrit terms for '$userInput'")
            putExtra(Intent.EXTRA_TEXT, data)
        }

        // The chooser lets the user pick a sending app. ActivityNotFoundException is caught to
        // show the "no email app" toast, and the success toast appears as soon as startActivity
        // returns.
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
            Toast.makeText(this, "Mail sent :)", Toast.LENGTH_LONG).show()
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "No EMAIL APP installed on your system! :(", Toast.LENGTH_LONG).show()
        }
    }

    //function to handle clip copying
    private fun copyHandler() {
        // Copies whatever txvResult currently shows, including the hint-free messages or search
        // results, as plain text with the label "Sanskrit".
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Sanskrit", txvResult.text.toString())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copied the Sanskrit terms to clipboard :)", Toast.LENGTH_LONG).show()
    }

    /**
     * The dialog is shown before the thread starts, so the thread can dismiss it. Inside the
     * thread, db is loaded first, then dbSans is created and loaded from the word list together
     * with the Sanskrit-to-English file.
     */
    private fun loadItems() {
        showProgressDialog()
        // themeSetter() reads db right after this returns, so it cannot wait for the thread
        db = DBHandler(this)
        Thread {
            db.loadDatabaseInMemory("dict/words.txt")
            dbSans = DBHandler(this)
            dbSans.loadSansDatabaseInMemory("dict/words.txt", "dict/s2e.txt")
            // Dialogs may only be touched on the main thread, so the dismissal is posted back to
            // it.
            runOnUiThread {
                progressDialog.dismiss()
            }
        }.start()
    }

    /**
     * Picks one of seven palettes from the theme name stored in db and copies it into the colour
     * fields and border. For example, "APA" gives a button background of rgb(165,174,189) and a
     * main background of rgb(225,225,225). The final block then applies the palette to the search
     * bar, the result view and the button texts. It runs only from initialize, so a changed theme
     * shows only after a restart.
     */
    private fun themeSetter() {
        //load the current selected theme
        val selTheme = db.getCurTheme()
        if (selTheme == THEME_DHARMA) {
            button_background = Color.rgb(231, 81, 49)
            main_background = Color.rgb(66, 65, 66)
            button_text = Color.rgb(0, 0, 0)
            main_text = Color.rgb(165, 174, 189)
            search_background = Color.rgb(90, 89, 90)
            search_text = Color.rgb(255, 255, 255)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_dharma)
        } else if (selTheme == THEME_AKASHA) {
            button_background = Color.rgb(149, 174, 205)
            main_background = Color.rgb(228, 228, 228)
            button_text = Color.rgb(0, 0, 0)
            main_text = Color.rgb(0, 0, 0)
            search_background = Color.rgb(210, 210, 210)
            search_text = Color.rgb(0, 0, 0)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_akasha)
        } else if (selTheme == THEME_TAMASA) {
            button_background = Color.rgb(89, 89, 121)
            main_background = Color.rgb(66, 65, 66)
            button_text = Color.rgb(225, 225, 225)
            main_text = Color.rgb(225, 225, 225)
            search_background = Color.rgb(97, 97, 97)
            search_text = Color.rgb(255, 255, 255)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_tamasa)
        } else if (selTheme == THEME_APA) {
            button_background = Color.rgb(165, 174, 189)
            main_background = Color.rgb(225, 225, 225)
            button_text = Color.rgb(0, 0, 0)
            main_text = Color.rgb(0, 0, 0)
            search_background = Color.rgb(165, 174, 189)
            search_text = Color.rgb(0, 0, 0)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_apa)
        } else if (selTheme == THEME_RAKTA) {
            button_background = Color.rgb(205, 0, 0)
            main_background = Color.rgb(50, 50, 50)
            button_text = Color.rgb(225, 225, 225)
            main_text = Color.rgb(225, 225, 225)
            search_background = Color.rgb(205, 0, 0)
            search_text = Color.rgb(205, 0, 0)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_apa)
        } else if (selTheme == THEME_PATRA) {
            button_background = Color.rgb(0, 203, 69)
            main_background = Color.rgb(182, 255, 207)
            button_text = Color.rgb(0, 0, 0)
            main_text = Color.rgb(0, 0, 0)
            search_background = Color.rgb(0, 203, 69)
            search_text = Color.rgb(0, 0, 0)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_apa)
        } else if (selTheme == THEME_TAKNIKI) {
            button_background = Color.rgb(85, 118, 172)
            main_background = Color.rgb(210, 219, 233)
            button_text = Color.rgb(255, 255, 255)
            main_text = Color.rgb(0, 0, 0)
            search_background = Color.rgb(85, 118, 172)
            search_text = Color.rgb(0, 0, 0)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_apa)
        } else {
            button_background = Color.rgb(231, 81, 49)
            main_background = Color.rgb(66, 65, 66)
            button_text = Color.rgb(0, 0, 0)
            main_text = Color.rgb(165, 174, 189)
            search_background = Color.rgb(90, 89, 90)
            search_text = Color.rgb(255, 255, 255)
            border = ContextCompat.getDrawable(this, R.drawable.border_theme_dharma)
        }


        // Buttons take button_background as their text colour, and the search bar strip uses it as
        // its background.
        llSearch.background = ColorDrawable(button_background)
        edtSearch.setBackgroundColor(main_background)
        edtSearch.setTextColor(search_text)
        edtSearch.setHintTextColor(search_text)
        txvResult.setBackgroundColor(main_background)
        txvResult.setTextColor(main_text)
        txvResult.setHintTextColor(search_text)
        btnSearch.setTextColor(button_background)
        btnCopyIt.setTextColor(button_background)
        btnEmailIt.setTextColor(button_background)
        btnThemes.setTextColor(button_background)
    }

    /**
     * Each row saves its theme name with db.setCurTheme, closes the dialog, blocks the main thread
     * for 1000 ms and then restarts the app. The restart is needed because themeSetter runs only
     * during initialize.
     */
    private fun showThemeDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.themes_dialog_layout)
        dialog.window?.setBackgroundDrawableResource(R.color.light_black)
        txvDharma = dialog.findViewById(R.id.txvDharma)
        txvAkasha = dialog.findViewById(R.id.txvAkasha)
        txvTamasa = dialog.findViewById(R.id.txvTamasa)
        txvApa = dialog.findViewById(R.id.txvApa)
        txvRakta = dialog.findViewById(R.id.txvRakta)
        txvPatra = dialog.findViewById(R.id.txvPatra)
        txvTakniki = dialog.findViewById(R.id.txvTakniki)

        // Views can be bound before show() because setContentView has already inflated the layout;
        // the listeners are attached right after showing.
        dialog.show()

        txvDharma.setOnClickListener {
            db.setCurTheme(THEME_DHARMA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvAkasha.setOnClickListener {
            db.setCurTheme(THEME_AKASHA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvTamasa.setOnClickListener {
            db.setCurTheme(THEME_TAMASA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvApa.setOnClickListener {
            db.setCurTheme(THEME_APA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvRakta.setOnClickListener {
            db.setCurTheme(THEME_RAKTA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvPatra.setOnClickListener {
            db.setCurTheme(THEME_PATRA, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
        txvTakniki.setOnClickListener {
            db.setCurTheme(THEME_TAKNIKI, false)
            dialog.dismiss()
            Thread.sleep(1000)
            restartApp()
        }
    }
    
    //Function to show PROGRESS MESSAGE dialog
    private fun showProgressDialog() {
        // Builds a small non-cancelable "Loading ..." dialog in code: a horizontal layout with 30
        // px padding holding an indeterminate spinner and a text view. After show(), the window
        // attributes are copied and set to wrap content, so the dialog shrinks to fit its contents
        // instead of the default width.
        val llPadding = 30
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.gravity = Gravity.CENTER
        var llParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        ll.layoutParams = llParam
        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam
        // The text view gets its own LayoutParams instance rather than sharing the one already set
        // on the layout and the spinner.
        llParam =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(this)
        tvText.text = "Loading ..."
        tvText.setTextColor(Color.BLACK)
        tvText.textSize = 20f
        tvText.layoutParams = llParam
        ll.addView(progressBar)
        ll.addView(tvText)
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so back or an outside touch cannot close it; only the loader thread's
        // dismiss does.
        builder.setCancelable(false)
        builder.setView(ll)
        progressDialog = builder.create()
        progressDialog.show()
        val window = progressDialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            // copyFrom keeps the window's existing attributes and only overrides width and height.
            layoutParams.copyFrom(progressDialog.window?.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            progressDialog.window?.attributes = layoutParams
        }
    }
    
    /**
     * Inflates the keypad dialog, binds every key and labels it in Latin transliteration or in
     * Devanagari, according to the stored "SCRIPT" preference. Whatever the label, a tap always
     * appends a Devanagari character to sansBuffer through sansPrint. Long presses on vowel keys
     * append the matching dependent vowel sign, and a few consonant keys add a related mark. OK
     * puts the buffer into the search box and runs the Sanskrit search.
     */
    private fun sansKeybDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.sans_keyb_layout)
        dialog.window?.setBackgroundDrawableResource(R.color.light_black)
        
        txv_sans_word = dialog.findViewById(R.id.txv_sans_word) 
        btn_del_char = dialog.findViewById(R.id.btn_del_char)
        btn_script = dialog.findViewById(R.id.btn_script)
        btn_a = dialog.findViewById(R.id.btn_a)
        btn_aa = dialog.findViewById(R.id.btn_aa)
        btn_i = dialog.findViewById(R.id.btn_i)
        btn_ii = dialog.findViewById(R.id.btn_ii)
        btn_u = dialog.findViewById(R.id.btn_u)
        btn_uu = dialog.findViewById(R.id.btn_uu)
        btn_e = dialog.findViewById(R.id.btn_e)
        btn_ai = dialog.findViewById(R.id.btn_ai)
        btn_o = dialog.findViewById(R.id.btn_o)
        btn_au = dialog.findViewById(R.id.btn_au)
        btn_R = dialog.findViewById(R.id.btn_R)

        btn_k = dialog.findViewById(R.id.btn_k)
        btn_kh = dialog.findViewById(R.id.btn_kh)
        btn_g = dialog.findViewById(R.id.btn_g)
        btn_gh = dialog.findViewById(R.id.btn_gh)
        btn_c = dialog.findViewById(R.id.btn_c)
        btn_ch = dialog.findViewById(R.id.btn_ch)
        btn_j = dialog.findViewById(R.id.btn_j)
        btn_jh = dialog.findViewById(R.id.btn_jh)
        btn_t = dialog.findViewById(R.id.btn_t)
        btn_th = dialog.findViewById(R.id.btn_th)
        btn_d = dialog.findViewById(R.id.btn_d)
        btn_dh = dialog.findViewById(R.id.btn_dh)
        btn_n = dialog.findViewById(R.id.btn_n)

        btn_T = dialog.findViewById(R.id.btn_T)
        btn_TH = dialog.findViewById(R.id.btn_TH)
        btn_D = dialog.findViewById(R.id.btn_D)
        btn_DH = dialog.findViewById(R.id.btn_DH)
        btn_N = dialog.findViewById(R.id.btn_N)

        btn_p = dialog.findViewById(R.id.btn_p)
        btn_ph = dialog.findViewById(R.id.btn_ph)
        btn_b = dialog.findViewById(R.id.btn_b)
        btn_bh = dialog.findViewById(R.id.btn_bh)
        btn_m = dialog.findViewById(R.id.btn_m)
        btn_y = dialog.findViewById(R.id.btn_y)
        btn_r = dialog.findViewById(R.id.btn_r)
        btn_l = dialog.findViewById(R.id.btn_l)
        btn_v = dialog.findViewById(R.id.btn_v)
        btn_sh = dialog.findViewById(R.id.btn_sh)
        btn_s = dialog.findViewById(R.id.btn_s)
        btn_h = dialog.findViewById(R.id.btn_h)

        btn_ng = dialog.findViewById(R.id.btn_ng)
        btn_vir = dialog.findViewById(R.id.btn_vir)
        btn_vis = dialog.findViewById(R.id.btn_vis)
        btn_ok = dialog.findViewById(R.id.btn_ok)

        var dummyValue = ""

        // readSharedPref returns "" when nothing is stored, so the first opening shows Latin
        // labels. The script button always shows the name of the other script, the one a tap
        // switches to.
        val script = readSharedPref("SEDPREF", "SCRIPT")
        if (script.isEmpty() or (script == "LAT")) {
            btn_script.text = "DEV"
            btn_a.text = "a"
            btn_aa.text = "aa"
            btn_i.text = "i"
            btn_ii.text = "ii"
            btn_u.text = "u"
            btn_uu.text = "uu"
            btn_e.text = "e"
            btn_ai.text = "ai"
            btn_o.text = "o"
            btn_au.text = "au"
            btn_R.text = "R~"

            btn_k.text = "k"
            btn_kh.text = "kh"
            btn_g.text = "g"
            btn_gh.text = "gh"
            btn_c.text = "c"
            btn_ch.text = "ch"
            btn_j.text = "j"
            btn_jh.text = "jh"
            btn_t.text = "t~"
            btn_th.text = "th~"
            btn_d.text = "d~"
            btn_dh.text = "dh~"
            btn_n.text = "n~"

            btn_T.text = "T"
            btn_TH.text = "TH"
            btn_D.text = "D"
            btn_DH.text = "DH"
            btn_N.text = "N"

            btn_p.text = "p"
            btn_ph.text = "ph"
            btn_b.text = "b"
            btn_bh.text = "bh"
            btn_m.text = "m"
            btn_y.text = "y"
            btn_r.text = "r"
            btn_l.text = "l"
            btn_v.text = "v"
            btn_sh.text = "sh"
            btn_s.text = "s"
            btn_h.text = "h~"
        }else{
            btn_script.text = "LAT"
            btn_a.text = "अ"
            btn_aa.text = "आ"
            btn_i.text = "इ"
            btn_ii.text = "ई"
            btn_u.text = "उ"
            btn_uu.text = "ऊ"
            btn_e.text = "ए"
            btn_ai.text = "ऐ"
            btn_o.text = "ओ"
            btn_au.text = "औ"
            btn_R.text = "ऋ"

            btn_k.text = "क"
            btn_kh.text = "ख"
            btn_g.text = "ग"
            btn_gh.text = "घ"
            btn_c.text = "च"
            btn_ch.text = "छ"
            btn_j.text = "ज"
            btn_jh.text = "झ"
            btn_t.text = "त"
            btn_th.text = "थ"
            btn_d.text = "द"
            btn_dh.text = "ध"
            btn_n.text = "न"

            btn_T.text = "ट"
            btn_TH.text = "ठ"
            btn_D.text = "ड"
            btn_DH.text = "ढ"
            btn_N.text = "ण"

            btn_p.text = "प"
            btn_ph.text = "फ"
            btn_b.text = "ब"
            btn_bh.text = "भ"
            btn_m.text = "म"
            btn_y.text = "य"
            btn_r.text = "र"
            btn_l.text = "ल"
            btn_v.text = "व"
            btn_sh.text = "श"
            btn_s.text = "स"
            btn_h.text = "ह"
        }


        dialog.show()

        // Removes the last UTF-16 unit; buffers shorter than two become empty. Example: "कि" is
        // two units (the consonant and its vowel sign), so one tap leaves "क", and a second tap
        // leaves "".
        btn_del_char.setOnClickListener {
            if (sansBuffer.length < 2) {
                sansBuffer = ""
            } else {
                sansBuffer = sansBuffer.substring(0, sansBuffer.length - 1)
            }
            txv_sans_word.text = sansBuffer
        }

        // Returning true consumes the long press, so the whole buffer is cleared without the click
        // handler also firing.
        btn_del_char.setOnLongClickListener {
            sansBuffer = ""
            txv_sans_word.text = sansBuffer
            true
        }

        // The current mode is read from the button's own label. The new choice is saved to
        // "SEDPREF", so the next opening of the keypad starts in the same script.
        btn_script.setOnClickListener {
            if (btn_script.getText() == "LAT"){
                storeSharedPref("SEDPREF", "SCRIPT", "LAT")
                btn_script.text = "DEV"
                btn_a.text = "a"
                btn_aa.text = "aa"
                btn_i.text = "i"
                btn_ii.text = "ii"
                btn_u.text = "u"
                btn_uu.text = "uu"
                btn_e.text = "e"
                btn_ai.text = "ai"
                btn_o.text = "o"
                btn_au.text = "au"
                btn_R.text = "R~"

                btn_k.text = "k"
                btn_kh.text = "kh"
                btn_g.text = "g"
                btn_gh.text = "gh"
                btn_c.text = "c"
                btn_ch.text = "ch"
                btn_j.text = "j"
                btn_jh.text = "jh"
                btn_t.text = "t~"
                btn_th.text = "th~"
                btn_d.text = "d~"
                btn_dh.text = "dh~"
                btn_n.text = "n~"

                btn_T.text = "T"
                btn_TH.text = "TH"
                btn_D.text = "D"
                btn_DH.text = "DH"
                btn_N.text = "N"

                btn_p.text = "p"
                btn_ph.text = "ph"
                btn_b.text = "b"
                btn_bh.text = "bh"
                btn_m.text = "m"
                btn_y.text = "y"
                btn_r.text = "r"
                btn_l.text = "l"
                btn_v.text = "v"
                btn_sh.text = "sh"
                btn_s.text = "s"
                btn_h.text = "h~"
            } else {
                storeSharedPref("SEDPREF", "SCRIPT", "DEV")
                btn_script.text = "LAT"
                btn_a.text = "अ"
                btn_aa.text = "आ"
                btn_i.text = "इ"
                btn_ii.text = "ई"
                btn_u.text = "उ"
                btn_uu.text = "ऊ"
                btn_e.text = "ए"
                btn_ai.text = "ऐ"
                btn_o.text = "ओ"
                btn_au.text = "औ"
                btn_R.text = "ऋ"

                btn_k.text = "क"
                btn_kh.text = "ख"
                btn_g.text = "ग"
                btn_gh.text = "घ"
                btn_c.text = "च"
                btn_ch.text = "छ"
                btn_j.text = "ज"
                btn_jh.text = "झ"
                btn_t.text = "त"
                btn_th.text = "थ"
                btn_d.text = "द"
                btn_dh.text = "ध"
                btn_n.text = "न"

                btn_T.text = "ट"
                btn_TH.text = "ठ"
                btn_D.text = "ड"
                btn_DH.text = "ढ"
                btn_N.text = "ण"

                btn_p.text = "प"
                btn_ph.text = "फ"
                btn_b.text = "ब"
                btn_bh.text = "भ"
                btn_m.text = "म"
                btn_y.text = "य"
                btn_r.text = "र"
                btn_l.text = "ल"
                btn_v.text = "व"
                btn_sh.text = "श"
                btn_s.text = "स"
                btn_h.text = "ह"
            }
        }

        // A short tap on a vowel key appends the independent vowel letter.
        btn_a.setOnClickListener {
            sansPrint("अ")
        }

        btn_aa.setOnClickListener {
            sansPrint("आ")
        }

        // A long press appends the dependent vowel sign instead of the full letter, to follow a
        // consonant already typed. Returning true stops the short-tap handler from also running.
        btn_aa.setOnLongClickListener {
            try {
                sansPrint("ा")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_i.setOnClickListener {
            sansPrint("इ")
        }

        btn_i.setOnLongClickListener {
            try {
                sansPrint("ि")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_ii.setOnClickListener {
            sansPrint("ई")
        }

        btn_ii.setOnLongClickListener {
            try {
                sansPrint("ी")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_u.setOnClickListener {
            sansPrint("उ")
        }

        btn_u.setOnLongClickListener {
            try {
                sansPrint("ु")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_uu.setOnClickListener {
            sansPrint("ऊ")
        }

        btn_uu.setOnLongClickListener {
            try {
                sansPrint("ू")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_e.setOnClickListener {
            sansPrint("ए")
        }

        btn_e.setOnLongClickListener {
            try {
                sansPrint("े")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_ai.setOnClickListener {
            sansPrint("ऐ")
        }

        btn_ai.setOnLongClickListener {
            try {
                sansPrint("ै")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_o.setOnClickListener {
            sansPrint("ओ")
        }

        btn_o.setOnLongClickListener {
            try {
                sansPrint("ो")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_au.setOnClickListener {
            sansPrint("औ")
        }

        btn_au.setOnLongClickListener {
            try {
                sansPrint("ौ")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_R.setOnClickListener {
            sansPrint("ऋ")
        }

        btn_R.setOnLongClickListener {
            try {
                sansPrint("ृ")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        // Consonants are appended without a virama. To join two consonants, the user presses
        // btn_vir in between.
        btn_k.setOnClickListener {
            sansPrint("क")
        }

        btn_kh.setOnClickListener {
            sansPrint("ख")
        }

        btn_g.setOnClickListener {
            sansPrint("ग")
        }

        btn_gh.setOnClickListener {
            sansPrint("घ")
        }

        btn_c.setOnClickListener {
            sansPrint("च")
        }

        btn_ch.setOnClickListener {
            sansPrint("छ")
        }

        btn_j.setOnClickListener {
            sansPrint("ज")
        }

        btn_jh.setOnClickListener {
            sansPrint("झ")
        }

        btn_t.setOnClickListener {
            sansPrint("त")
        }

        btn_th.setOnClickListener {
            sansPrint("थ")
        }

        btn_d.setOnClickListener {
            sansPrint("द")
        }

        btn_dh.setOnClickListener {
            sansPrint("ध")
        }

        btn_n.setOnClickListener {
            sansPrint("न")
        }

        btn_T.setOnClickListener {
            sansPrint("ट")
        }

        btn_TH.setOnClickListener {
            sansPrint("ठ")
        }

        btn_D.setOnClickListener {
            sansPrint("ड")
        }

        btn_DH.setOnClickListener {
            sansPrint("ढ")
        }

        btn_N.setOnClickListener {
            sansPrint("ण")
        }

        btn_p.setOnClickListener {
            sansPrint("प")
        }

        btn_ph.setOnClickListener {
            sansPrint("फ")
        }

        btn_b.setOnClickListener {
            sansPrint("ब")
        }

        btn_bh.setOnClickListener {
            sansPrint("भ")
        }

        btn_m.setOnClickListener {
            sansPrint("म")
        }

        // A long press on the m key appends the anusvara mark rather than the letter.
        btn_m.setOnLongClickListener {
            try {
                sansPrint("ं")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_y.setOnClickListener {
            sansPrint("य")
        }

        btn_r.setOnClickListener {
            sansPrint("र")
        }

        btn_l.setOnClickListener {
            sansPrint("ल")
        }

        btn_v.setOnClickListener {
            sansPrint("व")
        }

        btn_sh.setOnClickListener {
            sansPrint("श")
        }

        // A long press on the sh key gives the retroflex sibilant instead of the palatal one from
        // a short tap.
        btn_sh.setOnLongClickListener {
            try {
                sansPrint("ष")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }

        btn_s.setOnClickListener {
            sansPrint("स")
        }

        btn_h.setOnClickListener {
            sansPrint("ह")
        }

        // A long press on the h key appends the same visarga that btn_vis gives.
        btn_h.setOnLongClickListener {
            try {
                sansPrint("ः")
            } catch (e: Exception) {
                dummyValue = e.message.toString()
            }
            true
        }
        
        btn_ng.setOnClickListener {
            sansPrint("ँ")
        }

        btn_vir.setOnClickListener {
            sansPrint("्")
        }

        btn_vis.setOnClickListener {
            sansPrint("ः")
        }

        // The dialog closes, the typed text is shown in the search box and searched as Sanskrit.
        // sansBuffer is kept, so reopening the keypad continues the same word.
        btn_ok.setOnClickListener {
            dialog.dismiss()
            edtSearch.setText(sansBuffer)
            sansSearchHandler(sansBuffer)
        }
    }

    /**
     * Appends the character with no checks, so any sequence, such as two vowel signs in a row, is
     * accepted, and then mirrors the buffer in the keypad's display.
     */
    private fun sansPrint(sansChar:String){
        sansBuffer += sansChar
        txv_sans_word.setText(sansBuffer)
    }
    
    /**
     * Looks up the Devanagari word in dbSans and writes one of three messages to txvResult: no
     * input, not found (a null result), or the English terms.
     */
    private fun sansSearchHandler(sansWord:String){
        var engResult =""
        if (sansWord.isEmpty()) {
            engResult = "No Sanskrit term entered!"
        }
        else {
            val englishTerms = dbSans.searchSansWord(sansWord)
            engResult = if (englishTerms == null) {
                "Cannot find the word '$sansWord' :("
            } else {
                "Terms for '$sansWord' in English:\n\n$englishTerms"
            }

        }
        txvResult.text = engResult
    }

    //reset or restart the MAIN activity
    private fun restartApp() {
        finishAffinity();
        val i = Intent(applicationContext, javaClass)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
        Runtime.getRuntime().exit(0)

    }

    //function to show/print a message
    private fun msgBox(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes a string to the named private preference file; apply() saves to disk asynchronously.
     */
    private fun storeSharedPref(spFileName: String?, key: String?, value: String?) {
        val sharedPreferences = getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Null and empty stored values both collapse to "", so callers can test a single empty case.
     */
    private fun readSharedPref(spFileName: String?, key: String?): String {
        val sharedPreferences = getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        val storedVal = sharedPreferences.getString(key, "")
        return if (storedVal.isNullOrEmpty()) "" else storedVal
    }    

    /**
     * Shows the text in a custom title-less dialog with a semi-transparent background. Its OK
     * button gets a DialogDismissListener built around this dialog.
     */
    private fun showMessageDialog(msgStr: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.message_dialog)
        dialog.window?.setBackgroundDrawableResource(R.color.semiTransparentWhite)
        tvMsgBox = dialog.findViewById(R.id.tvMsgBox)
        btnMsgOk = dialog.findViewById(R.id.btnMsgOk)

        tvMsgBox.text = msgStr

        dialog.show()
        btnMsgOk.setOnClickListener(DialogDismissListener(dialog))
    }

    /**
     * Removes every key in the named file; commit() writes synchronously, unlike the apply() calls
     * used by the store methods.
     */
    private fun clearSharedPref(spFileName: String?) {
        val sharedPreferences = getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.clear().commit()
    }
    
}
