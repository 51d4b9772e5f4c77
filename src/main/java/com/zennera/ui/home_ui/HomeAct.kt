/*
 * An Android home screen that loads dashboard counts and the latest cart items from the server,
 * and offers navigation to product listing, profile, adding a product, and logout. onResume checks
 * connectivity and then requests dashboard data. Logout is reached only through a confirmation
 * dialog, which checks connectivity again. Both network calls follow one loading pattern: the
 * window stops taking touches, a progress bar is shown and the root layout is tinted, and every
 * callback path undoes all three before using the result. Each request sends the stored auth token
 * as a bearer header.
 */
package com.zennera.ui.home_ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.add_product.AddProduct
import com.zennera.ui.home_ui.Response.dashboardmodel
import com.zennera.ui.home_ui.Response.logoutModel
import com.zennera.ui.loginsignup.LoginAct
import com.zennera.ui.product_listing.ProductListing
import com.zennera.ui.profile.ProfileFrg

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own listener for drawer menu items and for clicks on the dashboard icon and
 * the floating button, so all of these are routed through the when blocks below.
 */
class HomeAct : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener {
    private var mDrawerLayout: DrawerLayout? = null
    lateinit var cd: ConnectionDetector
    lateinit var prefrence: Prefrence
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // context, cd and prefrence must be set before initId and onResume run, because the click
        // handlers and network methods read them; reading a lateinit before this point throws.
        context = this
        cd = ConnectionDetector()
        prefrence = Prefrence(context)
        initId()
    }

    private fun initId() {
        val nav = findViewById<NavigationView>(R.id.nav_view)
        val floatButton = findViewById<FloatingActionButton>(R.id.floatbutton)
        nav.setNavigationItemSelectedListener(this)
        // bringToFront draws the floating button above its siblings so that it, not an overlapping
        // view, gets the tap.
        floatButton.bringToFront()
        findViewById<ImageView>(R.id.dashboard).setOnClickListener(this)
        floatButton.setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // v is nullable. A null view or any other id matches no branch and does nothing.
        when (v?.id) {
            R.id.dashboard -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
            }
            R.id.floatbutton -> {
                startActivity(Intent(context, AddProduct::class.java))
            }
        }
    }

    /**
     * The dashboard reloads on every resume, not only on creation, so returning from AddProduct or
     * ProductListing shows fresh counts.
     */
    override fun onResume() {
        super.onResume()
        if (cd.isConnectingToInternet(context)) {
            getDAshboardData()
        } else {
            Toast.makeText(
                context,
                "" + resources.getString(R.string.internet_check),
                Toast.LENGTH_LONG
            ).show()
        }

    }


    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Home has no action of its own, but it still reaches the drawer close and the true
            // return, so the item shows as selected.
            R.id.home -> {
            }
            R.id.prod_listing -> {
                goToProductLst()
            }
            R.id.profile -> {
                goToProfile()
            }
            R.id.logout -> {
                openDialog()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The dialog is not cancelable, so only YES or NO closes it. YES checks connectivity at tap
     * time rather than when the dialog opened.
     */
    fun openDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Logout!")
        builder.setMessage("Are you sure you want to logout of this app?")
        builder.setIcon(R.drawable.ic_exit)
        builder.setPositiveButton("YES") { _, _ ->
            if (cd.isConnectingToInternet(context)) {
                logoutUser()
            } else {
                Toast.makeText(
                    context,
                    "" + resources.getString(R.string.internet_check),
                    Toast.LENGTH_LONG
                ).show()
            }

        }
        builder.setNegativeButton("NO") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun goToProductLst() {
        startActivity(Intent(context, ProductListing::class.java))
    }

    /**
     * This uses add rather than replace, so each selection puts a new ProfileFrg on top of
     * whatever is in the fraame container. No back-stack entry is recorded.
     */
    private fun goToProfile() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fraame, ProfileFrg())
        transaction.commit()
    }


    private var doubleBackToExitPressedOnce = false
    /**
     * The first press sets the flag and shows a toast, and a handler clears the flag 2000 ms
     * later. For example, presses at 0 ms and 1500 ms exit through finishAffinity, while presses
     * at 0 ms and 2500 ms only show the toast again.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finishAffinity()
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed(
            { doubleBackToExitPressedOnce = false },
            2000
        )
    }

    /**
     * This is called only from the dialog's YES button. It blocks touches while the request runs,
     * so the drawer and buttons cannot start other actions.
     */
    private fun logoutUser() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        show(findViewById<ProgressBar>(R.id.home_prog_bar))
        findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        val callret = ApiClient.getClient.logoutUser("Bearer " + prefrence.authToken.toString())
        callret.enqueue(object : Callback<logoutModel> {
            override fun onResponse(
                call: Call<logoutModel>,
                response: Response<logoutModel>
            ) {
                // The loading state is cleared before the result is checked, so the screen is
                // usable again whatever the server answered.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                hide(findViewById<ProgressBar>(R.id.home_prog_bar))
                findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.TRANSPARENT)
                if (response.isSuccessful) {
                    // success is compared as the string "1". A missing body or any other value
                    // leaves the user here with no message.
                    if (response.body()?.success.equals("1")) {
                        Toast.makeText(
                            context,
                            "" + response.body()?.message,
                            Toast.LENGTH_LONG
                        ).show()
                        // Preferences are cleared before LoginAct starts, so the auth token is
                        // gone. This activity itself stays in the stack.
                        prefrence.deleteAllPrefrence()
                        val intent = Intent(context, LoginAct::class.java)
                        startActivity(intent)
                    }
                } else {
                    try {
                        // The error body is parsed as JSON to show its message field. If it is not
                        // JSON or has no message, the exception is swallowed and no toast appears.
                        val jObjError = JSONObject(response.errorBody()?.string())
                        Toast.makeText(
                            context,
                            "" + jObjError.getString("message"),
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Exception) {

                    }
                }
            }

            // A network failure only restores the UI; no message is shown to the user.
            override fun onFailure(call: Call<logoutModel>, t: Throwable?) {
                findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.TRANSPARENT)
                hide(findViewById<ProgressBar>(R.id.home_prog_bar))
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

        })
    }

    /**
     * Its only caller is onResume, after a connectivity check. Touches stay blocked until one of
     * the two callbacks runs.
     */
    private fun getDAshboardData() {
        findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        show(findViewById<ProgressBar>(R.id.home_prog_bar))
        val callret =
            ApiClient.getClient.getDashboardData("Bearer " + prefrence.authToken.toString())
        callret.enqueue(object : Callback<dashboardmodel> {
            override fun onFailure(call: Call<dashboardmodel>, t: Throwable) {
                hide(findViewById<ProgressBar>(R.id.home_prog_bar))
                findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.TRANSPARENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

            override fun onResponse(
                call: Call<dashboardmodel>,
                response: Response<dashboardmodel>
            ) {
                hide(findViewById<ProgressBar>(R.id.home_prog_bar))
                findViewById<FrameLayout>(R.id.root_layoutt).setBackgroundColor(Color.TRANSPARENT)
                // As with logout, the loading state is cleared first, so a failed or unsuccessful
                // response still leaves the screen usable.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                if (response.isSuccessful) {
                    // The cards update only when success equals "1". Otherwise they keep whatever
                    // text the last successful load set.
                    if (response.body()?.success.equals("1")) {
                        findViewById<TextView>(R.id.total_prod).text =
                            "Total Products: " + response.body()?.result?.product_count
                        findViewById<TextView>(R.id.fav_shop).text =
                            "Favourites: " + response.body()?.result?.shop_fav_count
                        findViewById<TextView>(R.id.item_cart).text =
                            "Items In Cart: " + response.body()?.result?.cart_products
                        findViewById<TextView>(R.id.total_amount).text =
                            "Total Amount: \u0930 " + response.body()?.result?.cart_total_amount
                        val inflater = layoutInflater
                        // size is nullable here. The check below unwraps it, so this branch
                        // expects result and latest_cart_items to be present.
                        val size = response.body()?.result?.latest_cart_items?.size
                        // Rows are inflated with attachToRoot false so the layout params of
                        // hm_parent apply, then added explicitly. The no_cart placeholder is
                        // hidden whenever at least one item exists. The last load's rows go first.
                        findViewById<LinearLayout>(R.id.hm_parent).removeAllViews()
                        // For example, size 3 makes the loop run i = 0, 1, 2, adding three rows
                        // and hiding no_cart. Size 0 leaves hm_parent empty and shows no_cart.
                        if (size!! > 0) {
                            findViewById<LinearLayout>(R.id.no_cart).visibility = View.GONE
                            for (i in 0..(size - 1)) {
                                val view = inflater.inflate(
                                    R.layout.home_list,
                                    findViewById<LinearLayout>(R.id.hm_parent),
                                    false
                                )
                                // Each row shows one latest_cart_items entry as it comes, in
                                // server order.
                                view.findViewById<TextView>(R.id.txt_det).text =
                                    response.body()?.result!!.latest_cart_items[i]
                                findViewById<LinearLayout>(R.id.hm_parent).addView(view)
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.no_cart).visibility = View.VISIBLE

                        }
                    }
                }
            }

        })
    }


}
