/*
 * Shows the user's products in a RecyclerView, fetched from the API every time the screen resumes,
 * and lets the user add or delete items. Adding opens the AddProduct screen, and returning from it
 * triggers onResume, which refetches the list. Deleting goes from openDialog's DELETE button to
 * deleteProduct, and a successful delete calls fetchProductListing again. Each network call
 * follows the same pattern: the window stops taking touches, the progress bar shows and the layout
 * background changes colour. Both callbacks then undo all three, because leaving them in place
 * would freeze the screen.
 */
package com.zennera.ui.product_listing

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.add_product.AddProduct
import com.zennera.ui.product_listing.adapter.ProductListingadp
import com.zennera.ui.product_listing.model.CommonResponse
import com.zennera.ui.product_listing.model.productListModel
import kotlinx.android.synthetic.main.activity_product_listing.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductListing : AppCompatActivity() {

    lateinit var context: Context
    lateinit var preferences: Prefrence
    lateinit var cd: ConnectionDetector
    /**
     * Last list received from the server. Each successful fetch replaces it completely and passes
     * it straight to a new adapter.
     */
    var productListing=ArrayList<productListModel.ResultArr.ProdListing>()
    /**
     * Only wires up views and helpers. The first load comes from onResume, which always runs after
     * onCreate, so fetching here as well would send the request twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_listing)

        context=this
        preferences= Prefrence(context)
        cd= ConnectionDetector()

        // The RecyclerView needs a layout manager before the adapter set later can lay out any
        // rows.
        product_recy.layoutManager = LinearLayoutManager(context)

        prod_img_back.setOnClickListener {
            onBackPressed()
        }

        img_add_cir.setOnClickListener {
            navigateToAddProd()
        }

        addProduct.setOnClickListener {
            navigateToAddProd()
        }
    }

    /**
     * Both add buttons lead here. No result is read back, because onResume reloads the list when
     * the user returns.
     */
    private fun navigateToAddProd() {
        startActivity(Intent(context, AddProduct::class.java))
    }


    /**
     * Neither caller in this class (onResume and a successful delete) runs without a connectivity
     * check first, so none is repeated here. The list is only rebuilt on a 2xx reply whose success
     * field equals the string "1".
     */
    private fun fetchProductListing() {

        // FLAG_NOT_TOUCHABLE makes the window ignore taps until a callback clears it, so the list
        // can't be tapped while loading.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        prodlist_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        val progressbar = findViewById<ProgressBar>(R.id.prod_prog_bar)
        progressbar.show()

        // The bearer token comes from preferences.authToken.
        ApiClient.getClient.getProductListing("Bearer ${preferences.authToken.toString()}","1").enqueue(
            object : Callback<productListModel> {
                override fun onResponse(call: Call<productListModel>?, response: Response<productListModel>?) {

                    // The loading state is undone before any status check, so it is cleared on
                    // every reply, good or bad.
                    prod_prog_bar.hide()
                    prodlist_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    this@ProductListing.window.clearFlags(  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                     if (response?.isSuccessful!!){
                         // A null body or any other success value leaves the current list and
                         // views as they were, with no message shown.
                         if(response.body()?.success=="1"){

                             productListing= response.body()?.result?.data!!


                             // A new adapter is built on every successful fetch instead of
                             // updating the old one.
                             product_recy.adapter= ProductListingadp(productListing,context)

                             // An empty result hides the list and shows no_product. Deleting the
                             // last item ends up here after the refresh.
                             if (productListing.isEmpty()){
                                 no_product.visibility=View.VISIBLE
                                 product_recy.visibility=View.GONE
                             }else{
                                 no_product.visibility=View.GONE
                                 product_recy.visibility=View.VISIBLE
                             }
                         }
                     }else{
                         // The error body is read as JSON with a message field. If it is missing,
                         // not JSON or lacks that field, the exception is swallowed and nothing is
                         // shown.
                         try {
                             val msg =
                                 JSONObject(response.errorBody()?.string()).getString(
                                     "message"
                                 )
                             Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                         }catch (e :Exception){}
                     }
                }

                // On a network failure only the loading state is undone. The earlier list stays on
                // screen and no message appears.
                override fun onFailure(call: Call<productListModel>?, t: Throwable?) {

                    prod_prog_bar.hide()
                    prodlist_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    this@ProductListing.window.clearFlags(  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                }

            })
    }

    /**
     * Locks the UI the same way as fetchProductListing and asks the server to delete the product
     * with this id. Offline, only a toast appears and nothing is locked.
     */
    fun deleteProduct(id: String){
        if(cd.isConnectingToInternet(context)){

            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            prod_prog_bar.show()
            prodlist_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))

            ApiClient.getClient.deleteProduct("Bearer ${preferences.authToken.toString()}",id).enqueue(object :Callback<CommonResponse>{
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

                    prod_prog_bar.hide()
                    prodlist_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    this@ProductListing.window.clearFlags(  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    if (response.isSuccessful){
                        // On success the server's message is shown and the list is refetched, so
                        // the removed item disappears. fetchProductListing locks the UI again
                        // right after it was unlocked above.
                        if (response.body()?.success=="1") {
                            Toast.makeText(context, "" + response.body()?.message,  Toast.LENGTH_LONG).show()

                            fetchProductListing()
                        }else{
                            try{
                                // The shop's reason comes in the body of the reply.
                                val msg = response.body()?.message
                                Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                            }catch (e :Exception){}
                        }
                    }else{
                        // Same error-body handling as in fetchProductListing: any parse failure is
                        // silently ignored.
                        try{
                            val msg =
                                JSONObject(response.errorBody()?.string()).getString(
                                    "message"
                                )
                            Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show()
                        }catch (e :Exception){}
                    }
                }

                // Only the loading state is undone, so the product stays in the list.
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    this@ProductListing.window.clearFlags(  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    prod_prog_bar.hide()
                    prodlist_layoutt.setBackgroundColor(Color.TRANSPARENT)

                }


            })

        }else{
            Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()

        }

    }

    /**
     * Runs on first start and on every return to this screen, for example from AddProduct, so the
     * list is refreshed each time it becomes visible.
     */
    override fun onResume() {
        super.onResume()
        if(cd.isConnectingToInternet(context)){
            fetchProductListing()
        }else{
            Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Confirms before deleting. setCancelable(false) stops back and outside taps from dismissing
     * the dialog, so the user must pick DELETE or CANCEL.
     */
    fun openDialog(id: String) {

        val alertDialog =
            AlertDialog.Builder(context).setTitle("Delete Product?").setMessage("Deleting products can't be undone.")
        alertDialog.setIcon(R.drawable.ic_red_delete)

        alertDialog.setPositiveButton("DELETE") { _, _ ->
            deleteProduct(id)
        }
        // CANCEL only closes the dialog, and no request is made.
        alertDialog.setNegativeButton("CANCEL") { _, _ ->
        }
        val alert = alertDialog.create()
        alert.setCancelable(false)
        alert.show()

    }
}
