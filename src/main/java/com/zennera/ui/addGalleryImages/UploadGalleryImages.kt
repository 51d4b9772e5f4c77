/*
 * Lets the user pick gallery images, previews them in a two-column grid, and uploads each one to
 * the server under the item id passed in the launching intent. Tapping Choose checks the
 * read-storage permission on Android M and later, then opens a system chooser whose result fills
 * mArrayUri and the grid adapter. Tapping Upload sends one request per URI, all at once; every
 * callback shares the counters uploading and uploaded. The touch block and overlay clear when the
 * last reply arrives, and the activity finishes with RESULT_OK only when every image reports
 * success.
 */
package com.zennera.ui.addGalleryImages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.AppUtils.snackbar
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.addGalleryImages.adapter.uploadadp
import com.zennera.ui.product_listing.model.CommonResponse
import kotlinx.android.synthetic.main.activity_upload_gallery_images.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class UploadGalleryImages : AppCompatActivity(), View.OnClickListener {

    var img_name: String = ""
    lateinit var prefernce_token: Prefrence
    lateinit var context: Context
    lateinit var itemid: String
    lateinit var cd: ConnectionDetector
    /**
     * Request code for the storage permission dialog. No permission callback here opens the
     * chooser, so after a grant the next tap on Choose finds the permission held and opens it.
     */
    private val STORAGE_PERMISSION = 123
    private val UPLOAD_SINGLE = 101
    /**
     * Request code for the chooser; onActivityResult acts only on this code.
     */
    private val UPLOAD_MULTIPLE = 102

    /**
     * Assigned a fresh list on each Choose tap and on each chooser result, so Upload must check
     * isInitialized before reading it.
     */
    lateinit var mArrayUri: ArrayList<Uri>
    // uploads of the batch that have not come back yet, and those that came back uploaded
    var uploading: Int = 0
    var uploaded: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_gallery_images)
        context = this
        prefernce_token = Prefrence (context)
        // The !! throws if the launching intent has no "itemid" extra, so callers must always
        // supply it.
        itemid = intent.getStringExtra ("itemid")!!
        btnChoose.setOnClickListener (this)
        btnUpload.setOnClickListener (this)
        img_gal_prev.setOnClickListener (this)

    }


    private fun showChooserdef() {
        val target = Intent ()
        target.type = "image/*"
        // With multiple selection allowed, the picker may return several URIs in clipData; a
        // single pick can arrive in data instead.
        target.putExtra (Intent.EXTRA_ALLOW_MULTIPLE, true)
        target.action = Intent.ACTION_GET_CONTENT
        val intent = Intent.createChooser (target, "Select Picture")
        startActivityForResult (intent, UPLOAD_MULTIPLE)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnChoose -> {

                // Clears the previous selection before picking, so a cancelled chooser leaves an
                // empty list and Upload then sends nothing.
                mArrayUri = ArrayList ()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission (
                                this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        showChooserdef ()
                    } else {
                        makeRequest ()
                    }
                } else {
                    showChooserdef ()
                }


            }
            R.id.img_gal_prev -> {
                val i = Intent ()
                // Going back reports RESULT_OK with an empty intent, the same result a completed
                // batch sends.
                setResult (Activity.RESULT_OK, i)
                finish ()
            }
            R.id.btnUpload -> {

                // Nothing is sent if no chooser result has been stored or the pick was empty.
                if (::mArrayUri.isInitialized && mArrayUri.isNotEmpty ()) {
                    uploadGalleryImages ()
                }


            }


        }
    }

    private fun uploadGalleryImages() {
        // Every upload is enqueued at once, so the requests can run in parallel. The wait ends
        // when the last of them comes back, whichever it is.
        uploading = mArrayUri.size
        uploaded = 0
        for (pos in 0 until mArrayUri.size) {
            // For example, three URIs set uploading to 3 and start three requests in this loop.
            uploadGalleryImage (mArrayUri[pos], pos, mArrayUri.size - 1)
        }
    }

    // Resolves a media provider document URI to its file path; other providers' images are
    // copied to a file in the app's cache, and that file's path is returned
    private fun getMultiPath(contentURI: Uri): String {
        var imagePath: String = ""
        if (contentURI.host!!.contains ("com.android.providers.media")) {
            val wholeID = DocumentsContract.getDocumentId (contentURI)
            // A media document id has the form "image:42"; index 1 of the split is the MediaStore
            // row id, here "42".
            val id = wholeID.split (":").dropLastWhile { it.isEmpty () }.toTypedArray ()[1]
            val column = arrayOf (MediaStore.Images.Media.DATA)
            val sel = MediaStore.Images.Media._ID + "=?"
            val cursor = this.context.contentResolver.query (
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, arrayOf (id), null
            )
            // The !! throws if the query returns null; if no row matches, the path stays empty.
            val columnIndex = cursor!!.getColumnIndex (column[0])
            if (cursor.moveToFirst ()) {
                imagePath = cursor.getString (columnIndex)
            }
            cursor.close ()
        } else {
            // an image that can't be read keeps the empty path, so its upload fails as before
            try {
                val copy = File.createTempFile ("gallery", null, cacheDir)
                contentResolver.openInputStream (contentURI)!!.use { input -> copy.outputStream ().use { input.copyTo (it) } }
                imagePath = copy.path
            } catch (e: Exception) {
            }
        }
        return imagePath
    }

    private fun uploadGalleryImage(galleryuri: Uri, pos: Int, size: Int) {
        progressBar.show ()
        // Tints the layout while uploads run; the last callback resets it to transparent.
        gall_layoutt.setBackgroundColor (Color.parseColor ("#CEFCFDFD"));

        // This blocks touches on the whole window while requests are in flight. The callback of the
        // last one to come back clears the flag and resets the overlay colour.
        window.setFlags (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Media-provider URIs resolve to their own file; any other URI to a copy in the cache.
        val file = File (getMultiPath (galleryuri))


        // The MIME type comes from the original content URI, not from the file path, so cached
        // copies keep the picked image's type.
        val requestBody = RequestBody.create (
                MediaType.parse (
                        contentResolver.getType (galleryuri)
                ), file
        )

        // Each request carries the stored token as a Bearer header and the same item id.
        ApiClient
                .getClient.uploadGalleryImages (
                        requestBody,
                        "Bearer ${prefernce_token.authToken}", itemid
                )
                .enqueue (object : Callback<CommonResponse> {
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                        // The pre-decrement counts failures too. With uploading at 3, replies take
                        // it to 2, 1 and 0, and only the reply reaching 0 restores the UI, whether
                        // the earlier ones failed or succeeded.
                        if (--uploading == 0) {
                            progressBar.hide ()
                            gall_layoutt.setBackgroundColor (Color.TRANSPARENT);
                            getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                        // Shown for each failed request, not only the last.
                        Toast.makeText (context, "${t.message.toString ()}", Toast.LENGTH_LONG).show ()
                    }

                    override fun onResponse(
                            call: Call<CommonResponse>,
                            response: Response<CommonResponse>
                    ) {
                        // Decrements like onFailure, so successes and failures share one countdown
                        // to unblocking the window.
                        if (--uploading == 0) {
                            progressBar.hide ()
                            gall_layoutt.setBackgroundColor (Color.TRANSPARENT);
                            getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                        if (response.isSuccessful) {
                            // Only a body whose success field is "1" counts as uploaded; any other
                            // value shows nothing.
                            if (response.body ()?.success == "1") {
                                // Finish only once every image of the batch is uploaded; after a
                                // failure the screen stays, showing the shop's reason
                                if (++uploaded == mArrayUri.size) {
                                    // The message shown is the one from the reply that completed
                                    // the batch.
                                    Toast.makeText (
                                            context,
                                            "${response.body ()?.message}",
                                            Toast.LENGTH_LONG
                                    ).show ()
                                    val i = Intent ()
                                    setResult (Activity.RESULT_OK, i)
                                    finish ()

                                }

                            }


                        } else {
                            // The error body is read as JSON with a "message" field; if it is
                            // missing or not JSON, the exception is swallowed and no message
                            // appears.
                            try {
                                val message =
                                        JSONObject (response.errorBody ()?.string ()).getString (
                                                "message"
                                        )
                                root_layout.snackbar (message)


                            } catch (e: Exception) {
                            }
                        }
                    }

                })


    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions (
                this,
                arrayOf (
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                ), STORAGE_PERMISSION
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult (requestCode, resultCode, data)
        if (requestCode == UPLOAD_SINGLE && resultCode == Activity.RESULT_OK && data != null) {

        }


        if (requestCode == UPLOAD_MULTIPLE && resultCode == Activity.RESULT_OK && data != null) {
            // Replaces any earlier selection; the grid adapter below is handed this same list
            // instance.
            mArrayUri = ArrayList ()
            try {
                // A single pick is checked first in data.data; only when that is null is clipData
                // read.
                if (data.data != null) { // single image selected
                    val mImageUri = data.data
                    mArrayUri.add (mImageUri!!)

                    upload_multi_recy.layoutManager = GridLayoutManager (
                            this, 2
                    )
                    upload_multi_recy.adapter = uploadadp (
                            mArrayUri, context
                    )
                } else if (data.clipData != null) { // multiple images selected
                    val mClipData = data.clipData
                    for (i in 0 until mClipData!!.itemCount) {
                        val item = mClipData.getItemAt (i)
                        val uri = item.uri
                        mArrayUri.add (uri!!)

                        // The grid is rebuilt on each pass; since every adapter gets the same
                        // growing list, the last pass shows all the picked URIs.
                        upload_multi_recy.layoutManager = GridLayoutManager (
                                this, 2
                        )
                        upload_multi_recy.adapter = uploadadp (
                                mArrayUri, context
                        )


                    }
                } else {
                    Toast.makeText (
                            this, "You haven't picked Image",
                            Toast.LENGTH_LONG
                    ).show ()
                }
            } catch (e: Exception) {
                // Any exception, such as a null item URI hitting the !!, shows this toast, and
                // mArrayUri keeps whatever URIs were added before it.
                Toast.makeText (this, "Something went wrong", Toast.LENGTH_LONG)
                        .show ()
            }

        }


    }

}
