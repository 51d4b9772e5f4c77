/*
 * Shows a full-screen splash layout, then after a three-second delay sends the user to the login
 * screen or the home screen, depending on whether an auth token is stored. onCreate posts the
 * runnable on a Handler, and onDestroy removes it. Before choosing the destination, the runnable
 * calls getLogic, which only writes log lines.
 */
package com.zennera.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.zennera.R
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.home_ui.HomeAct
import com.zennera.ui.loginsignup.LoginAct
import com.zennera.ui.splash.model.states_model
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashAct : AppCompatActivity() {

    lateinit var prefrence: Prefrence
    private val SPLASH_DELAY: Long = 3000 //3 seconds

    private var mDelayHandler: Handler? = null

    /**
     * Does nothing if the activity is already finishing, for example when the user left during the
     * delay. finish() after startActivity removes the splash from the back stack.
     */
    internal val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
            //goto next screen

            getLogic()
            val preference = Prefrence(this)
            // A null or empty token both lead to LoginAct; any other value goes to HomeAct without
            // being validated.
            if (preference.authToken.isNullOrEmpty()) {
                val intent = Intent(this, LoginAct::class.java)
                startActivity(intent)
                finish()

            } else {
                val intent = Intent(this, HomeAct::class.java)
                startActivity(intent)
                finish()

            }


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_spalsh)

        // The no-argument Handler binds to the current thread's Looper, here the main thread, so
        // the runnable runs on the UI thread.
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)

    }

    public override fun onDestroy() {

        if (mDelayHandler != null) {
            // Removing the pending runnable keeps a destroyed activity from starting the next
            // screen.
            mDelayHandler!!.removeCallbacks(mRunnable)

        }

        super.onDestroy()

    }

    private fun getStates() {
        val call: Call<states_model> = ApiClient.getClient.getListStates()

        // enqueue sends the request asynchronously, and failures reach onFailure, which ignores
        // them.
        call.enqueue(object : Callback<states_model> {

            override fun onResponse(call: Call<states_model>, response: Response<states_model>) {


                if (response.isSuccessful) {
                    val body = response.body()

                    // The safe call skips a null body the same way as any success value other than
                    // "1".
                    if (body?.success == "1") {
                        val states = response.body()!!.result
                        for (state in states) {
                            Log.e("skrt", "state : $state")

                        }


                    }

                }


            }

            override fun onFailure(call: Call<states_model>, t: Throwable) {


            }
        })


    }

    private fun getLogic() {
        val color = arrayListOf("Red", "Blue", "yellow")
        val size = arrayListOf("s", "m", "l", "xl")
        val cate = arrayListOf("nylon", "silk")

        // Three colours times four sizes times two categories gives 24 "Skrt" lines, plus 12 "Tag"
        // lines, one for each colour and size pair.
        for (col in color) {
            for (siz in size) {
                for (ct in cate) {
                    Log.e("Skrt", ": $col: $siz :$ct")
                }
                Log.e("Tag", "tdm: $col: $siz")
            }

        }

    }


}
