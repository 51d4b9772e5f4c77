package com.zennera

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.stubs.ShopServer
import com.zennera.ui.loginsignup.LoginAct
import com.zennera.ui.splash.SplashAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the shop stand-in for each test and drives the app's screens against it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var shop: ShopServer

    @Before
    fun startShop() {
        // with a spoken-feedback service on, snackbars show and hide without animations, so a new
        // one replaces the last at once, whichever test left it showing
        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        shadowOf(accessibility).setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo()))
        shop = ShopServer().start()
        ApiClient.BASE_URL = shop.baseUrl
    }

    @After
    fun stopShop() = shop.stop()

    /** Runs the main Looper until every request has come back and its callback has run. */
    fun settle() {
        val dispatcher = ApiClient.okHttpClient.dispatcher()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        var frames = false
        while (true) {
            looper.idle()
            if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 && looper.isIdle) {
                if (frames) return
                // a second of frames lets the screen's animations end
                looper.idleFor(Duration.ofSeconds(1))
                frames = true
            }
            check(System.currentTimeMillis() < end) { "requests still running" }
            Thread.sleep(5)
        }
    }

    private val screens = mutableMapOf<Activity, ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val screen = Robolectric.buildActivity(type, intent).setup()
        screens[screen.get()] = screen
        settle()
        return screen.get()
    }

    /** The lifecycle of a screen that the test launched, to pause, resume or close it. */
    fun lifecycle(activity: Activity): ActivityController<*> = screens.getValue(activity)

    /** Opens the screen that the activity started last, as the phone would. */
    fun next(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity ?: throw AssertionError("no screen was started")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun start(): Activity {
        val splash = launch(SplashAct::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return next(splash)
    }

    fun type(view: View, id: Int, text: String) = view.findViewById<EditText>(id).setText(text)

    fun type(activity: Activity, id: Int, text: String) = type(activity.window.decorView, id, text)

    fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        settle()
    }

    fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    /** Every text that a shown view of the window holds, snackbars included. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** The rows that a list shows once it is laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Answers the image picker that the activity opened last with the given images. */
    fun pick(activity: Activity, vararg images: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was opened")
        val data = Intent()
        if (images.size == 1) data.data = images[0]
        else {
            data.clipData = ClipData.newRawUri("images", images[0])
            images.drop(1).forEach { data.clipData!!.addItem(ClipData.Item(it)) }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        settle()
    }

    fun grantStorage() = shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun answer(button: Int) {
        dialog().getButton(button).performClick()
        settle()
    }

    val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun register(email: String = "asha@shop.in", password: String = "secret123") {
        shop.createSeller(JsonParser().parse("""{"first_name":"Asha","last_name":"Rao","email":"$email",
            "telephone":"9876543210","password":"$password","shop":{"name":"Asha Crafts","address":"1 MG Road",
            "city":"Pune","tehsil":"Haveli","district":"Pune","state":"Maharashtra","zip":"411001"}}""").asJsonObject)
    }

    /** Adds a product through the app's own API client, as another device of the seller would. */
    fun addProduct(name: String, price: String, salePrice: String = "", quantity: String = "5", categories: String = ""): String {
        val body = JsonParser().parse("""{"name":"$name","description":"","sku":"","price":"$price","image":"",
            "sale_price":"$salePrice","quantity":"$quantity","product_category":"$categories"}""").asJsonObject
        return ApiClient.getClient.addProduct("Bearer ${Prefrence(context).authToken}", body).execute().body()!!.result.id
    }

    /** Logs in from the app's start, as a seller does, and returns the home screen. */
    fun logIn(email: String = "asha@shop.in", password: String = "secret123"): Activity {
        val login = start()
        assertEquals(LoginAct::class.java, login.javaClass)
        type(login, R.id.edt_email, email)
        type(login, R.id.edt_pass, password)
        click(login, R.id.login_btn)
        return next(login)
    }
}
