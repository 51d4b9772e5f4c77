/*
 * Handles the reply to an options request for the EditProduct screen. Every outcome first
 * re-enables touch, hides the progress bar and clears the overlay background. A successful reply
 * whose success field is "1" then takes one of two paths, chosen by the res string given at
 * construction. With "ok", it builds an editable row per option in parentLayout and sets varres,
 * the note and the add button from whether any options came back. With any other value, it passes
 * the options to showDialogVar, or shows a toast when there are none. A failed call sets varres
 * false and shows the note in place of the add button.
 */
package com.zennera.ui.EditProduct

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zennera.AppUtils.hide
import com.zennera.R
import com.zennera.ui.EditProduct.response.OptionResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OptionDataCallback(private val editProduct: EditProduct, private val res: String) :
    Callback<OptionResponse> {

    @SuppressLint("RestrictedApi")
    override fun onFailure(call: Call<OptionResponse>, t: Throwable) {

        // This undoes the touch block so the screen responds again once the request has ended.
        editProduct.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        editProduct.findViewById<ProgressBar>(R.id.edit_prog_bar).hide()
        // varres false records that no options are available, matching the note shown below.
        editProduct.varres = false

        editProduct.findViewById<TextView>(R.id.note_txt).visibility = View.VISIBLE
        editProduct.findViewById<FloatingActionButton>(R.id.add_var_float).visibility = View.GONE
        editProduct.findViewById<FrameLayout>(R.id.edit_layoutt).setBackgroundColor(Color.TRANSPARENT);

    }

    @SuppressLint("RestrictedApi")
    override fun onResponse(call: Call<OptionResponse>, response: Response<OptionResponse>) {
        editProduct.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        editProduct.findViewById<ProgressBar>(R.id.edit_prog_bar).hide()

        editProduct.findViewById<FrameLayout>(R.id.edit_layoutt).setBackgroundColor(Color.TRANSPARENT);

        // A reply that is not successful only restores the screen, and varres and the rows stay as
        // they were.
        if (response.isSuccessful) {
            if (response.body()?.success == "1") {
                val optionlist = response.body()?.result
                // A body without a result stops here, after the screen has already been restored.
                if (optionlist == null) return



                if (res == "ok") {
                    if (optionlist.size() == 0) {
                        editProduct.varres = false

                        editProduct.findViewById<TextView>(R.id.note_txt).visibility = View.VISIBLE
                        editProduct.findViewById<FloatingActionButton>(R.id.add_var_float).visibility =
                            View.GONE
                    } else {
                        editProduct.varres = true

                        editProduct.findViewById<TextView>(R.id.note_txt).visibility = View.GONE
                        editProduct.findViewById<FloatingActionButton>(R.id.add_var_float).visibility =
                            View.VISIBLE
                    }

                    // Each option key becomes one row, and the rows are added after whatever
                    // parentLayout already holds.
                    for (option in optionlist.entrySet()) {
                        val optionName = option.key
                        // A value that is not a JSON array makes asJsonArray throw.
                        val values = option.value.asJsonArray
                        // Each element's JSON text loses every double quote and is joined with
                        // commas. For example, ["Red","Blue"] gives Red,Blue and an empty array
                        // gives an empty field.
                        var joinedValues = ""
                        for (j in 0 until values.size()) {

                            val value = values.get(j).toString()
                            joinedValues += value.replace("\"", "")
                            joinedValues += ","
                        }
                        joinedValues = joinedValues.removeSuffix(",")

                        val inflater =
                            editProduct.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val fieldView: View = inflater.inflate(R.layout.dynamic_field, null)

                        val edtOption = fieldView.findViewById<EditText>(R.id.edt_option)
                        val edtValue = fieldView.findViewById<EditText>(R.id.edt_value)
                        val button = fieldView.findViewById<ImageView>(R.id.img_del)
                        edtOption.setText("" + optionName)
                        edtValue.setText("" + joinedValues)

                        // The delete icon removes only its own row from parentLayout.
                        button.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                editProduct.findViewById<LinearLayout>(R.id.parentLayout).removeView(
                                    fieldView
                                )
                            }
                        })
                        editProduct.findViewById<LinearLayout>(R.id.parentLayout).addView(fieldView)


                    }
                } else {

                    // Any res other than "ok" offers the options in a dialog instead of building
                    // rows.
                    if (optionlist.size() != 0) {

                        editProduct.showDialogVar(optionlist)
                    } else {
                        Toast.makeText(
                            editProduct.context,
                            "Please Add options First",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                }
            } else {
                // The shop's reason comes in the body of the reply.
                try {
                    // The catch stops a failure in building or showing the toast from escaping the
                    // callback.
                    Toast.makeText(
                        editProduct.context,
                        "" + response.body()?.message,
                        Toast.LENGTH_LONG
                    ).show()

                } catch (e: Exception) {
                }

            }
        }

    }

}
