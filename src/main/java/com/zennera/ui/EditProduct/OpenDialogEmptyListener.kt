/*
 * Does nothing on click, so the button's press has no added effect.
 */
package com.zennera.ui.EditProduct

import android.content.DialogInterface

object OpenDialogEmptyListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
