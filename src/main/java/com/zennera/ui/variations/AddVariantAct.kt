/*
 * Lets the user add one variant to the item whose id arrives in the "itemid" intent extra. On
 * start it fetches the item's options from the server and builds one labelled spinner per option
 * into var_parent. It records the option names in productoption in the same order. When the add
 * button is tapped, price and quantity are checked, and each spinner's choice is paired with the
 * option name at the same index. The result is posted with SKU, quantity and price through
 * updateVariation, and both network calls show a progress bar and tint the layout until their
 * callback runs.
 */
package com.zennera.ui.variations

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.R
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.EditProduct.response.OptionResponse
import com.zennera.ui.product_listing.model.CommonResponse

import kotlinx.android.synthetic.main.activity_add_variant.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddVariantAct : AppCompatActivity() {
    lateinit var context: Context
    lateinit var prefrence: Prefrence
    lateinit var itemid: String
    /**
     * Option names in the order makeLayout added their rows; entry i names the spinner in child i
     * of var_parent, so the two must be filled together.
     */
    var productoption:ArrayList<String> = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_variant)
        context = this@AddVariantAct
        var_hide.visibility = View.GONE
        prefrence = Prefrence(context)
        // The extra is required; a missing "itemid" makes this throw before any request is sent.
        itemid = intent.getStringExtra("itemid")!!
        getOptionData()
        // Created once, so it is reused across taps; each tap overwrites the same option keys with
        // the current selections.
        var selectedOption = JSONObject()
        img_var_cancel.setOnClickListener {
            openDialog()
        }
        img_var_add_prodd.setOnClickListener {
            if(authenticate()){
                // Example: options {"Size":["S","M"],"Color":["Red"]} give two children; with M
                // picked, variant becomes {"Size":"M","Color":"Red"}.
                for (i in 0 until var_parent.childCount) {
                    val spinner = var_parent
                        .getChildAt(i)
                        .findViewById<Spinner>(R.id.spinner)
                    selectedOption.put(productoption[i],spinner.selectedItem)
                }
                val jobj = JSONObject()
                jobj.put("sku", var_prod_sku.text.toString().trim())
                jobj.put("quantity", var_prod_quant.text.toString().trim())
                jobj.put("price", var_price.text.toString().trim())
                jobj.put("variant", selectedOption)
                val parser: JsonParser = JsonParser()
                // The org.json object is serialized and re-parsed to get the Gson JsonObject the
                // API call takes; sku, quantity and price go out as strings.
                updateVariation(parser.parse(jobj.toString()) as JsonObject)
            }
        }

    }
    /**
     * Price is checked before quantity, so only the first empty field is reported; SKU may be
     * empty.
     */
    private fun authenticate(): Boolean {
        if (var_price.text.toString().trim().isEmpty()) {
            Toast.makeText(context, "Please enter price", Toast.LENGTH_LONG).show()
            return false
        }
        else if (var_prod_quant.text.toString().trim().isEmpty()) {
            Toast.makeText(context, "Please enter quantity", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
    override fun onBackPressed() {
        val returnIntent = Intent()
        // The caller receives RESULT_OK whether or not a variant was saved. The result is set
        // before super.onBackPressed finishes the screen, since it is handed on at finish.
        setResult(RESULT_OK,returnIntent)
        super.onBackPressed()
        finish()
    }
    private fun getOptionData() {
        show(addvar_prog_bar)
        add_var_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        // Touches are blocked until either callback clears the flag, so the add button cannot be
        // used before the option rows exist.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        // The token stored in authToken is sent as a Bearer credential.
        val call = apiInterface.getOptionData("Bearer ${prefrence.authToken}",itemid)
        call.enqueue(object : Callback<OptionResponse> {
            override fun onFailure(call: Call<OptionResponse>, t: Throwable) {
                hide(addvar_prog_bar)
                add_var_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }
            override fun onResponse(call: Call<OptionResponse>, response: Response<OptionResponse>) {
                hide(addvar_prog_bar)
                add_var_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful()) {
                    if (response.body()?.success.equals("1")) {
                        // result is asserted non-null, so a success body without it throws here.
                        val options = response.body()?.result!!
                        // The form is revealed even when there are no options, in which case only
                        // the toast below explains the empty list.
                        var_hide.visibility = View.VISIBLE
                        if(options.size() != 0){
                            makeLayout(options)
                        }else{
                            Toast.makeText(context,"Please Add options First",Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }


    private fun makeLayout(result: JsonObject) {
        parentLayout.orientation = LinearLayout.VERTICAL
        for ((key, value) in result.entrySet()) {
            productoption.add(key)
            val jsonArray = value.asJsonArray
            val optionValues = mutableListOf<String>()
            val inflater = layoutInflater
            for (j in 0..jsonArray.size() - 1) {
                // Each element's JSON text has its quotes removed, so the string "Red" appears as
                // Red in the spinner.
                optionValues.add(jsonArray.get(j).toString().replace("\"", ""))
            }
            val childLayout = LinearLayout(this)
            childLayout.orientation = LinearLayout.VERTICAL
            // Inflated against parentLayout only for its layout parameters; the row itself is
            // never attached.
            val row = inflater.inflate(R.layout.spinner_var, parentLayout, false)
            val spinner = row.findViewById<Spinner>(R.id.spinner)
            val label = row.findViewById<TextView>(R.id.txtlabel)

            val adapter = ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item, optionValues
            )

            spinner.adapter = adapter
            label.text = key
            // Label and spinner are still children of the inflated row, and a view that has a
            // parent cannot be added to another group, so both are detached first.
            if (spinner.parent != null) {
                (spinner.parent as ViewGroup).removeView(spinner)
            }
            if (label.parent != null) {
                (label.parent as ViewGroup).removeView(label)
            }
            childLayout.addView(label)
            childLayout.addView(spinner)
            // Each child holds the label then the spinner; the add handler finds the spinner by id
            // inside child i.
            var_parent.addView(childLayout)
        }
    }

        private fun updateVariation( jobj: JsonObject) {
        show(addvar_prog_bar)
        add_var_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        val apiInterface = ApiClient.getClient
        // Touches are not blocked here, unlike getOptionData, so the add button can be tapped
        // again while this request runs.
        val call = apiInterface.updateVariation("Bearer ${prefrence.authToken}",itemid,jobj)
        call.enqueue(object : Callback<CommonResponse> {

            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hide(addvar_prog_bar)
                add_var_layoutt.setBackgroundColor(Color.TRANSPARENT)
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
                hide(addvar_prog_bar)
                add_var_layoutt.setBackgroundColor(Color.TRANSPARENT)

                if (response.isSuccessful()) {
                    // On success the server message is shown and the screen stays open; the caller
                    // only gets the result set when the screen is left.
                    if (response.body()?.success.equals("1")) {
                        Toast.makeText(context, response.body()?.message + "", Toast.LENGTH_LONG)
                            .show()
                    }
                } else {
                    try {
                        // The error body is expected to be JSON with a message field; if it is
                        // absent or cannot be parsed, the exception is swallowed and no message is
                        // shown.
                        val jObjError = JSONObject(response.errorBody()?.string()).getString("message")
                        Toast.makeText(
                            context,
                            jObjError + "",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Exception) {

                    }
                }
            }
        })
    }

    /**
     * Opened from the cancel icon; the warning is shown whether or not anything was entered.
     */
    fun openDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Are you sure?")
        builder.setMessage("You have unsaved changes")
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton("DISCARD") { dialogInterface, which ->
            val returnIntent = Intent()
            // Discarding still reports RESULT_OK, the same result as pressing back.
            setResult(RESULT_OK,returnIntent)
            finish() //finish activity
        }
        builder.setNegativeButton("KEEP EDITING"){dialogInterface, which ->
            dialogInterface.cancel()
        }
        val alertDialog: AlertDialog = builder.create()
        // Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
        // be chosen.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }
}
