/*
 * Adapts a list of PromoModel entries into rows inflated from lv_promo_panel, each showing a
 * description and an image. The row's child views are looked up once and cached in a ViewHolder
 * stored in the row's tag, then refilled on every getView call.
 */
package org.welvotro.asit.sansengdict

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

internal class PromoAdapter(private val context: Context, private val promImgList: ArrayList<PromoModel>) : BaseAdapter() {
	/**
	 * Because each position is its own view type, a recycled row is only handed back to the
	 * position it was built for. An empty list falls back to the default count.
	 */
	override fun getViewTypeCount(): Int {
		return if (count > 0)
			count
		else
			super.getViewTypeCount()
	}

	override fun getCount(): Int {
		return promImgList.size
	}

	override fun getItem(position: Int): Any {
		return promImgList[position]
	}

	/**
	 * Every item reports id 0, so ids cannot tell items apart.
	 */
	override fun getItemId(position: Int): Long {
		return 0
	}

	override fun getItemViewType(position: Int): Int {
		return position
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
		val vh: ViewHolder?
		val rv: View

		// A new row is inflated only when no recycled view is supplied; otherwise the cached
		// holder is reused.
		if (convertView == null) {
			vh = ViewHolder()
			val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			rv = inflater.inflate(R.layout.lv_promo_panel, null, true)
			vh.txvAppDesc = rv.findViewById(R.id.txvAppDesc)
			vh.imvAppPicture = rv.findViewById(R.id.imvAppPicture)
			rv.tag = vh
		} else {
			vh = convertView.tag as ViewHolder
			rv = convertView
		}
		// The !! assumes the inflated layout contains both ids.
		vh.txvAppDesc!!.text = promImgList[position].promoDesc
		vh.imvAppPicture!!.setImageDrawable(promImgList[position].promoImage)
		return rv
	}

	private class ViewHolder {
		var txvAppDesc: TextView? = null
		var imvAppPicture: ImageView? = null
	}
}
