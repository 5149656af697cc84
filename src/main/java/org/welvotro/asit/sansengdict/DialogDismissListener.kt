/*
 * Click listener that dismisses its given dialog for any clicked view.
 */
package org.welvotro.asit.sansengdict

import android.app.Dialog
import android.view.View

class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
