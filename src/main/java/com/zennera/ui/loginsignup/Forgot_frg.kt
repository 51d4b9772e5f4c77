/*
 * Runs the password-reset screen, which sends the entered email to the server and reports the
 * reply. A button click checks that the email field is non-empty and that the device is online,
 * then calls forgotPassword and shows the progress bar. forgotPassword blocks window touches and
 * enqueues the request. Both the success and failure callbacks hide the progress bar, lift the
 * touch block and show a snackbar. A back key press opens LoginAct in place of the default back
 * handling.
 */
package com.zennera.ui.loginsignup

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.AppUtils.snackbar
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.network.retrofitAPi.ApiInterface
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Forgot_frg : Fragment() {
    /**
     * Created in onCreateView, so it is ready before any click can read it.
     */
    lateinit var cd: ConnectionDetector

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.forgot_pass, container, false)
        cd = ConnectionDetector()

        //Send the password reset request
        v.findViewById<Button>(R.id.forgot_pass_btn).setOnClickListener{
            if (validateEmail()) {
                // activity!! throws if the fragment has been detached when the click arrives.
                if (cd.isConnectingToInternet(activity!!.applicationContext!!)) {
                    forgotPassword()
                    // The progress bar is shown after the call is enqueued; the callbacks that
                    // hide it run later.
                    show(requireView().findViewById(R.id.progress_bar))
                } else {
                    Toast.makeText(activity!!.applicationContext!!, "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG).show()
                }
            }
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // The root view must be focusable and focused to receive key events; this is redone on
        // every resume.
        view!!.isFocusableInTouchMode = true
        view!!.requestFocus()
        view!!.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        val mIntent = Intent(context, LoginAct::class.java)
                        startActivity(mIntent)
                        activity!!.supportFragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    fun validateEmail(): Boolean {
        // Only an empty field fails; text made only of spaces passes through to the server.
        if (requireView().findViewById<EditText>(R.id.edtforemail).text.isEmpty()) {
            snackbar(requireView().findViewById(R.id.root_layout), "Please enter your email")
            return false
        }
        return true
    }

    fun forgotPassword() {
        //Block touches while the request is running
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val apiService: ApiInterface = ApiClient.getClient
         apiService.forgotPass(requireView().findViewById<EditText>(R.id.edtforemail)?.text.toString())
            .enqueue(object : Callback<LoginModel> {
                override fun onResponse(call: Call<LoginModel>?, response: Response<LoginModel>?) {
                    // The screen may be gone by the time the answer comes.
                    if (view == null) return
                    // requireView is only reached after the null check above, so it does not throw
                    // here.
                    hide(requireView().findViewById<ProgressBar>(R.id.progress_bar))

                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    // A success value of "1" shows the message; any other value shows the
                    // shop's reason.
                    if (response!!.isSuccessful) {
                        // If the body is null, the comparison is false and the else branch shows
                        // the text "null", because "" + null gives "null".
                        if (response.body()?.success == "1") {
                            snackbar(
                                requireView().findViewById(R.id.root_layout),
                                response.body()?.message!!
                            )
                        } else snackbar(requireView().findViewById(R.id.root_layout), "" + response.body()?.message)
                    } else {
                        try {
                            // The error body is parsed as JSON and its "message" key is read; a
                            // missing body, non-JSON text or a missing key throws, is caught and
                            // shows nothing.
                            val jObjError = JSONObject(response.errorBody()?.string()!!)
                            snackbar(
                                requireView().findViewById(R.id.root_layout)
                                , jObjError.getString("message") + ""
                            )
                        } catch (e: Exception) {

                        }
                    }
                }

                override fun onFailure(call: Call<LoginModel>?, t: Throwable?) {
                    if (view == null) return
                    // Same cleanup as onResponse, so a network failure also unlocks the screen.
                    hide(requireView().findViewById<ProgressBar>(R.id.progress_bar))

                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    // Shows the throwable's message, or "null" when it has none.
                    snackbar(requireView().findViewById(R.id.root_layout),"" + t?.message)
                }
            })

    }


}
