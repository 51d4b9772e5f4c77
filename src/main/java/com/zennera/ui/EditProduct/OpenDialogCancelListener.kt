/*
 * Cancels the dialog it is attached to, whichever button is pressed.
 */
package com.zennera.ui.EditProduct

import android.content.DialogInterface

object OpenDialogCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
