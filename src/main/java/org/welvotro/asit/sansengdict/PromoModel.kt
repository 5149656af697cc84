/*
 * Serializable holder for one promo's description and image; promoImage must be set before it is
 * read.
 */
package org.welvotro.asit.sansengdict

import android.graphics.drawable.Drawable

import java.io.Serializable

internal class PromoModel : Serializable {
	var promoDesc: String = ""
	lateinit var promoImage: Drawable
}
