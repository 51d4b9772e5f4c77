/*
 * Collects a new product's fields, lets the user choose categories from a fetched list and one
 * gallery image, and posts the product. Categories are fetched once in onCreate into cat_list,
 * which is handed to the category dialog's adapter; entries whose isSelected flag is set are read
 * back into a label and into selc_cat_id. Picking an image starts its upload straight away, and a
 * successful reply stores the server's file name in img_name. The add button validates the form
 * and calls uploadFile, which sends whatever img_name and selc_cat_id hold at that moment. On
 * success it opens EditProduct with the new id and closes this screen.
 */
package com.zennera.ui.add_product

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.loader.content.CursorLoader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.AppUtils.snackbar
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.add_product.adapter.categeoryAdp
import com.zennera.ui.add_product.model.CategeoryModel
import com.zennera.ui.add_product.model.ImageResponse
import com.zennera.ui.add_product.model.dummyMod

import java.io.File

import kotlinx.android.synthetic.main.activity_add_product.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Form screen for a new product. Categories load on start, one image is uploaded on its own, then
 * the product is posted with the returned image name. Both uploads send "Bearer " plus
 * prefrence.authToken.
 */
class AddProduct : AppCompatActivity(), View.OnClickListener {
    lateinit var imgUri: Uri
    lateinit var context: Context
    lateinit var prefrence: Prefrence
    lateinit var cd: ConnectionDetector
    private val INTENT_REQUEST_CODE = 1000
    private val STORAGE_PERMISSION = 123
    /**
     * Starts empty and is replaced only by a successful category response. If that load fails, the
     * dialog opens with an empty list. The same list object is given to the dialog's adapter, so
     * selection flags set there are visible here.
     */
    var cat_list: ArrayList<CategeoryModel.Categeory> = ArrayList()
    lateinit var cat_str: ArrayList<String>
    /**
     * Comma-joined ids of the selected categories, such as "3,7". Within this class it is written
     * only by getSelectedcheck, and it stays empty until that runs.
     */
    var selc_cat_id: String = ""
    /**
     * Server-side name of the uploaded image. It is set only when an upload replies with success
     * "1", so a product posted before that sends it empty.
     */
    var img_name: String = ""
    var stringBuilder: StringBuilder? = null
    /**
     * Routes every registered view to its action. The add button validates the form only after the
     * connectivity check passes, and it posts only when validation returns true.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_cancel -> {
                openDialog()
            }
            R.id.product_cat -> {
                showDialog()
            }
            R.id.choose_img -> {
                // Runtime storage permission exists only from API 23, so older devices go straight
                // to the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setupPermissions()
                } else {
                    openFileExp()
                }
            }
            R.id.img_add_prodd -> {
                if (cd.isConnectingToInternet(context)) {
                    if (authenticateData()) {
                        uploadFile()
                    }
                } else Toast.makeText(
                    context,
                    "" + resources.getString(R.string.internet_check),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * context must be assigned before Prefrence and the listeners are created, because both use
     * it. Categories are requested only here, so starting offline leaves cat_list empty for the
     * life of this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)
        context = this@AddProduct
        prefrence = Prefrence(context)
        cd = ConnectionDetector()
        stringBuilder = StringBuilder()
        img_add_prodd.setOnClickListener(this)
        img_cancel.setOnClickListener(this)
        choose_img.setOnClickListener(this)
        product_cat.setOnClickListener(this)
        if (cd.isConnectingToInternet(context)) {
            loadCategeory()
        } else Toast.makeText(
            context,
            "" + resources.getString(R.string.internet_check),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Checks fields in order and reports only the first problem. For example, name "A" fails the
     * two-character minimum, and an empty price is never reached. Length counts raw text, so "  "
     * passes. Price and quantity are only checked for being non-empty. Description, SKU, sale
     * price, image and category are not checked.
     */
    private fun authenticateData(): Boolean {
        if (!add_prod_name.text.toString().isEmpty() && add_prod_name.text.toString().length >= 2) {
            if (add_prod.text.toString().isEmpty()) {
                snackbar(add_root_layout, "Please enter price")

            } else if (add_prod_quant.text.toString().isEmpty()) {
                snackbar(add_root_layout, "Please enter quantity")

            } else {
                return true
            }
        } else {
            snackbar(add_root_layout, "Please enter product name (min 2 characters)")

        }
        return false
    }

    fun openDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Are you sure?")
        builder.setMessage("You have unsaved changes")
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton("DISCARD") { dialogInterface, which ->
            finish()
        }
        builder.setNegativeButton("KEEP EDITING") { dialogInterface, which -> dialogInterface.cancel() }
        val alertDialog = builder.create()
        // Not cancelable, so tapping outside or pressing back does not dismiss it; the user must
        // pick one of the two buttons.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * While the request runs, the whole window ignores touches, a translucent tint covers the
     * layout and the progress bar shows. Both callbacks undo all three, so the screen cannot stay
     * locked after a reply or a failure. A failure shows nothing to the user.
     */
    private fun loadCategeory() {
        addprod_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        show(addProd_prog_bar)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        ApiClient.getClient.getCategeoryList().enqueue(object : Callback<CategeoryModel> {
            override fun onFailure(call: Call<CategeoryModel>, t: Throwable) {
                hide(addProd_prog_bar)
                addprod_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onResponse(
                call: Call<CategeoryModel>,
                response: Response<CategeoryModel>
            ) {
                hide(addProd_prog_bar)
                addprod_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    // success is compared as a string; a null body gives null, which is not equal
                    // to "1", so cat_list is left unchanged.
                    if (response.body()?.success.equals("1")) {
                        cat_list = response.body()?.result!!
                    }
                }
            }
        })
    }

    /**
     * 100 matches the request code used by openFileExp. A cancelled pick, or a missing intent,
     * triggers no upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val imageUri = data.data
            uploadSingleImage(imageUri!!)
        }
    }

    /**
     * Unlike the other two requests, this one does not block touches. It shows img_sel and dims
     * choose_img instead, and both callbacks clear these before anything else.
     */
    private fun uploadSingleImage(imageUri: Uri) {
        img_sel.visibility = View.VISIBLE
        choose_img.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.translucent_img
            ), PorterDuff.Mode.MULTIPLY
        )
        // getRealPathFromURI throws when no path can be resolved, so that exception is raised here
        // before any request is made.
        val file = File(getRealPathFromURI(imageUri))
        val requestBody = RequestBody.create(MediaType.parse(contentResolver.getType(imageUri)), file)
        ApiClient.getClient.uploadSingleImage(requestBody, "Bearer ${prefrence.authToken}")
            .enqueue(object : Callback<ImageResponse> {
                override fun onFailure(call: Call<ImageResponse>, t: Throwable) {
                    choose_img.colorFilter = null
                    img_sel.visibility = View.GONE
                    Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(
                    call: Call<ImageResponse>,
                    response: Response<ImageResponse>
                ) {
                    choose_img.colorFilter = null
                    img_sel.visibility = View.GONE
                    if (response.isSuccessful) {
                        if (response.body()?.success.equals("1")) {
                            snackbar(add_root_layout, response.body()?.message!!)
                            img_name = response.body()?.result?.image!!
                            val url = response.body()?.result?.image_url
                            // A null image_url becomes the text "null" through the template, which
                            // is not empty, so it goes to Picasso. The placeholder is used only
                            // when the URL is an empty string.
                            if ("$url".isNotEmpty()) {
                                Picasso.with(context).load("$url")
                                    .placeholder(R.drawable.ic_loading)
                                    .error(R.drawable.ic_error_loading)
                                    .fit()
                                    .into(choose_img)
                            } else
                                choose_img.setImageResource(R.drawable.ic_placeholder)

                        } else snackbar(add_root_layout, "" + response.body()?.message)
                    } else {
                        // The shop's reason comes in the error body. Any failure while reading it
                        // is only logged, and the user sees nothing.
                        try {
                            val errorJsonString = response.errorBody()?.string()
                            val msg = JSONObject(errorJsonString!!).getString("message")
                            snackbar(add_root_layout, "" + msg)

                        } catch (e: Exception) {
                            Log.e("TAG", e.message)
                        }
                    }
                }
            })
    }

    /**
     * Reads img_name and selc_cat_id as they are at this tap. Nothing here waits for an image
     * upload that is still running.
     */
    private fun uploadFile() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        show(addProd_prog_bar)
        addprod_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        // The addProduct call takes a Gson JsonObject, so the org.json object is turned into a
        // string and parsed again. Every field, price and quantity included, is sent as text.
        val parser = JsonParser()
        val jsonObject = JSONObject()
        jsonObject.put("name", add_prod_name.text.toString())
        jsonObject.put("description", add_prod_desc.text.toString())
        jsonObject.put("sku", add_prod_sku.text.toString())
        jsonObject.put("price", add_prod.text.toString())
        jsonObject.put("image", img_name)
        jsonObject.put("sale_price", add_prod_sale.text.toString())
        jsonObject.put("quantity", add_prod_quant.text.toString())
        jsonObject.put("product_category", selc_cat_id)
        val jsonElement = parser.parse(jsonObject.toString())
        val requestObject = jsonElement as JsonObject
        ApiClient.getClient.addProduct("Bearer ${prefrence.authToken}", requestObject).enqueue(object : Callback<dummyMod> {
                override fun onFailure(call: Call<dummyMod>, t: Throwable) {
                    hide(addProd_prog_bar)
                    addprod_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
                }

                override fun onResponse(
                    call: Call<dummyMod>,
                    response: Response<dummyMod>
                ) {
                    hide(addProd_prog_bar)
                    addprod_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (response.isSuccessful) {
                        if (response.body()?.success.equals("1")) {
                            Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                            val intent = Intent(context, EditProduct::class.java)
                            // The id goes through a string template, so a missing result or id
                            // arrives as "null".
                            intent.putExtra("item_id", "${response.body()?.result?.id}")
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // A successful HTTP reply whose success is not "1" falls through silently.
                        // Here, any problem reading the error body is caught and dropped without a
                        // log.
                        try {
                            val errorJsonString = response.errorBody()?.string()
                            val msg = JSONObject(errorJsonString!!).getString("message")
                            snackbar(add_root_layout, "" + msg)
                        } catch (e: Exception) {
                        }
                    }
                }
            })
    }

    /**
     * Looks up the file-system path stored in the media DATA column and reads the first row.
     * CursorLoader.loadInBackground runs the query on the calling thread, which is the main thread
     * here.
     */
    private fun getRealPathFromURI(contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(this, contentUri, proj, null, null, null)
        val cursor = loader.loadInBackground()
        var result: String? = null
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            result = cursor.getString(column_index)
        }
        cursor?.close()
        // Throws if the cursor was null or the column held null.
        return result!!
    }

    /**
     * Only when the permission is already held does this method open the picker; otherwise it only
     * asks for it.
     */
    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            makeRequest()
        } else openFileExp()
    }

    /**
     * STORAGE_PERMISSION is the code that identifies this request in the permission result.
     */
    private fun makeRequest() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
            STORAGE_PERMISSION
        )
    }

    /**
     * Uses request code 100, which onActivityResult checks to start the upload.
     */
    private fun openFileExp() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 100)
    }

    private fun showDialog() {
        val dialog = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.catdialog)
        val categoryRecy = dialog.findViewById<RecyclerView>(R.id.cat_recy)
        categoryRecy.layoutManager = LinearLayoutManager(this@AddProduct)
        // The adapter receives cat_list itself and this activity, and selection flags live on the
        // list's entries.
        categoryRecy.adapter = categeoryAdp(cat_list, this)
        dialog.findViewById<ImageView>(R.id.img_dial_arr).setOnClickListener {

            var catList = ""
            var catListPath = ""
            // Builds the ids and paths of the selected entries in list order. For example, ids 3
            // and 7 with paths "A" and "A/B" give "3,7" and "A,A/B" after the trailing comma is
            // removed. This handler only updates the label; it does not write selc_cat_id.
            for (cat in cat_list) {
                if (cat.isSelected) {
                    catList += (cat.id.toString() + ",")
                    catListPath += (cat.path.toString() + ",")
                }
            }

            catList = catList.removeSuffix(",")
            catListPath = catListPath.removeSuffix(",")
            findViewById<TextView>(R.id.product_cat).text = catListPath.toString()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Public version of the same pass used by the dialog's arrow. It is the one that also stores
     * the ids in selc_cat_id, the value later sent as product_category. With nothing selected,
     * both the label and the id become empty strings.
     */
    fun getSelectedcheck() {
        var catList = ""
        var catListPath = ""
        for (cat in cat_list) {
            if (cat.isSelected) {
                catList += (cat.id.toString() + ",")
                catListPath += (cat.path.toString() + ",")
            }
        }

        catList = catList.removeSuffix(",")
        catListPath = catListPath.removeSuffix(",")
        findViewById<TextView>(R.id.product_cat).text = catListPath.toString()
        selc_cat_id = catList.toString()
    }
}
