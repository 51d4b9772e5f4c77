/*
 * Dismisses the dialog passed in when the view it is set on is clicked.
 */
package com.zennera.ui.EditProduct

import android.app.Dialog
import android.view.View

class ShowDialogVarListener2(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
