/*
 * Loads one product variation from the server, builds a labelled spinner for each of its options,
 * and sends the edited values back. onCreate reads the variation id from the intent and calls
 * getVariantDetails. A successful response goes to makeLayout, which appends each option name to
 * productoption in the same order it adds spinner rows, and sets prod_id. Saving runs
 * authenticate, reads the spinners by index against productoption, builds a JSON body and passes
 * it to updateVariation, which needs prod_id. Each network call blocks touches and shows progress
 * until its callback runs.
 */
package com.zennera.ui

import android.content.Context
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
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.EditProduct.response.Variation_detailResponse
import com.zennera.ui.product_listing.model.CommonResponse
import kotlinx.android.synthetic.main.activity_edit_variation.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditVariation : AppCompatActivity() {

    lateinit var context: Context
    lateinit var prefrence: Prefrence
    lateinit var cd: ConnectionDetector
    lateinit var itemid: String
    /**
     * Option names are appended by makeLayout only. The save loop indexes this list by child
     * position, so it must stay aligned with the rows in var_edit_parent.
     */
    var productoption = ArrayList<String>()
    /**
     * Empty until a successful details response sets it; updateVariation sends whatever value it
     * holds at save time.
     */
    var prod_id: String= ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_variation)
        context=this
        prefrence=Prefrence(context)
        edit_hide.visibility=View.GONE

        // This id is sent as the lookup key when fetching details and as the "id" field of the
        // save body.
        itemid= intent.getStringExtra("itemid")
        cd= ConnectionDetector()
        
        if (cd.isConnectingToInternet(context)){
            getVariantDetails()
        }
        else{
            Toast.makeText(context,""+resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
        }
        var selectedOption = JSONObject()
      // The cancel icon does not close the screen directly; it asks for confirmation first.
      img_var_edit_cancel.setOnClickListener {
        openDialog()
      }
     img_var_edit_prodd.setOnClickListener {

         // Only price and quantity are checked, so a blank sku is still sent.
         if(authenticate()) {


             // one spinner per option, in the same order as productoption
             for (i in 0..var_edit_parent.childCount - 1) {
                 // Each child is the vertical LinearLayout built in makeLayout, holding a label
                 // and a spinner. The selected item is the quote-stripped text shown in the
                 // spinner.
                 val spin = var_edit_parent.getChildAt(i).findViewById<Spinner>(R.id.spinner)
                 // selectedOption is created once outside the listener, so on each save the same
                 // option keys are overwritten rather than added again.
                 selectedOption.put(productoption[i], spin.selectedItem)
             }

             // All fields are sent as trimmed text, e.g.
             // {"id":itemid,"sku":"A1","quantity":"5","price":"10","variant":{"Size":"M"}}.
             val jobj = JSONObject()
             jobj.put("id", itemid)
             jobj.put("sku", var_edit_prod_sku.text.toString().trim())
             jobj.put("quantity", var_edit_prod_quant.text.toString().trim())
             jobj.put("price", var_edit_price.text.toString().trim())
             jobj.put("variant", selectedOption)
             // The org.json object is serialised and reparsed because updateVariation takes a Gson
             // JsonObject.
             val parser = JsonParser()
             val gSon = parser.parse(jobj.toString())
             val jsonObject = gSon as JsonObject
             if (cd.isConnectingToInternet(context)){
                 updateVariation(jsonObject)
             }
             else{
                 Toast.makeText(context,""+resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
             }

         }
     }
    }

    /**
     * Returns false at the first empty field. Price is checked before quantity, so only one
     * message shows at a time.
     */
    private fun authenticate(): Boolean {
        if(var_edit_price.text.isNullOrEmpty()){
            Toast.makeText(context,"Please enter price", Toast.LENGTH_LONG).show()
            return false
        }
        if(var_edit_prod_quant.text.isNullOrEmpty()){
            Toast.makeText(context,"Please enter quantity", Toast.LENGTH_LONG).show()
            return false        }
        return true
    }

    /**
     * DISCARD finishes the activity and drops any edits; KEEP EDITING only closes the dialog.
     * Making it non-cancelable means back or an outside touch cannot dismiss it without a choice.
     */
    fun openDialog() {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("Are you sure?")
        dialog.setMessage("You have unsaved changes")
        dialog.setIcon(android.R.drawable.ic_dialog_alert)
        dialog.setPositiveButton("DISCARD") { _, _ -> finish() }
        dialog.setNegativeButton("KEEP EDITING") { dialog, _ -> dialog.cancel() }
        val alert = dialog.create()
        alert.setCancelable(false)
        alert.show()
    }


    /**
     * FLAG_NOT_TOUCHABLE stops all input while the request runs. Both onFailure and onResponse
     * clear it and reset the progress bar and background, so the screen is unlocked on every
     * outcome.
     */
    private fun getVariantDetails() {
        this@EditVariation.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        addvar_prog_bar.show()
        edtvar_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        val call: Call<Variation_detailResponse> =
            ApiClient.getClient.getVariationDetails("Bearer " + prefrence.authToken, itemid)
        call.enqueue(object : Callback<Variation_detailResponse> {
            override fun onFailure(call: Call<Variation_detailResponse>, t: Throwable) {
                this@EditVariation.window.clearFlags(
                    WindowManager.LayoutParams
                        .FLAG_NOT_TOUCHABLE
                )
                Toast.makeText(context, "inside failure", Toast.LENGTH_LONG).show()
                addvar_prog_bar.hide()
                edtvar_layoutt.setBackgroundColor(Color.TRANSPARENT)

            }

            override fun onResponse(
                call: Call<Variation_detailResponse>,
                response: Response<Variation_detailResponse>
            ) {
                this@EditVariation.window.clearFlags(
                    WindowManager.LayoutParams
                        .FLAG_NOT_TOUCHABLE
                )

                addvar_prog_bar.hide()
                edtvar_layoutt.setBackgroundColor(Color.TRANSPARENT)
                if (response.isSuccessful) {

                    // success is compared as the string "1". Any other value, or a non-2xx
                    // response, leaves the form empty with no message.
                    if (response.body()?.success.equals("1")) {
                        edit_hide.visibility=View.GONE
                     val variantobject=  response.body()?.result?.options!!
                        val variation_object = response.body()?.result?.variation!!
                        // toString gives JSON text, so a string id "42" arrives as "\"42\"" and is
                        // stripped to 42; a numeric 42 is already bare.
                        prod_id=variation_object.get("product_id").toString().removeSuffix("\"").removePrefix("\"")

                        edit_hide.visibility= View.VISIBLE

                        // Without options no spinners are built, and makeLayout is skipped, so
                        // sku, price and quantity are not filled either.
                        if (!variantobject.isJsonNull){
                            makeLayout(variantobject,variation_object)
                        }
                        else{
                            Toast.makeText(context,"Please Add options First", Toast.LENGTH_LONG).show()

                        }


                    }
                }
            }
        })
    }

    /**
     * Each option entry maps a name to an array of allowed values, and the order of entrySet fixes
     * the row order. Each row's label and spinner are taken from the inflated spinner_var layout
     * and moved into a new vertical LinearLayout appended to var_edit_parent.
     */
    private fun makeLayout(variantobject: JsonObject, variation_object: JsonObject) {

       parentLayout.orientation=LinearLayout.VERTICAL
        for (data in variantobject.entrySet()) {
            val key = data.key
            productoption.add(key)

            val value = data.value.asJsonArray
            var vardata = ArrayList<String>()
            var selectedPos = -1
            val inflater = this.layoutInflater

            // preselect the value this variation already has for the option
            for (i in 0 until value.size()) {
                var variant_object = variation_object.getAsJsonObject("variant")
                if(variant_object.has(key)){
                    var keydata = variant_object.get(key).toString()
                    // Both sides are compared as JSON text, quotes included. With variant
                    // {"Size":"M"} and values ["S","M","L"], keydata "\"M\"" equals value[1], so
                    // selectedPos becomes 1. A string "5" never matches a number 5. With no match
                    // or no key, selectedPos stays -1.
                    if(keydata.equals(value[i].toString())){
                       selectedPos = i
                    }
                }

                // Every double quote is removed, not just the outer ones. This shown text is also
                // what the save loop sends back.
                vardata.add(value[i].toString().replace("\"",""))
            }
            val linearLayout = LinearLayout(this)
            linearLayout.orientation = LinearLayout.VERTICAL
            val row = inflater.inflate(R.layout.spinner_var, parentLayout, false)
            val spinner: Spinner = row.findViewById(R.id.spinner)
            val label: TextView = row.findViewById(R.id.txtlabel)

            val spinner_adapter = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,vardata)
            spinner.adapter = spinner_adapter
            spinner.setSelection(selectedPos)

            label.text = key
            // A view that already has a parent cannot be added to another ViewGroup. The label and
            // spinner are detached from the inflated row before being added to linearLayout.
            if (spinner.parent != null) {
                (spinner.parent as ViewGroup).removeView(spinner)
            }
            if (label.parent != null) {
                (label.parent as ViewGroup).removeView(label)
            }
            linearLayout.addView(label)
            linearLayout.addView(spinner)

            var_edit_parent.addView(linearLayout)
        }
        // The variation's own fields are filled once, whether or not it has options.
        var_edit_prod_sku.setText(variation_object.get("sku").toString().removePrefix("\"").removeSuffix("\""))
        // Only one leading and one trailing quote are removed, so quotes inside the value are
        // kept.
        var_edit_price.setText(variation_object.get("price").toString().removePrefix("\"").removeSuffix("\""))
        var_edit_prod_quant.setText(variation_object.get("quantity").toString().removePrefix("\"").removeSuffix("\""))

    }



    /**
     * The body carries the variation id while prod_id is passed separately, so this relies on a
     * completed details load. A success of "1" shows the server's message; other success values
     * show nothing.
     */
    private fun updateVariation(jobj: JsonObject) {
        addvar_prog_bar.show()
        edtvar_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        this@EditVariation.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // The stored auth token is sent as a Bearer authorization value, as in getVariantDetails.
        val call : Call<CommonResponse> = ApiClient.getClient.updateVariation("Bearer ${prefrence.authToken}",prod_id,jobj)
        call.enqueue(object : Callback<CommonResponse>{
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                addvar_prog_bar.hide()
                edtvar_layoutt.setBackgroundColor(Color.TRANSPARENT)
                this@EditVariation.window.clearFlags(WindowManager.LayoutParams
                    .FLAG_NOT_TOUCHABLE);
                Toast.makeText(context,""+t.message,Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
                addvar_prog_bar.hide()
                edtvar_layoutt.setBackgroundColor(Color.TRANSPARENT)
                this@EditVariation.window.clearFlags(WindowManager.LayoutParams
                    .FLAG_NOT_TOUCHABLE);
                if(response.isSuccessful){
                    if(response.body()?.success.equals("1")){
                        Toast.makeText(context,""+response.body()?.message,Toast.LENGTH_LONG).show()
                    }
                }else{
                    try {
                        // The error body is expected to be JSON with a "message" field. If it is
                        // not JSON or lacks that field, the exception is caught and no message is
                        // shown.
                        val result = JSONObject(response.errorBody()?.string()).getString("message")
                        Toast.makeText(context,""+result,Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {}
                }

            }
        })
    }
}
