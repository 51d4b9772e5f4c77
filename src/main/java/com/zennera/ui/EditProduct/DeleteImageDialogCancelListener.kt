/*
 * Closes the dialog it is attached to by cancelling it, whichever button is pressed.
 */
package com.zennera.ui.EditProduct

import android.content.DialogInterface

object  DeleteImageDialogCancelListener : DialogInterface.OnClickListener {


    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
