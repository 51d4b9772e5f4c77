/*
 * Collects a seller's sign-up details in two panels of one layout, creates the account over the
 * network, then logs the new seller in. The first panel (name, email, mobile, password) is checked
 * by validateFields before it is hidden and the shop panel is shown. The second panel is checked
 * by validateSecond, and its state comes from a spinner that getStates fills. makeJson reads every
 * field straight from the views and nests the shop fields under "shop" before createAccount posts
 * the result. When the response's success equals "1", sellerLogin reuses the typed email and
 * password to fetch a token, stores it and opens HomeAct; each network callback returns early if
 * the view is gone.
 */
package com.zennera.ui.loginsignup

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zennera.AppUtils.hide
import com.zennera.AppUtils.show
import com.zennera.AppUtils.snackbar
import com.zennera.R
import com.zennera.network.intenetConfirmation.ConnectionDetector
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.home_ui.HomeAct
import com.zennera.ui.loginsignup.model.Signupmodel
import com.zennera.ui.splash.model.states_model

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener for the four controls wired in initcompo; cd and the view exist
 * only after onCreateView, so every handler relies on that call having run.
 */
class Signup_frg : Fragment(), View.OnClickListener {
    /**
     * Created in onCreateView and used only in onClick, to check connectivity before createAccount
     * is called.
     */
    lateinit var cd: ConnectionDetector

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.signup_frg, container, false)
        initcompo(view)

        cd = ConnectionDetector()
        return view
    }

    /**
     * Routes both step buttons and both back controls to onClick and keeps the spinner reference;
     * the spinner's items are added later, by getStates from onResume.
     */
    private fun initcompo(view: View) {
        view.findViewById<View>(R.id.forgot_txt_proced).setOnClickListener(this)
        view.findViewById<View>(R.id.last_step).setOnClickListener(this)
        view.findViewById<View>(R.id.img_back).setOnClickListener(this)
        view.findViewById<View>(R.id.log_acc_txt).setOnClickListener(this)
        // Must be set here, because onResume reads state_spinner.adapter, and a lateinit field
        // read before assignment throws.
        state_spinner = view.findViewById(R.id.state_spinner)

    }

    /**
     * Both steps live in one inflated view, and the first button only swaps panel visibility. The
     * first-step fields therefore keep their text and are read again later by makeJson and
     * sellerLogin.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.forgot_txt_proced -> if (validateFields()) {
                requireView().findViewById<LinearLayout>(R.id.sigin_in_lt).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.sigin_stepsec).visibility =
                    View.VISIBLE
            }
            // Only the shop panel is validated here; the first panel was checked before it was
            // hidden.
            R.id.last_step -> if (validateSecond()) {
                val obj = makeJson()
                if (!obj.isJsonNull) {
                    // Without a connection only a long toast is shown and nothing is sent, so the
                    // user can tap again.
                    if (cd.isConnectingToInternet(activity!!.applicationContext)) {
                        createAccount(obj)
                    } else {
                        Toast.makeText(
                            activity!!.applicationContext,
                            "" + resources.getString(R.string.internet_check), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            // The back arrow and the log-in link share one action with the hardware back key
            // handled in onResume.
            R.id.img_back, R.id.log_acc_txt -> {
                goto_previous()
            }
        }
    }

    fun isValidEmail(target: String): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    /**
     * Checks fields in form order and stops at the first failure, showing one snackbar for it.
     * Returns true only when all six checks pass.
     */
    private fun validateFields(): Boolean {
        if (requireView().findViewById<EditText>(R.id.edtfrst_name).getText().isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your first name")
            return false
        } else if (requireView().findViewById<EditText>(R.id.edtLast_name).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your last name")
            return false
        } else if (requireView().findViewById<EditText>(R.id.edtEmail).text.isNullOrEmpty() || !isValidEmail(
                requireView().findViewById<EditText>(R.id.edtEmail).text.toString()
            )
        ) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your email")
            return false
        } else if (requireView().findViewById<EditText>(R.id.edt_mobile).text.isNullOrEmpty() || requireView().findViewById<EditText>(
                R.id.edt_mobile
            ).text.length != 10
        ) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter 10 digit mobile no")
            return false
        } else if (requireView().findViewById<EditText>(R.id.edt_password).text.isNullOrEmpty() || requireView().findViewById<EditText>(
                R.id.edt_password
            ).text.length < 8
        ) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter 8 digit password")
            return false
        } else if (requireView().findViewById<EditText>(R.id.edt_password).text.toString() != requireView().findViewById<EditText>(
                R.id.edtConfirm_pass
            ).text.toString()
        ) {
            // Compared as typed, spaces included, because makeJson sends the password as typed.
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Password & confirm password must match")
            return false
        }
        return true
    }

    /**
     * Uses the same first-failure order as validateFields, this time for the shop panel. The state
     * is not a typed field; makeJson takes it from the spinner's current selection.
     */
    private fun validateSecond(): Boolean {
        if (requireView().findViewById<EditText>(R.id.shop_name_edt).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your shop name")
            return false
        } else if (requireView().findViewById<EditText>(R.id.shop_address_edt).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your shop address")
            return false
        } else if (requireView().findViewById<EditText>(R.id.shop_city_edt).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your city")
            return false
        } else if (requireView().findViewById<EditText>(R.id.shop_tehsil_edt).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your tehsil")
            return false
        } else if (requireView().findViewById<EditText>(R.id.shop_distt_edt).text.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your distt")
            return false
        } else if (requireView().findViewById<EditText>(R.id.shop_zip_edt).text.isNullOrEmpty() || requireView().findViewById<EditText>(
                R.id.shop_zip_edt
            ).text.length != 6
        ) {
            requireView().findViewById<RelativeLayout>(R.id.root_layout)
                .snackbar("Please enter your valid zipcode")
            return false
        }
        return true
    }

    /**
     * Runs on every resume. The states are requested until the spinner has them, so a chosen
     * state stays when the user comes back to the form.
     */
    override fun onResume() {
        super.onResume()
        // The root view takes focus so that its key listener receives the hardware back key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Reacting only to ACTION_UP runs goto_previous once per press instead of on both
                // key down and key up.
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goto_previous()
                    return true
                } else {
                    return false
                }
            }
        })
        // A failed request, or a body whose success is not "1", sets no adapter, so the next
        // resume asks again.
        if (state_spinner.adapter == null) getStates()

    }
    /**
     * Assigned in initcompo and read by onResume, getStates and makeJson.
     */
    lateinit var state_spinner: Spinner

    /**
     * Works asynchronously: the spinner stays without items until a successful onResponse sets its
     * adapter.
     */
    private fun getStates() {
        ApiClient.getClient.getListStates().enqueue(object : Callback<states_model> {
            override fun onFailure(call: Call<states_model>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<RelativeLayout>(R.id.root_layout).snackbar("" + t.message)
            }

            override fun onResponse(call: Call<states_model>, response: Response<states_model>) {
                // The screen may be gone by the time the answer comes.
                if (view == null) return
                if (response.isSuccessful) {
                    if (response.body()?.success.equals("1")) {
                        // Items are copied in server order, so the spinner's first entry is the
                        // first state returned, and an empty result gives an empty spinner.
                        val result = response.body()?.result!!
                        val arrList = ArrayList<String?>()
                        if (!result.isEmpty()) {
                            for (i in result) {
                                arrList.add(i)
                            }
                        }

                        //for spinner
                        val spinnerArrayAdapter =
                            ArrayAdapter(activity!!.applicationContext, R.layout.spinner_lt, arrList)
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) // The drop down vieww
                        state_spinner.setAdapter(spinnerArrayAdapter)
                    }
                }
            }

        })
    }

    /**
     * Opens LoginAct, then pops this activity's fragment back stack. Used by the back arrow, the
     * log-in link and the hardware back key.
     */
    private fun goto_previous() {
        val intent = Intent(context, LoginAct::class.java)
        startActivity(intent)
        activity!!.supportFragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Builds the body with org.json, then reparses its string into a Gson JsonObject for the
     * Retrofit call. Each EditText's Editable goes in through put, and JSONObject.toString writes
     * a non-JSON value as its string form, so a first name typed as "A" is sent as
     * "first_name":"A".
     */
    private fun makeJson(): JsonObject {
        // If a JSONException is thrown, this empty object is what gets returned.
        var jsonObjectt = JsonObject()

        try {
            //parent obj
            val parentObj = JSONObject()
            //shop obj
            val shopObj = JSONObject()

            parentObj.put(
                "first_name",
                requireView().findViewById<EditText>(R.id.edtfrst_name).getText()
            )
            parentObj.put(
                "last_name",
                requireView().findViewById<EditText>(R.id.edtLast_name).getText()
            )
            parentObj.put("email", requireView().findViewById<EditText>(R.id.edtEmail).getText())
            parentObj.put(
                "telephone",
                requireView().findViewById<EditText>(R.id.edt_mobile).getText()
            )
            parentObj.put(
                "password",
                requireView().findViewById<EditText>(R.id.edt_password).getText()
            )
            shopObj.put(
                "name",
                requireView().findViewById<EditText>(R.id.shop_name_edt).getText()
            )
            shopObj.put(
                "address",
                requireView().findViewById<EditText>(R.id.shop_address_edt).getText()
            )
            shopObj.put(
                "city",
                requireView().findViewById<EditText>(R.id.shop_city_edt).getText()
            )
            shopObj.put(
                "tehsil",
                requireView().findViewById<EditText>(R.id.shop_tehsil_edt).getText()
            )
            shopObj.put(
                "district",
                requireView().findViewById<EditText>(R.id.shop_distt_edt).getText()
            )
            // selectedItem is the chosen state string. If getStates has not yet filled the spinner
            // it is null, and JSONObject.put with a null value removes the key, so "shop" is then
            // sent without "state".
            shopObj.put(
                "state",
                state_spinner.selectedItem
            )
            shopObj.put(
                "zip", requireView().findViewById<EditText>(R.id.shop_zip_edt).getText()
            )

            // Nesting gives the shape {"first_name":…,"password":…,"shop":{"name":…,"zip":…}}.
            parentObj.put("shop", shopObj)

            val jsonElement = JsonParser().parse(parentObj.toString())
            // The cast holds because parentObj always serializes to a JSON object.
            jsonObjectt = jsonElement as JsonObject
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObjectt
    }


    /**
     * Shows the progress bar and blocks touches on the whole window, so no second submit can start
     * while the request is in flight. Both are undone in each callback once the view check passes.
     */
    fun createAccount(jsonObject: JsonObject) {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).show()
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        ApiClient.getClient.createSeller(jsonObject).enqueue(object : Callback<Signupmodel?> {
            override fun onResponse(
                call: Call<Signupmodel?>,
                response: Response<Signupmodel?>
            ) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progress_bar).hide()
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                // Only a 2xx response whose success equals "1" goes on to sellerLogin; a 2xx with
                // any other success value shows nothing.
                if (response.isSuccessful) {
                    if (response.body()?.success.equals("1")) {
                        val msg = response.body()?.message
                        // sellerLogin puts the progress bar and touch block straight back for the
                        // login call, so the screen stays blocked until login ends.
                        sellerLogin()
                        requireView().findViewById<RelativeLayout>(R.id.root_layout)
                            .snackbar(msg!!)
                    }
                } else {
                    // Error bodies are read as JSON with a "message" field. A body that is missing
                    // or fails to parse is caught, and nothing is shown.
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        requireView().findViewById<RelativeLayout>(R.id.root_layout)
                            .snackbar("" + msg)
                    } catch (e: java.lang.Exception) {

                    }
                }
            }

            override fun onFailure(call: Call<Signupmodel?>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progress_bar).hide()
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                requireView().findViewById<RelativeLayout>(R.id.root_layout)
                    .snackbar("" + t.message)
            }
        })
    }

    /**
     * Logs in with the email and password still held in the first panel's fields. These are the
     * same values validateFields checked and makeJson sent, so the login uses the credentials that
     * created the account.
     */
    private fun sellerLogin() {
        // Built before the request, so the callback can use it without reaching for the activity
        // again.
        val prefrence = Prefrence(activity!!.applicationContext)

        requireView().findViewById<ProgressBar>(R.id.progress_bar).show()
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        ApiClient.getClient.getLogin(
            requireView().findViewById<EditText>(R.id.edtEmail).text.toString(),
            requireView().findViewById<EditText>(R.id.edt_password).text.toString()
        ).enqueue(object : Callback<LoginModel?> {
            override fun onResponse(
                call: Call<LoginModel?>,
                response: Response<LoginModel?>
            ) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progress_bar).hide()
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                if (response.isSuccessful) {
                    if (response.body()?.success.equals("1")) {
                        // The token is saved before HomeAct is started, so it is already stored
                        // when the home screen opens.
                        val token = response.body()?.result?.token!!
                        prefrence.saveAuthToken(token)
                        val intent = Intent(activity!!.applicationContext, HomeAct::class.java)
                        startActivity(intent)
                    }
                } else {
                    // Handled like the createAccount error path: the "message" field is shown when
                    // it can be read, and otherwise nothing is shown.
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val msg = jObjError.getString("message")
                        requireView().findViewById<RelativeLayout>(R.id.root_layout)
                            .snackbar("" + msg)
                    } catch (e: java.lang.Exception) {

                    }
                }
            }

            override fun onFailure(call: Call<LoginModel?>, t: Throwable) {
                // This returns before undoing the progress bar and touch block, so both are
                // cleared only while the view still exists.
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progress_bar).hide()
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                requireView().findViewById<RelativeLayout>(R.id.root_layout)
                    .snackbar("" + t.message)
            }
        })
    }
}
