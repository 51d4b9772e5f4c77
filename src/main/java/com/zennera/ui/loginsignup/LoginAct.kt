/*
 * Drives the login screen: onCreate wires the views through initComp, and onClick sends each tap
 * either to a fragment added over root_layout or to the login path. The login path runs
 * validateFields, checks connectivity with ConnectionDetector, shows the progress bar and calls
 * sellerLogin, which sends the email and password through ApiClient. Both callbacks hide the
 * progress bar and clear the touch block set before the request. On a success value of "1" the
 * token is saved and HomeAct opens, and every other outcome shows a snackbar. Leaving the screen
 * takes two back presses within two seconds.
 */
package com.zennera.ui.loginsignup

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.AppUtils.snackbar
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.home_ui.HomeAct

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginAct : AppCompatActivity(), View.OnClickListener {
    lateinit var context: Context
    lateinit var cd: ConnectionDetector
    /**
     * Read from the framework fragment manager when the activity is built, while the fragment
     * methods below use supportFragmentManager instead.
     */
    var fm: FragmentManager? = fragmentManager
    var edt_email: EditText? = null
    var edt_password: EditText? = null
    /**
     * Assigned only inside onResponse on a successful login, just before the token is saved.
     */
    lateinit var prefrence: Prefrence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        context = this
        cd = ConnectionDetector()
        initComp()
    }


    /**
     * The two text fields are kept as fields because validateFields and sellerLogin read them
     * later, and all four clickable views share this activity as listener, so onClick tells them
     * apart by id.
     */
    private fun initComp() {
        val create_acc_txt = findViewById<TextView>(R.id.create_acc_txt)
        val create_acc_txt1 = findViewById<TextView>(R.id.create_acc_txt1)
        val forgot_txt = findViewById<TextView>(R.id.forgot_txt)
        edt_email = findViewById(R.id.edt_email)
        edt_password = findViewById(R.id.edt_pass)
        val login_btn = findViewById<Button>(R.id.login_btn)
        create_acc_txt.setOnClickListener(this)
        create_acc_txt1.setOnClickListener(this)
        forgot_txt.setOnClickListener(this)
        login_btn.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both create-account labels lead to the same signup fragment.
        when (v!!.id) {
            R.id.create_acc_txt -> openCreateAccFrg()
            R.id.create_acc_txt1 -> openCreateAccFrg()
            R.id.forgot_txt -> openForgotFrg()
            // A request goes out only when both fields are filled and a connection is reported;
            // otherwise a snackbar or a toast appears and nothing is sent.
            R.id.login_btn -> if (validateFields()) {
                if (cd.isConnectingToInternet(context)) {
                    val progress = findViewById<ProgressBar>(R.id.progress_bar)
                    progress.show()
                    sellerLogin()

                } else Toast.makeText(context, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
            }
        }
    }


    fun openCreateAccFrg() {
        if (findViewById<RelativeLayout>(R.id.root_layout) != null) {
            val fragobj = Signup_frg()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // add rather than replace, so the signup fragment is drawn on top of the login views
            // inside root_layout.
            fragmentTransaction.add(R.id.root_layout, fragobj)
            fragmentTransaction.commit()
        }
    }

    fun openForgotFrg() {
        val fragobj = Forgot_frg()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.root_layout, fragobj)
        fragmentTransaction.commit()
    }


    /**
     * Email is checked before password, so with both empty only the email message shows, and the
     * text is tested for emptiness only, not for format.
     */
    fun validateFields(): Boolean {
        if (edt_email?.text.isNullOrEmpty()) {
            snackbar(findViewById<RelativeLayout>(R.id.root_layout),"Please enter your email")
            return false
        }

        else if (edt_password?.text.isNullOrEmpty()) {
            snackbar(findViewById<RelativeLayout>(R.id.root_layout),"Please enter your password")
            return false
        }

        return true
    }


    private fun sellerLogin() {
        // Block touches while the login request is running
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The call is enqueued, so the callbacks run later on the main thread, where Retrofit on
        // Android delivers them and where views may be touched.
        ApiClient.getClient.getLogin(edt_email?.text.toString(),edt_password?.text.toString())
                .enqueue(object : Callback<LoginModel> {
                    override fun onResponse(call: Call<LoginModel>?, response: Response<LoginModel>?) {
                        val progress = findViewById<ProgressBar>(R.id.progress_bar)
                        progress.hide()
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        // isSuccessful covers HTTP codes 200 to 299, and the app-level success
                        // field inside the body is checked separately.
                        if (response?.isSuccessful!!) {

                            // Success is the string "1". Any other value leaves the user here with
                            // the shop's message.
                            if (response?.body()?.success == "1") {

                                // The token is stored through saveAuthToken before HomeAct
                                // starts.
                                val token=response?.body()?.result?.token!!
                                prefrence= Prefrence(applicationContext)
                                prefrence.saveAuthToken(token)
                                val i= Intent(this@LoginAct,HomeAct::class.java)
                                startActivity(i)

                            } else snackbar(findViewById<RelativeLayout>(R.id.root_layout), "" + response.body()?.message)
                        } else {
                            // For other HTTP codes the raw response is logged, then the error body
                            // is read as JSON with a message key; if that parsing or lookup
                            // throws, the exception is swallowed and no snackbar appears.
                            Log.e("Tag",response!!.raw().toString())
                            Log.e("Tag",response.raw().toString())
                            try {
                                val jObjError = JSONObject(response.errorBody()?.string())
                                val error: String =jObjError.getString("message")
                                snackbar(findViewById<RelativeLayout>(R.id.root_layout),"$error")
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // Runs when no HTTP response arrives; a throwable with no message shows the
                    // text "null".
                    override fun onFailure(call: Call<LoginModel>?, t: Throwable?) {
                        val progress = findViewById<ProgressBar>(R.id.progress_bar)
                        progress.hide()
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        snackbar(findViewById<RelativeLayout>(R.id.root_layout),"${t?.message}")
                    }
                });
    }

    /**
     * Set by the first back press and reset by the delayed handler two seconds later.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // finishAffinity closes this activity and any below it in the same task.
            finishAffinity()
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

        // Example: a press at 0 ms sets the flag; a second press at 1500 ms exits, while one at
        // 2500 ms only shows the toast again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
