/*
 * Lets a seller edit one product, named by the "item_id" extra, on a screen with four tabs:
 * general details, options, variations and a gallery. Most requests go through ApiClient with the
 * stored auth token as a Bearer header. While such a request is pending, the progress bar shows,
 * the layout is tinted and the window ignores touches, and its callbacks undo all three. Loading
 * the details fills the form and cat_list, then starts a fetch of option data. The category
 * dialog, the single-image upload and the option rows build up state (selc_cat_id, img_name, the
 * row views) that updateInfo and retrieveData later send. Picker and child-screen results come
 * back through onActivityResult, which picks an upload or a list reload by request code, and
 * parallel gallery uploads share the uploading counter.
 */
package com.zennera.ui.EditProduct

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.loader.content.CursorLoader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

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
import com.zennera.ui.EditProduct.adapter.EditProdAdapter
import com.zennera.ui.EditProduct.adapter.MultiImgAdp
import com.zennera.ui.EditProduct.adapter.VariationListAdp
import com.zennera.ui.EditProduct.response.GalleryListingRes
import com.zennera.ui.EditProduct.response.VariationListResponse
import com.zennera.ui.EditProduct.response.getProductDetailMod
import com.zennera.ui.addGalleryImages.UploadGalleryImages
import com.zennera.ui.add_product.model.ImageResponse
import com.zennera.ui.product_listing.model.CommonResponse
import com.zennera.ui.variations.AddVariantAct

import kotlinx.android.synthetic.main.activity_edit_product.*

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the one View.OnClickListener for every view wired in onCreate, and onClick picks the
 * action by view id.
 */
class EditProduct : AppCompatActivity(), View.OnClickListener {

    /**
     * Request code for the storage-read permission request that makeRequest makes.
     */
    private val STORAGE_PERMISSION = 123
    /**
     * Request codes for onActivityResult: UPLOAD_SINGLE comes from openFileExp's pick of the main
     * picture, UPLOAD_MULTIPLE from showChooser and showChooser1, and VARIANT_ADD from
     * AddVariantAct. The gallery upload screen uses the literal 2 instead.
     */
    private val UPLOAD_SINGLE = 101
    private val UPLOAD_MULTIPLE = 102
    private val VARIANT_ADD = 122
    /**
     * Categories from the detail response. The same list object is handed to EditProdAdapter in
     * showDialog, and each element's selected flag is what the dialog's close handler and
     * getSelectedcheck read.
     */
    var cat_list = ArrayList<getProductDetailMod.ProductDetail.ProdCate>()
    lateinit var context: Context
    lateinit var cat_str: ArrayList<String>
    /**
     * URIs from the last multi-image result; onActivityResult rebuilds it, and uploadGalleryImages
     * walks it.
     */
    lateinit var mArrayUri: ArrayList<Uri>
    /**
     * Comma-joined ids of the selected categories, such as "4,9", which updateInfo sends as
     * product_category. It stays empty until the details load or the category dialog closes.
     */
    var selc_cat_id: String = ""
    lateinit var mArrayUri1: ArrayList<Uri>
    /**
     * Product id read in onCreate. Most requests send it, and child screens receive it as the
     * "itemid" extra.
     */
    lateinit var itemid: String
    lateinit var cd: ConnectionDetector
    /**
     * Server file name returned by the last successful single upload. updateInfo sends it as
     * image, so it stays empty unless the picture was replaced on this screen.
     */
    var img_name: String = ""
    /**
     * Must be true for the add-variant button to open AddVariantAct; it starts false.
     */
    var varres: Boolean = false
    // gallery uploads of the last batch that have not come back yet
    var uploading: Int = 0
    /**
     * Supplies the auth token that each request sends after "Bearer ".
     */
    lateinit var prefrence_tok: Prefrence
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_product)
        context = this
        prefrence_tok = Prefrence(context)
        cd = ConnectionDetector()
        // itemid is read before the first request because getEditProdDetrails needs it.
        itemid = intent.getStringExtra("item_id")
        // Only the first load depends on connectivity. The listeners below are attached either
        // way, so starting offline leaves an empty form and an empty cat_list.
        if (cd.isConnectingToInternet(context)) {
            getEditProdDetrails()
        } else {
            Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
        }
        upload_imgn.setOnClickListener(this)
        update_info.setOnClickListener(this)
        create_dynam_img.setOnClickListener(this)
        upload_option.setOnClickListener(this)
        editinfo_img.setOnClickListener(this)
        edt_product_cat.setOnClickListener(this)
        gen_lt.setOnClickListener(this)
        option_lt.setOnClickListener(this)
        variation_lt.setOnClickListener(this)
        gallery_lt.setOnClickListener(this)
        img_back.setOnClickListener(this)
        add_var_float.setOnClickListener(this)
        upload.setOnClickListener(this)
        img_edit_prod.setOnClickListener(this)
        gallery_upload.setOnClickListener(this)

    }

    /**
     * Handles each click by view id. Each of the four tab handlers shows one section and hides the
     * other three. It gives the chosen tab white text and a white underline, and the other tabs
     * the other text colour. Only gen_lt also shows editinfo_img.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.upload -> {
                mArrayUri1 = ArrayList<Uri>()
                // Runtime permission checks exist only from API 23, so below it the chooser opens
                // at once. Without the grant the permission request is made and the chooser is not
                // opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        showChooser()

                    } else {
                        makeRequest()
                    }
                } else {
                    showChooser()
                }

            }
            // Connectivity is checked first, then authenticateField, and updateInfo is sent only
            // when both pass.
            R.id.update_info -> {
                if (cd.isConnectingToInternet(context)) {
                    if (authenticateField()) {
                        updateInfo()
                    }
                } else {
                    Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
                }
            }
            // Sends whatever option rows are on screen; unlike update_info, this path has no
            // connectivity check.
            R.id.upload_option -> {
                retrieveData()

            }
            // Adds one empty option row to parentLayout.
            R.id.create_dynam_img -> {
                onAddField()

            }
            R.id.edt_product_cat -> {
                showDialog()
            }
            // Below API 23 the picker opens at once; from API 23, setupPermissions checks the
            // grant first.
            R.id.img_edit_prod -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setupPermissions()
                } else {
                    openFileExp()
                }


            }
            R.id.gen_lt -> {

                editinfo_img.visibility = View.VISIBLE
                variation_main.visibility = View.GONE
                option_main.visibility = View.GONE
                gen_main.visibility = View.VISIBLE
                gallery_section.visibility = View.GONE
                gen_txt.setTextColor(Color.parseColor("#FFFFFF"))
                gen_view.visibility = View.VISIBLE
                gen_view.setBackgroundColor(Color.parseColor("#FFFFFF"))
                option_txt.setTextColor(Color.parseColor("#70B9EE"))
                option_view.visibility = View.GONE
                variation_txt.setTextColor(Color.parseColor("#70B9EE"))
                variation_view.visibility = View.GONE
                gallery_txt.setTextColor(Color.parseColor("#70B9EE"))
                gallery_view.visibility = View.GONE


            }
            R.id.option_lt -> {

                editinfo_img.visibility = View.GONE
                gen_main.visibility = View.GONE
                variation_main.visibility = View.GONE
                gallery_section.visibility = View.GONE
                option_main.visibility = View.VISIBLE
                gen_txt.setTextColor(Color.parseColor("#70B9EE"))
                gen_view.visibility = View.GONE
                option_txt.setTextColor(Color.parseColor("#FFFFFF"))
                option_view.visibility = View.VISIBLE
                option_view.setBackgroundColor(Color.parseColor("#FFFFFF"))
                variation_txt.setTextColor(Color.parseColor("#70B9EE"))
                variation_view.visibility = View.GONE
                gallery_txt.setTextColor(Color.parseColor("#70B9EE"))
                gallery_view.visibility = View.GONE


            }
            R.id.variation_lt -> {
                editinfo_img.visibility = View.GONE
                gen_main.visibility = View.GONE
                option_main.visibility = View.GONE
                variation_main.visibility = View.VISIBLE
                gallery_section.visibility = View.GONE
                gen_txt.setTextColor(Color.parseColor("#70B9EE"))
                gen_view.visibility = View.GONE
                option_txt.setTextColor(Color.parseColor("#70B9EE"))
                option_view.visibility = View.GONE
                variation_txt.setTextColor(Color.parseColor("#FFFFFF"))
                variation_view.setBackgroundColor(Color.parseColor("#FFFFFF"))
                variation_view.visibility = View.VISIBLE
                gallery_txt.setTextColor(Color.parseColor("#70B9EE"))
                gallery_view.visibility = View.GONE
                // The variation list is fetched again each time this tab opens, with no
                // connectivity check.
                getVariationListing()

            }
            R.id.add_var_float -> {
                // varres controls whether variants can be added. The return from AddVariantAct
                // comes back as VARIANT_ADD and reloads the list.
                if (varres) {
                    val intent = Intent(context, AddVariantAct::class.java)
                    intent.putExtra("itemid", itemid)
                    startActivityForResult(intent, VARIANT_ADD)
                } else {
                    Toast.makeText(context, "Please Add options First", Toast.LENGTH_LONG).show()
                }


            }
            R.id.img_back -> {
                // The back arrow always asks before leaving and shows a fixed unsaved-changes
                // message, whether or not anything was edited.
                openDialog()
            }
            R.id.gallery_upload -> {
                // Request code 2 makes onActivityResult reload the gallery for any result the
                // upload screen returns, including cancel.
                val intent = Intent(context, UploadGalleryImages::class.java)
                intent.putExtra("itemid", itemid)
                startActivityForResult(intent, 2)
            }
            R.id.gallery_lt -> {
                editinfo_img.visibility = View.GONE
                gallery_section.visibility = View.VISIBLE
                gen_main.visibility = View.GONE
                variation_main.visibility = View.GONE
                option_main.visibility = View.GONE
                gen_txt.setTextColor(Color.parseColor("#70B9EE"))
                gen_view.visibility = View.GONE
                option_txt.setTextColor(Color.parseColor("#70B9EE"))
                option_view.visibility = View.GONE
                variation_txt.setTextColor(Color.parseColor("#70B9EE"))
                variation_view.visibility = View.GONE
                gallery_txt.setTextColor(Color.parseColor("#FFFFFF"))
                gallery_view.visibility = View.VISIBLE
                gallery_view.setBackgroundColor(Color.parseColor("#FFFFFF"))
                // Opening the gallery tab fetches its images again when the device is online.
                if (cd.isConnectingToInternet(context)) {
                    galleryImageListing()
                } else {
                    Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * Fetches the gallery of itemid and shows it in a vertical staggered grid of three columns, or
     * shows note_txt1 when the list is empty. A body whose success is not "1" leaves the views as
     * they were. An error status shows the message field of the error body, and an error body
     * without that field is ignored.
     */
    private fun galleryImageListing() {
        // This is the wait state used by the requests in this class: progress bar, tinted layout
        // and FLAG_NOT_TOUCHABLE, so no tap can start another action meanwhile. Both callbacks
        // reverse all three before doing anything else.
        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.getGalleryImages("Bearer " + prefrence_tok.authToken, itemid)
        call.enqueue(object : Callback<GalleryListingRes> {
            override fun onFailure(call: Call<GalleryListingRes>, t: Throwable) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<GalleryListingRes>, response: Response<GalleryListingRes>) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    if (response.body()?.success == "1") {
                        val list = response.body()?.result
                        // When success is "1" the result list is expected to be present, and !!
                        // turns a missing list into an exception.
                        if (list!!.isNotEmpty()) {
                            val manager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                            gallery_recy.setLayoutManager(manager)
                            gallery_recy.setAdapter(MultiImgAdp(list, context))
                            note_txt1.visibility = View.GONE
                            gallery_recy.visibility = View.VISIBLE
                        } else {
                            note_txt1.visibility = View.VISIBLE
                            gallery_recy.visibility = View.GONE
                        }
                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {

                    }
                }

            }
        })

    }

    /**
     * Checks the name, then the price, then the quantity, and stops at the first failure with one
     * snackbar on edt_main. The name needs at least 2 characters, so "A" fails with the name
     * message even when the price is also empty. Price and quantity only need to be non-empty, and
     * SKU, sale price and description are not checked.
     */
    private fun authenticateField(): Boolean {
        if ((edit_prod_name.text.toString().isNotEmpty()) && (edit_prod_name.text.toString().length >= 2)) {
            if (edit_prod.text.toString().isEmpty()) {
                snackbar(edt_main, "Please enter price")

                return false
            } else if (edit_prod_quant.text.toString().isEmpty()) {
                snackbar(edt_main, "Please enter quantity")

                return false
            } else {
                return true
            }
        } else {
            snackbar(edt_main, "Please enter product name (min 2 characters)")

            return false
        }
    }

    /**
     * Fetches the variations of itemid into a vertical list backed by VariationListAdp, or shows
     * prod_no_cart when the list is empty. It runs when the variation tab opens, when
     * AddVariantAct returns and after a successful delete.
     */
    private fun getVariationListing() {
        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.getVariationListing("Bearer " + prefrence_tok.authToken, itemid)
        call.enqueue(object : Callback<VariationListResponse> {
            override fun onFailure(call: Call<VariationListResponse>, t: Throwable) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<VariationListResponse>, response: Response<VariationListResponse>) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    if (response.body()?.success == "1") {
                        // The layout manager is set whatever the size of the result, before any
                        // adapter is attached.
                        variation_recy.setLayoutManager(LinearLayoutManager(context))

                        val list = response.body()?.result
                        if (list!!.isEmpty()) {
                            prod_no_cart.visibility = View.VISIBLE
                            variation_recy.visibility = View.GONE
                        } else {
                            prod_no_cart.visibility = View.GONE
                            variation_recy.visibility = View.VISIBLE
                            variation_recy.setAdapter(VariationListAdp(list, context))
                        }
                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {

                    }
                }

            }
        })

    }

    private fun showDialog() {

        // Opens a full-screen category picker over cat_list. Only closing through the arrow icon
        // rebuilds selc_cat_id and the category field from the selected flags.
        val dialog = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.catdialog)
        var categroy_recy = dialog.findViewById<RecyclerView>(R.id.cat_recy)
        categroy_recy.layoutManager = LinearLayoutManager(this)
        categroy_recy.adapter = EditProdAdapter(cat_list, this@EditProduct)

        dialog.findViewById<ImageView>(R.id.img_dial_arr).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
                var catid = ""
                var catname = ""

                // Ids and paths are joined with commas and the last comma is dropped: selected ids
                // 4 and 9 give "4,9," and then "4,9". With nothing selected both strings are
                // empty, which clears the field.
                for (element in cat_list) {
                    if (element.selected == true) {
                        catid = catid + element.id + ","
                        catname = catname + element.path + ","
                    }
                }

                selc_cat_id = catid.removeSuffix(",")
                edt_product_cat.setText(catname.removeSuffix(","))
            }
        })

        dialog.show()
    }

    fun openDialog() {

        // DISCARD finishes the activity without saving, and KEEP EDITING only closes the dialog.
        // The dialog can't be cancelled by back or an outside tap, so one of the two buttons must
        // be chosen.
        val openDialog = AlertDialog.Builder(context)
        openDialog.setTitle("Are you sure?")
        openDialog.setMessage("You have unsaved changes")
        openDialog.setIcon(android.R.drawable.ic_dialog_alert)
        openDialog.setPositiveButton("DISCARD", DialogInterface.OnClickListener { dialog, which ->
            finish()
        })
        openDialog.setNegativeButton("KEEP EDITING", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        val dialog = openDialog.create()
        dialog.setCancelable(false)
        dialog.show()

    }

    /**
     * Uploads the picked main picture right away, before updateInfo runs. While it runs the image
     * is darkened and img_sell shows, but the window stays touchable, unlike the other requests.
     * On success img_name takes the server's file name and Picasso loads the returned URL. The
     * product only points at the new picture after update_info sends img_name.
     */
    private fun uploadSingleImage(pass: Uri) {
        img_sell.visibility = View.VISIBLE
        img_edit_prod.setColorFilter(ContextCompat.getColor(context, R.color.translucent_img), PorterDuff.Mode.MULTIPLY)

        // The file comes from the MediaStore data path of the URI, and the MIME type from the
        // content resolver.
        val file = File(getRealPathFromURI(pass))
        val requestFile = RequestBody.create(MediaType.parse(contentResolver.getType(pass)), file)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.uploadSingleImage(requestFile, "Bearer " + prefrence_tok.authToken.toString())
        call.enqueue(object : Callback<ImageResponse> {
            override fun onFailure(call: Call<ImageResponse>, t: Throwable) {
                img_edit_prod.colorFilter = null
                img_sell.visibility = View.GONE
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<ImageResponse>, response: Response<ImageResponse>) {
                img_edit_prod.colorFilter = null
                img_sell.visibility = View.GONE
                if (response.isSuccessful) {
                    if (response.body()?.success == "1") {
                        img_name = response.body()?.result?.image!!
                        val url = response.body()?.result?.image_url.toString()
                        if (url.isNotEmpty()) {

                            Picasso.with(context)
                                    .load(url)
                                    .placeholder(R.drawable.ic_loading)
                                    .error(R.drawable.ic_error_loading)
                                    .fit()
                                    .into(img_edit_prod)

                        } else {
                            img_edit_prod.setImageResource(R.drawable.ic_placeholder)


                        }

                    } else {
                        Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Log.e("TAG", e.message)
                    }
                }

            }
        })
    }

    /**
     * Acts by request code. A single pick and a multiple pick need RESULT_OK and data. Code 2 and
     * VARIANT_ADD reload their lists for any result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UPLOAD_SINGLE && resultCode == Activity.RESULT_OK && data != null) {
            uploadSingleImage(data.data!!)


        } else if (requestCode == 2) {
            galleryImageListing()

        } else if (requestCode == UPLOAD_MULTIPLE && resultCode == Activity.RESULT_OK && data != null) {
            mArrayUri = ArrayList<Uri>()

            try {
                // A single pick arrives in data.data and is used first; several picks arrive only
                // in clipData.
                if (data.data != null) {
                    val mImageUri: Uri? = data.data
                    mArrayUri.add(mImageUri!!)
                    if (mArrayUri.isNotEmpty()) {
                        uploadGalleryImages()
                    }
                } else {
                    if (data.clipData != null) {

                        val mClipData = data.clipData
                        mArrayUri = ArrayList<Uri>()
                        for (i in 0 until mClipData!!.itemCount) {
                            val item = mClipData.getItemAt(i)
                            val uri = item.uri
                            mArrayUri.add(uri)
                            Log.e("skrrt inside function", "pos" + i + "  " + mArrayUri.size)
                        }
                        if (mArrayUri.isNotEmpty()) {
                            uploadGalleryImages()
                        }
                    } else {
                        Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {

                // The try also wraps the uploads started from here, so an exception while one of
                // them is being built also shows this message.
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show()
            }

        } else if (requestCode == VARIANT_ADD) {
            getVariationListing()
        }
    }

    /**
     * Opens a system chooser for one image through ACTION_GET_CONTENT. EXTRA_ALLOW_MULTIPLE is not
     * set, so onActivityResult receives the pick in data.data and uploads it to the gallery as a
     * one-item batch.
     */
    private fun showChooser() {
        val galleryintent: Intent
        mArrayUri = ArrayList<Uri>()
        galleryintent = Intent()
        galleryintent.type = "image/*"
        galleryintent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(galleryintent, "Select Picture"), UPLOAD_MULTIPLE)
    }

    /**
     * Looks up the DATA column for the URI and returns the first row's value as a file path.
     * CursorLoader.loadInBackground runs the query on the calling thread, which here is the main
     * thread. A null cursor or value ends in an exception at the final !!, not in an empty string.
     */
    private fun getRealPathFromURI(contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(this, contentUri, proj, null, null, null)
        val cursor = loader.loadInBackground()
        val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor?.moveToFirst()
        val result = cursor?.getString(column_index!!)
        cursor?.close()
        return result!!
    }

    private fun getMultiPath(contentURI: Uri): String {
        var result = ""

        // The path is looked up for media-provider document URIs. Any other provider's image is
        // copied to a file in the app's cache, and that file's path is returned.
        if (contentURI.host!!.contains("com.android.providers.media")) {
            val wholeID = DocumentsContract.getDocumentId(contentURI)

// Split at colon, use second item in the array
            val id = wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            val column = arrayOf(MediaStore.Images.Media.DATA)

// where id is equal to
            val sel = MediaStore.Images.Media._ID + "=?"

            // Queries external images for that _ID; when no row comes back, result stays empty.
            val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, arrayOf(id), null)
            val columnIndex = cursor?.getColumnIndex(column[0])

            if (cursor?.moveToFirst()!!) {
                result = cursor?.getString(columnIndex!!)!!
            }
            cursor?.close()

        } else {
            // an image that can't be read keeps the empty path, so its upload fails as before
            try {
                // createTempFile with a null suffix creates a file in cacheDir that starts with
                // "gallery" and ends in ".tmp". Both streams are closed by use, even when the copy
                // throws.
                val copy = File.createTempFile("gallery", null, cacheDir)
                contentResolver.openInputStream(contentURI)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                result = copy.path
            } catch (e: Exception) {
            }
        }

        return result
    }

    /**
     * Opens the picker when storage read is already granted; otherwise it only asks for the
     * permission. The picker does not open as part of the request, so the user taps the image
     * again after granting it.
     */
    private fun setupPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            makeRequest()
        } else {
            openFileExp()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSION)
    }

    private fun openFileExp() {
        // ACTION_PICK on external images returns one content URI, which comes back as
        // UPLOAD_SINGLE.
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(i, UPLOAD_SINGLE)

    }

    private fun updateInfo() {


        // Builds the general tab's fields into one body. Each value goes as typed text, so price
        // and quantity are strings. image is img_name and product_category is selc_cat_id.
        val jobj = JSONObject()
        jobj.put("name", edit_prod_name.text.toString())
        jobj.put("description", edit_prod_desc.text.toString())
        jobj.put("sku", edit_prod_sku.text.toString())
        jobj.put("price", edit_prod.text.toString())
        jobj.put("image", img_name)
        jobj.put("sale_price", edit_prod_sale.text.toString())
        jobj.put("quantity", edit_prod_quant.text.toString())
        jobj.put("product_category", selc_cat_id)

        // The org.json object is serialised and parsed again into a Gson JsonObject, which is the
        // type handed to the updateInfo call.
        val gsonObject = JsonParser().parse(jobj.toString()) as JsonObject
        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.updateInfo("Bearer " + prefrence_tok.authToken, itemid, gsonObject)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    // A body whose success is not "1" shows nothing.
                    if (response.body()?.success == "1") {
                        Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()

                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {

                    }
                }

            }
        })


    }

    /**
     * Loads the product and fills the form. On success cat_list is replaced first, because
     * getSelectedcheck reads it. parseData then fills the fields and starts the option fetch.
     * getSelectedcheck runs last, so the category field ends up with the joined paths of the
     * selected categories. This replaces the default_categories text, and the field is blank when
     * none is selected.
     */
    private fun getEditProdDetrails() {
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        show(edit_prog_bar)
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.getDetailedProduct("Bearer " + prefrence_tok.authToken, itemid)
        call.enqueue(object : Callback<getProductDetailMod> {
            override fun onFailure(call: Call<getProductDetailMod>, t: Throwable) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // A transport failure shows a fixed message rather than t.message.
                Toast.makeText(context, "Failed to load data", Toast.LENGTH_LONG).show()

            }

            override fun onResponse(call: Call<getProductDetailMod>, response: Response<getProductDetailMod>) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    if (response.body()?.success == "1") {
                        cat_list = response.body()?.result?.product_categories!!
                        parseData(response)
                        getSelectedcheck()

                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {

                    }
                }

            }

        })


    }

    /**
     * Performs the same comma join as the category dialog's close handler. It runs after the
     * details load, so selc_cat_id matches the selected flags in the response.
     */
    fun getSelectedcheck() {
        var catid = ""
        var catname = ""
        for (element in cat_list) {
            if (element.selected == true) {
                catid = catid + element.id + ","
                catname = catname + element.path + ","
            }
        }
        catid = catid.removeSuffix(",")
        edt_product_cat.setText(catname.removeSuffix(","))
        selc_cat_id = catid
    }

    /**
     * Copies the detail result into the form. name, quantity and price are read with !!, so a
     * reply missing any of them throws. sku, sale price, categories and description are set only
     * when non-empty; otherwise the field keeps its previous text.
     */
    private fun parseData(response: Response<getProductDetailMod>) {
        edit_prod_name.setText(response.body()?.result?.name!!)
        if (!response.body()?.result?.sku.isNullOrEmpty()) {
            edit_prod_sku.setText(response.body()?.result?.sku!!)
        }
        edit_prod_quant.setText(response.body()?.result?.quantity!!)
        edit_prod.setText(response.body()?.result?.price!!)
        if (!response.body()?.result?.sale_price.isNullOrEmpty()) {
            edit_prod_sale.setText(response.body()?.result?.sale_price!!)
        }
        if (!response.body()?.result?.default_categories.isNullOrEmpty()) {
            edt_product_cat.setText(response.body()?.result?.default_categories)
        }
        if (!response.body()?.result?.description.isNullOrEmpty()) {
            // The description is rendered from HTML, and FROM_HTML_MODE_COMPACT exists only from
            // API 24, so older devices use the one-argument form. updateInfo reads the field back
            // with toString, which gives the text without markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                edit_prod_desc.setText(Html.fromHtml(response.body()?.result?.description, Html.FROM_HTML_MODE_COMPACT))

            } else {
                edit_prod_desc.setText(Html.fromHtml(response.body()?.result?.description))

            }
        }
        var url = ""
        // The image value is used directly as a URL, and an empty or missing one shows
        // ic_placeholder.
        if (!response.body()?.result?.image.isNullOrEmpty()) {
            url = response.body()?.result?.image!!
        }
        if (url.isNotEmpty()) {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_error_loading)
                    .fit()
                    .into(img_edit_prod)

        } else {
            img_edit_prod.setImageResource(R.drawable.ic_placeholder)


        }

        // Starts the option fetch after the details have loaded. It shows the wait state again,
        // because onResponse has already lifted it.
        getOptionData("ok")
    }

    //----------------------------------------OPtion Dynamic Code--------------------------------------------------------

    fun onAddField() {
        // Each row is inflated from dynamic_field without a parent and gets its own delete
        // handler, which removes exactly that row. retrieveData later reads edt_option and
        // edt_value from every child.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.dynamic_field, null)
        rowView.findViewById<ImageView>(R.id.img_del).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                parentLayout.removeView(rowView)
            }
        })
        parentLayout.addView(rowView)
    }

    /**
     * Collects the option rows into a product_option array and passes it to addOption. Rows with
     * an empty option name are skipped. The value loses one trailing comma, so "S,M," becomes
     * "S,M" but "S,," becomes "S,". With no rows, an empty array is still sent.
     */
    private fun retrieveData() {
        val parser = JsonParser()
        val modarray = JSONArray()
        val jobj = JSONObject()
        val numChilds = parentLayout.childCount
        for (i in 0..numChilds - 1) {
            val v = parentLayout.getChildAt(i)

            val edtOption = v.findViewById<EditText>(R.id.edt_option)
            val edtValue = v.findViewById<EditText>(R.id.edt_value)
            try {
                var modobj = JsonObject()
                modobj.addProperty("name", edtOption.text.toString())
                modobj.addProperty("value", edtValue.text.toString().removeSuffix(","))
                if (edtOption.text.toString().isNotEmpty()) {
                    modarray.put(modobj)
                }
            } catch (e: JSONException) {

                e.printStackTrace()
            }
        }
        jobj.put("product_option", modarray)
        // The org.json wrapper is parsed again from its string into the Gson JsonObject that
        // addOption takes.
        val gson_obj = parser.parse(jobj.toString()) as JsonObject
        addOption(gson_obj)
    }

    /**
     * Saves the options. Any success status shows the reply message, clears the rows and fetches
     * the option data again. A transport failure lifts the wait without a message, and the rows
     * stay for another try.
     */
    private fun addOption(jobj: JsonObject) {

        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.addOption("Bearer " + prefrence_tok.authToken, itemid, jobj)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

                hide(edit_prog_bar)
                edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                    if (parentLayout.childCount > 0) {
                        parentLayout.removeAllViews()

                    }

                    getOptionData("ok")
                    if (response.body()?.message == "1") {


                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {

                    }
                }

            }
        })

    }

    /**
     * Shows the wait state and fetches the option data of itemid. This method never lifts the
     * wait; OptionDataCallback handles the reply and receives this activity and res. Both callers
     * pass "ok".
     */
    private fun getOptionData(res: String) {
        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.getOptionData("Bearer " + prefrence_tok.authToken, itemid)
        call.enqueue(OptionDataCallback(this, res))
    }

    //-----------------------------------Variants--------------------------------------------------------------------------------

    internal fun showDialogVar(jsonObject: JsonObject) {

        // Builds a full-screen dialog with one label and spinner per entry of jsonObject, followed
        // by price, sku and quantity fields. The dialog can't be cancelled by back or an outside
        // tap. Each entry value must be a JSON array, because asJsonArray throws otherwise.
        var dialog = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.variation_dialog)
        var txtsave = dialog.findViewById<TextView>(R.id.txtsav)
        var txtcan = dialog.findViewById<TextView>(R.id.txtcan)
        var parentLayout = dialog.findViewById<LinearLayout>(R.id.add_var_parent)
        parentLayout.orientation = LinearLayout.VERTICAL

        val set = jsonObject.entrySet()
        for ((key, value) in set) {
            val jsonArray = value.asJsonArray
            val arr = ArrayList<String>()
            for (i in 0 until jsonArray.size()) {
                // toString on a string element keeps its surrounding double quotes, which replace
                // strips; it also removes any quote inside the value.
                val getString = jsonArray[i].toString()
                arr.add(getString.replace("\"", ""))
            }
            //Dynamically creating the spinner here.
            val itemLayout = LinearLayout(this)
            itemLayout.orientation = LinearLayout.VERTICAL
            val newSpinner = Spinner(this)
            val newTextView = TextView(this)
            //this is setting the adapter to the spinner.
            newSpinner.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arr)
            newTextView.text = "" + key

            //Adding the spinner to the layout here.
            itemLayout.addView(newTextView)
            itemLayout.addView(newSpinner)
            parentLayout.addView(itemLayout)
        }


        val price = EditText(this)
        price.hint = "Price"
        // TYPE_NULL gives price and quantity no input type, so no soft keyboard opens for them.
        price.setInputType(InputType.TYPE_NULL)

        val sku = EditText(this)
        sku.hint = "sku"

        val qtv = EditText(this)
        qtv.hint = "Quantity"
        qtv.setInputType(InputType.TYPE_NULL)
        parentLayout.addView(price)

        parentLayout.addView(sku)

        parentLayout.addView(qtv)
        // Save and cancel both only dismiss the dialog; the spinner choices and typed values are
        // not read.
        txtsave.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        txtcan.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.show()


    }


    /**
     * Overload of the leave dialog that confirms deleting the variation with this id. DELETE calls
     * deleteVariation, CANCEL only closes the dialog, and outside taps do not dismiss it.
     */
    fun openDialog(id: String) {

        val openDialog = AlertDialog.Builder(context)
        openDialog.setTitle("Delete Variation?")
        openDialog.setMessage("Deleting variation can't be undone.")
        openDialog.setIcon(R.drawable.ic_red_delete)
        openDialog.setPositiveButton("DELETE", DialogInterface.OnClickListener { dialog, which ->
            deleteVariation(id)
        })
        openDialog.setNegativeButton("CANCEL", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        val dialog = openDialog.create()
        dialog.setCancelable(false)
        dialog.show()

    }

    /**
     * Deletes one variation by its own id, not itemid. A success of "1" shows the message and
     * reloads the variation list, and any other success value shows the body's message. An HTTP
     * error status only lifts the wait.
     */
    fun deleteVariation(id: String) {
        if (cd.isConnectingToInternet(context)) {
            show(edit_prog_bar)
            edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val apiInterface = ApiClient.getClient
            val call = apiInterface.deleteVariation("Bearer " + prefrence_tok.authToken.toString(), id)
            call.enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                }

                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    if (response.isSuccessful) {
                        if (response.body()?.success == "1") {
                            Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                            getVariationListing()
                        } else {
                            try {
                                // The shop's reason comes in the body of the reply.
                                val msg = response.body()?.message
                                Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            })
        } else {
            Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
        }
    }

    //--------------------------GAllEry Imge Delete-------------------------------------------------------------------------------------------------------------
    fun deleteGAlleryImg(strId: String) {
        if (cd.isConnectingToInternet(context)) {
            show(edit_prog_bar)
            edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val apiInterface = ApiClient.getClient
            val call = apiInterface.deleteGalleryImg("Bearer " + prefrence_tok.authToken.toString(), strId)
            call.enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                }

                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    if (response.isSuccessful) {
                        if (response.body()?.success == "1") {
                            Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                            galleryImageListing()
                        } else {
                            try {
                                // The shop's reason comes in the body of the reply.
                                val msg = response.body()?.message
                                Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            })
        } else {
            Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
        }
    }

    fun deleteIamgeDialog(id: String) {

        // Asks before deleteGAlleryImg runs. The dialog can't be cancelled, so only DELETE or
        // CANCEL closes it.
        val deleteImgDlg = AlertDialog.Builder(context)
        deleteImgDlg.setTitle("Delete image?")
        deleteImgDlg.setMessage("Deleting image can't be undone.")
        deleteImgDlg.setIcon(R.drawable.ic_red_delete)
        deleteImgDlg.setPositiveButton("DELETE", DialogInterface.OnClickListener { dialog, which ->
            deleteGAlleryImg(id)
        })
        deleteImgDlg.setNegativeButton("CANCEL", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        val dialog = deleteImgDlg.create()
        dialog.setCancelable(false)
        dialog.show()

    }

    //---------------------------------GAllry Image Upload--------------------------------------------------------------------------------------------------
    private fun showChooser1() {
        // Works like showChooser but sets EXTRA_ALLOW_MULTIPLE, so several images can come back in
        // clipData under the same UPLOAD_MULTIPLE code.
        val target = Intent(Intent.ACTION_GET_CONTENT)
        target.type = "image/*"
        target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        target.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(target, "Select Picture"), UPLOAD_MULTIPLE)

    }


    /**
     * Uploads one picked image to the gallery of itemid as part of a batch. Each call sets the
     * wait flags again, and the shared counter decides when the wait ends.
     */
    private fun uploadGalleryImage(galleryuri: Uri, pos: Int, size: Int) {
        show(edit_prog_bar)
        edit_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The path comes from getMultiPath, which copies images of other providers to the cache.
        val file = File(getMultiPath(galleryuri))
        val requestFile = RequestBody.create(MediaType.parse(contentResolver.getType(galleryuri)), file)
        val apiInterface = ApiClient.getClient
        val call = apiInterface.uploadGalleryImages(requestFile, "Bearer " + prefrence_tok.authToken, itemid)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                // A transport failure still counts down, so a batch with failures still ends the
                // wait and refreshes the gallery.
                if (--uploading == 0) {
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    galleryImageListing()
                }
                Toast.makeText(context, "" + t.message, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                // All uploads are enqueued at once, so the wait ends and the gallery is refreshed
                // in the callback of whichever upload comes back last, failed or not.
                if (--uploading == 0) {
                    hide(edit_prog_bar)
                    edit_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    galleryImageListing()
                }
                if (response.isSuccessful) {
                    if (response.body()?.success == "1") {


                        // uploading was already decremented above, so the success toast shows only
                        // for the reply that ended the batch. With 3 uploads the counter goes 2,
                        // 1, 0, and only the third reply to arrive shows its message.
                        if (uploading == 0) {
                            Toast.makeText(context, "" + response.body()?.message, Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        // Each error status shows its message in a snackbar on root_layout, even
                        // in the middle of a batch.
                        snackbar(root_layout, "" + msg)
                    } catch (e: Exception) {

                    }
                }

            }
        })


    }

    /**
     * Starts one upload request per URI in mArrayUri, back to back, without waiting for earlier
     * ones. The touch block set by each stays until the last of them comes back.
     */
    private fun uploadGalleryImages() {
        // The counter is set to the full batch size before any call is queued. Retrofit delivers
        // callbacks on the main thread, the same thread that runs this loop, so no reply can count
        // down before every upload has been queued.
        uploading = mArrayUri.size
        for (i in 0..mArrayUri.size - 1) {
            Log.e("skrrt inside loop", "pos" + i + "  " + mArrayUri.size)
            val galleryuri = mArrayUri[i]
            // The third argument is the last index, not the count: for 3 picked images the calls
            // get pos 0, 1 and 2 with size 2.
            uploadGalleryImage(galleryuri, i, mArrayUri.size - 1)
        }

    }


}
