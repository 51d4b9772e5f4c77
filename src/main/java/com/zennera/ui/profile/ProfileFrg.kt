/*
 * Shows and edits a signed-in user's profile and shop details, and changes their password, using
 * asynchronous Retrofit calls. Creating the view binds the widgets and, if online, loads the list
 * of states. When that list arrives it fills the state spinner and only then requests the profile,
 * so the profile's state can be matched against a loaded list. Each request tints the layout and
 * most block window touches until a callback clears them. Every callback returns early once the
 * fragment's view is gone, and server errors are shown from the error body's "message" field.
 */
package com.zennera.ui.profile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import com.zennera.ui.loginsignup.LoginModel
import com.zennera.ui.splash.model.states_model

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fields hold the widgets bound in init, the preference store, the connection checker and the
 * loaded state list, shared by every request callback below.
 */
class ProfileFrg : Fragment(), View.OnClickListener {

    lateinit var state_spinner_frg: Spinner
    lateinit var progreess: ProgressBar
    lateinit var prefrence: Prefrence
    lateinit var prof_edtfrst_name: EditText
    lateinit var prof_edtLast_name: EditText
    lateinit var prof_edt_mobile: EditText
    lateinit var prof_edtshop_name: EditText
    lateinit var prof_edt_city: EditText
    lateinit var prof_shop_teh_edt: EditText
    lateinit var prof_shop_diss_edt: EditText
    lateinit var prof_shop_state_edt: EditText
    lateinit var prof_shop_zip_edt: EditText
    lateinit var prof_shop_addr_edt: EditText
    /**
     * Set to "true" when editing is switched on and back to "false" after a successful update; it
     * is kept as a string, not a Boolean.
     */
    var button_response = "false"
    /**
     * Assigned in onCreateView, so it must exist before onClick or the password dialog calls it;
     * both only run once the view is created.
     */
    lateinit var cd: ConnectionDetector
    lateinit var prof_layoutt: FrameLayout
    /**
     * Filled only by a successful states response, and the spinner adapter is built on this same
     * list, so spinner positions equal indexes here; getProfileData reads it, which is why that
     * call is made from the states callback.
     */
    lateinit var statemut: ArrayList<String>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.profile_frg, container, false)
        // Widgets must be bound before any request starts, because the callbacks and the overlay
        // code use these lateinit fields.
        init(view)
        cd = ConnectionDetector()
        // When offline, only a toast is shown: no states are requested and therefore no profile is
        // requested either, so the fields stay empty.
        val isInternet = cd.isConnectingToInternet(activity?.applicationContext!!)
        if (isInternet) {
            getStates()
        } else {
            Toast.makeText(
                activity?.applicationContext!!,
                "" + resources.getString(R.string.internet_check),
                Toast.LENGTH_LONG
            )
                .show()
        }
        return view
    }

    private fun getStates() {
        // FLAG_NOT_TOUCHABLE makes the window ignore touches while the states request runs; both
        // callbacks clear it again.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // This tints the layout with a translucent overlay while loading. Setting it to
        // Color.TRANSPARENT later clears it again.
        prof_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        ApiClient.getClient.getListStates().enqueue(object : Callback<states_model> {
            override fun onResponse(call: Call<states_model>, response: Response<states_model>) {
                // The screen may be gone by the time the answer comes.
                if (view == null) return
                prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // A non-2xx response, or a body whose success is not "1", leaves the spinner empty
                // and skips the profile request; a null body also fails this check, because the
                // equals extension on a null receiver returns false.
                if (response.isSuccessful) {
                    if (response.body()?.success.equals("1")) {
                        val result = response.body()?.result
                        // A new list is built on every successful response rather than appended
                        // to, so a repeated call does not duplicate entries.
                        statemut = ArrayList()
                        // An empty result still goes on to build an empty adapter and request the
                        // profile.
                        if (!result!!.isEmpty()) {
                            for (state in result) {
                                statemut.add(state)
                            }
                        }
                        // The adapter uses the application context with the spinner_lt row layout
                        // for the closed spinner and the platform dropdown row for the open list.
                        val adapter: ArrayAdapter<String> =
                            ArrayAdapter<String>(
                                activity?.applicationContext!!,
                                R.layout.spinner_lt, statemut
                            )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        state_spinner_frg.adapter = adapter
                        // Chained here so the profile's state can be looked up in statemut once it
                        // is filled.
                        getProfileData()
                    }
                }
            }

            // A network failure only removes the tint and unblocks touches; no message is shown
            // and no profile is requested.
            override fun onFailure(call: Call<states_model>, t: Throwable) {
                if (view == null) return
                prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

        })
    }

    /**
     * Looks up the widgets in the inflated layout and routes the four clickable views to onClick
     * in this fragment.
     */
    private fun init(view: View) {
        view.findViewById<TextView>(R.id.change_pass_txt).setOnClickListener(this)
        view.findViewById<TextView>(R.id.edit_info_txt).setOnClickListener(this)
        view.findViewById<TextView>(R.id.update_info_btn).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.img_back).setOnClickListener(this)

        progreess = view.findViewById<ProgressBar>(R.id.prof_progress_bar)
        prof_edtfrst_name =
            view.findViewById<EditText>(R.id.prof_edtfrst_name)
        prof_edtLast_name =
            view.findViewById<EditText>(R.id.prof_edtLast_name)
        prof_edt_mobile =
            view.findViewById<EditText>(R.id.prof_edt_mobile)
        prof_edtshop_name =
            view.findViewById<EditText>(R.id.prof_edtshop_name)
        prof_edt_city =
            view.findViewById<EditText>(R.id.prof_edt_city)
        prof_shop_teh_edt =
            view.findViewById<EditText>(R.id.prof_shop_teh_edt)
        prof_shop_diss_edt =
            view.findViewById<EditText>(R.id.prof_shop_diss_edt)
        prof_shop_zip_edt =
            view.findViewById<EditText>(R.id.prof_shop_zip_edt)
        prof_shop_addr_edt =
            view.findViewById<EditText>(R.id.prof_shop_addr_edt)
        prof_layoutt = view.findViewById<FrameLayout>(R.id.profile_layoutt)
        state_spinner_frg = view.findViewById<Spinner>(R.id.state_spinner_frg);
    }

    /**
     * Any argument other than "disable" or "enable" changes nothing; the state spinner is not part
     * of this toggle.
     */
    private fun enableDisable(isDisable: String) {
        if (isDisable.equals("disable")) {
            prof_edtfrst_name.isEnabled = false
            prof_edtLast_name.isEnabled = false
            prof_edt_mobile.isEnabled = false
            prof_edtshop_name.isEnabled = false
            prof_edt_city.isEnabled = false
            prof_shop_teh_edt.isEnabled = false
            prof_shop_diss_edt.isEnabled = false
            prof_shop_zip_edt.isEnabled = false
            prof_shop_addr_edt.isEnabled = false
        } else if (isDisable.equals("enable")) {
            prof_edtfrst_name.isEnabled = true
            prof_edtLast_name.isEnabled = true
            prof_edt_mobile.isEnabled = true
            prof_edtshop_name.isEnabled = true
            prof_edt_city.isEnabled = true
            prof_shop_teh_edt.isEnabled = true
            prof_shop_diss_edt.isEnabled = true
            prof_shop_zip_edt.isEnabled = true
            prof_shop_addr_edt.isEnabled = true
        }
    }

    override fun onClick(vv: View?) {
        when (vv?.id) {
            // Switches the text fields to editable; saving happens separately through
            // update_info_btn.
            R.id.edit_info_txt -> {
                button_response = "true"
                enableDisable("enable")
            }
            // The update request is sent only when a connection is reported, whether or not edit
            // mode was switched on first.
            R.id.update_info_btn -> {
                val isInternet = cd.isConnectingToInternet(activity?.applicationContext!!)
                if (isInternet) {
                    updateUserInfo()
                } else {
                    Toast.makeText(
                        activity?.applicationContext!!,
                        "" + resources.getString(R.string.internet_check),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
            R.id.change_pass_txt -> {
                udatePasswordDialouge()
            }
            R.id.img_back -> {
                startActivity(Intent(context, HomeAct::class.java))
                // HomeAct is started before the pop.
                activity!!.supportFragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    /**
     * onCreate runs before onCreateView, so the preference store is ready before any request reads
     * the auth token.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefrence = Prefrence(context!!)
    }

    /**
     * Re-installed on each resume so the root view regains focus and keeps catching the back key
     * after returning to the screen.
     */
    override fun onResume() {
        super.onResume()

        // The root view must be focusable in touch mode and hold focus, or key events would not
        // reach its key listener.
        view!!.setFocusableInTouchMode(true);
        view!!.requestFocus();
        view!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                // Acting only on ACTION_UP handles a single back press once instead of on both
                // down and up; returning true consumes it, and other keys fall through with false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        val intent = Intent(context, HomeAct::class.java)
                        startActivity(intent)
                        activity!!.supportFragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        return true
                    }
                }
                return false
            }
        })
    }


    /**
     * Loads the profile with the stored token and copies its fields into the form, then selects
     * the saved state in the spinner.
     */
    fun getProfileData() {
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // Unlike the states request, this one also shows the progress bar, which both callbacks
        // hide.
        show(progreess)
        prof_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        // The value stored in prefrence.authToken is sent as the Bearer token.
        ApiClient.getClient.getUserData(
            "Bearer ${prefrence.authToken.toString()}"
        )
            .enqueue(object : Callback<profileModel> {
                override fun onResponse(
                    call: Call<profileModel>?,
                    response: Response<profileModel>?
                ) {
                    if (view == null) return
                    hide(progreess)
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (response!!.isSuccessful) {
                        // A null result or field leaves that text field empty via setText(null),
                        // but the welcome line's string templates render missing names as "null".
                        if (response.body()?.success.equals("1")) {
                            val userName = view!!.findViewById<TextView>(R.id.welcome)
                            userName.setText("Welcome " + "${response.body()?.result?.first_name} ${response.body()?.result?.last_name}")

                            prof_edtfrst_name.setText(response.body()?.result?.first_name)
                            prof_edtLast_name.setText(response.body()?.result?.last_name)
                            prof_edt_mobile.setText(response.body()?.result?.telephone)

                            prof_edt_city.setText(response.body()?.result?.shop?.city)
                            prof_shop_teh_edt.setText(response.body()?.result?.shop?.tehsil)
                            prof_shop_diss_edt.setText(response.body()?.result?.shop?.district)
                            prof_shop_zip_edt.setText(response.body()?.result?.shop?.zip)
                            prof_edtshop_name.setText(response.body()?.result?.shop?.name)
                            prof_shop_addr_edt.setText(response.body()?.result?.shop?.address)

                            // If the saved state is absent from the list, the spinner keeps its
                            // current selection. For example, with statemut ["A", "B", "C"] and a
                            // saved state "B", indexOf gives 1 and setSelection(1) picks it.
                            if (statemut.isNotEmpty()) {
                                if (statemut.contains(response.body()?.result?.shop?.state)) {
                                    val state = response.body()?.result?.shop?.state
                                    val spinnerPosition: Int = statemut.indexOf(state)
                                    state_spinner_frg.setSelection(spinnerPosition);

                                }
                            }

                        }


                    } else {

                        // The error body is read as JSON, and its "message" string is shown in a
                        // snackbar; an unreadable body or a missing key throws and is swallowed,
                        // so nothing is shown.
                        try {
                            val jObjError = JSONObject(response.errorBody()?.string());
                            val errorMessage = jObjError.getString("message")
                            val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                            snackbar(rootLayout, "$errorMessage")
                        } catch (e: Exception) {
                        }
                    }
                }

                // The throwable's message is shown as-is, so a null message appears as the text
                // "null".
                override fun onFailure(call: Call<profileModel>?, t: Throwable?) {
                    if (view == null) return
                    hide(progreess)
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                    snackbar(rootLayout, "${t?.message}")
                }

            })
    }

    /**
     * Builds a non-cancelable dialog that checks the new password locally before calling the
     * update API.
     */
    private fun udatePasswordDialouge() {
        val mDialogView = LayoutInflater.from(activity).inflate(R.layout.change_pass_layout, null)
        val mBuilder = activity?.let {
            AlertDialog.Builder(it)
                .setView(mDialogView)
                .setTitle("Update Password")
                .setMessage("Please Update Password")
                .setIcon(R.drawable.ic_lock)
                .setCancelable(false)
        }
        // show() both creates and displays the dialog; the returned instance is kept so the
        // buttons can dismiss it.
        val mAlertDialog = mBuilder?.show()
        // Assigning a click listener on the dialog's view keeps the dialog open when validation
        // fails, so the error text can be shown in place.
        mDialogView.findViewById<TextView>(R.id.dialogUpdate).setOnClickListener {
            var e_edt = mDialogView.findViewById<EditText>(R.id.edt_password).text.toString()
            var c_edt = mDialogView.findViewById<EditText>(R.id.edtConfirm_pass).text.toString()
            // Length is checked before the match, so a 7-character entry reports the length error
            // even if the confirmation differs; "abcd1234" entered twice passes both checks.
            if (e_edt.length < 8) {
                mDialogView.findViewById<TextView>(R.id.error_msg)
                    .setText("Please enter password (minimum 8 characters")
            } else if (e_edt != c_edt) {
                mDialogView.findViewById<TextView>(R.id.error_msg)
                    .setText("Password & confirm password must match")
            } else {
                // The dialog closes before the connection check, so when offline the entered
                // password is discarded and only the toast appears.
                mAlertDialog?.dismiss()
                val isInter = cd.isConnectingToInternet(activity?.applicationContext!!)
                if (isInter) {
                    updatePasswordApi(e_edt)
                    // The progress bar is shown after the request is queued; the callbacks hide
                    // it, which runs later on the main thread.
                    show(view!!.findViewById<ProgressBar>(R.id.prof_progress_bar))
                } else {
                    Toast.makeText(
                        activity?.applicationContext!!,
                        "" + resources.getString(R.string.internet_check),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
        mDialogView.findViewById<TextView>(R.id.dialogCancel).setOnClickListener {
            mAlertDialog?.dismiss()
        }
    }

    /**
     * Sends the new password with the bearer token; this request tints the layout but does not set
     * the touch-blocking flag, and its callbacks do not clear it either.
     */
    private fun updatePasswordApi(edt_password: String) {

        prof_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        ApiClient.getClient.updatePassword(
            "Bearer ${prefrence.authToken.toString()}",
            edt_password
        )
            .enqueue(object : Callback<LoginModel> {
                // Failure hides the progress bar, removes the tint and shows the throwable's
                // message in a snackbar.
                override fun onFailure(call: Call<LoginModel>?, t: Throwable?) {
                    if (view == null) return

                    hide(view!!.findViewById<ProgressBar>(R.id.prof_progress_bar))
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                    snackbar(rootLayout, "${t?.message}")
                }

                override fun onResponse(
                    call: Call<LoginModel>?,
                    response: Response<LoginModel>?
                ) {
                    if (view == null) return
                    hide(view!!.findViewById<ProgressBar>(R.id.prof_progress_bar))
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    // On success with success "1" the server's message is shown; success with any
                    // other value shows nothing.
                    if (response!!.isSuccessful) {
                        if (response.body()?.success.equals("1")) {
                            val message = response.body()?.message
                            val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                            // The !! means a success response without a message throws here.
                            snackbar(rootLayout, message!!)

                        }
                    } else {
                        try {
                            val jObjError = JSONObject(response.errorBody()?.string());
                            val errorMessage = jObjError.getString("message")
                            val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                            snackbar(rootLayout, "$errorMessage")
                        } catch (e: Exception) {
                        }
                    }
                }
            })
    }

    /**
     * Sends the edited form with the bearer token; the JSON is built before the progress bar and
     * tint appear, so it reflects the fields at tap time.
     */
    private fun updateUserInfo() {
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val jsonObject = makeJson()
        show(progreess)
        prof_layoutt.setBackgroundColor(Color.parseColor("#CEFCFDFD"))
        ApiClient.getClient.updateUserInfo(
            "Bearer ${prefrence.authToken}", jsonObject
        )
            .enqueue(object : Callback<profileModel> {
                override fun onResponse(
                    call: Call<profileModel>?,
                    response: Response<profileModel>?
                ) {
                    if (view == null) return
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(progreess)
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    // On success the form is refilled from the returned profile. The spinner is
                    // not reset here, and the fields remain editable because enableDisable is not
                    // called.
                    if (response!!.isSuccessful) {
                        if (response.body()?.success.equals("1")) {
                            Toast.makeText(context, "${response.body()?.message}", Toast.LENGTH_LONG)
                                .show()

                            // Marks edit mode as finished after a confirmed update only; a failed
                            // update leaves it at "true".
                            button_response = "false"
                            prof_edtfrst_name.setText(response.body()?.result?.first_name)
                            prof_edtLast_name.setText(response.body()?.result?.last_name)
                            prof_edt_mobile.setText(response.body()?.result?.telephone)
                            prof_edt_city.setText(response.body()?.result?.shop?.city)
                            prof_shop_teh_edt.setText(response.body()?.result?.shop?.tehsil)
                            prof_shop_diss_edt.setText(response.body()?.result?.shop?.district)
                            prof_shop_zip_edt.setText(response.body()?.result?.shop?.zip)
                            prof_edtshop_name.setText(response.body()?.result?.shop?.name)
                            prof_shop_addr_edt.setText(response.body()?.result?.shop?.address)

                        }


                    } else {

                        // The same error-body handling as the profile load: the server message is
                        // shown if it parses, otherwise nothing is shown.
                        try {
                            val jObjError = JSONObject(response.errorBody()?.string());
                            val errorMessage = jObjError.getString("message")
                            val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                            snackbar(rootLayout, "$errorMessage")
                        } catch (e: Exception) {
                        }
                    }
                }

                // Failure clears the touch block, progress bar and tint before showing the
                // throwable's message.
                override fun onFailure(call: Call<profileModel>?, t: Throwable?) {
                    if (view == null) return
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    hide(progreess)
                    prof_layoutt.setBackgroundColor(Color.TRANSPARENT)
                    val rootLayout: RelativeLayout = view!!.findViewById(R.id.root_layout)
                    snackbar(rootLayout, "${t?.message}")
                }
            })
    }

    /**
     * Builds the body {"first_name", "last_name", "telephone", "shop": {"name", "address", "city",
     * "tehsil", "district", "state", "zip"}} from the form and returns it as a Gson JsonObject.
     */
    private fun makeJson(): JsonObject {
        var jsonObject: JsonObject = JsonObject()
        try {
            // The body is built with org.json and then re-parsed into a Gson JsonObject for the
            // Retrofit call; if a JSONException occurs, the empty JsonObject created above is
            // returned.
            val json_object = JSONObject();
            val shopObj = JSONObject();
            json_object.put("first_name", prof_edtfrst_name.text);
            json_object.put("last_name", prof_edtLast_name.text);
            json_object.put("telephone", prof_edt_mobile.text);
            shopObj.put("name", prof_edtshop_name.text);
            shopObj.put("address", prof_shop_addr_edt.text);
            shopObj.put("city", prof_edt_city.text);
            shopObj.put("tehsil", prof_shop_teh_edt.text);
            shopObj.put("district", prof_shop_diss_edt.text);
            // The state comes from the spinner's selected item, not from a text field; with an
            // empty list selectedItem is null, and the key is left out.
            shopObj.put("state", state_spinner_frg.selectedItem);
            shopObj.put("zip", prof_shop_zip_edt.text);
            json_object.put("shop", shopObj);
            // Parsing the serialized string turns the org.json tree into an equivalent Gson tree
            // with the same nesting.
            jsonObject = JsonParser().parse(json_object.toString()) as JsonObject
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }
}
