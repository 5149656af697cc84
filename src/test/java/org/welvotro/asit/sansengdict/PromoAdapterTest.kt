/*
 * Checks that PromoAdapter gives a ListView one row per PromoModel, each row showing that promo's
 * description and image. The list is measured and laid out at a fixed 480 by 800 size, so it
 * builds its row views without being attached to a window.
 */
package org.welvotro.asit.sansengdict

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromoAdapterTest {

    @Test
    fun listViewShowsARowPerPromo() {
        val context = RuntimeEnvironment.getApplication()
        val promos = arrayListOf(
            PromoModel().apply { promoDesc = "Sanskrit-English Dictionary"; promoImage = ColorDrawable(Color.RED) },
            PromoModel().apply { promoDesc = "Sanskrit Keypad"; promoImage = ColorDrawable(Color.BLUE) })
        val list = ListView(context)
        list.adapter = PromoAdapter(context, promos)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        // ListView creates children only for the rows that fit, so this count relies on both rows
        // fitting within 800 pixels.
        assertEquals(2, list.childCount)
        for (i in 0 until 2) {
            val row = list.getChildAt(i)
            assertEquals(promos[i].promoDesc, row.findViewById<TextView>(R.id.txvAppDesc).text)
            // assertSame requires the row to hold the model's own drawable instance, not a copy.
            assertSame(promos[i].promoImage, row.findViewById<ImageView>(R.id.imvAppPicture).drawable)
        }
    }
}
