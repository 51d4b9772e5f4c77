/*
 * Drives the login, sign-up, forgot-password and logout flows of LoginAct and HomeAct against the
 * ShopServer that AppTestBase starts for each test, then checks both what the screen shows and
 * what the shop stored. Each test reaches the login screen through start() or logIn(), types into
 * fields and clicks. Every click settles the main Looper and the HTTP dispatcher, so the
 * assertions that follow can read the window's texts, the saved preferences, the started
 * activities and the shop's sellers and tokens.
 */
package com.zennera

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.Spinner
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zennera.prefrence.Prefrence
import com.zennera.ui.home_ui.HomeAct
import com.zennera.ui.loginsignup.LoginAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTestBase() {

    @Test
    fun loginSavesTheTokenAndOpensHome() {
        register()
        val home = logIn()
        assertEquals(HomeAct::class.java, home.javaClass)
        val token = Prefrence(context).authToken
        assertEquals("asha@shop.in", shop.tokens[token]?.email)
    }

    @Test
    fun loginShowsWhatIsWrongAndSavesNothing() {
        register()
        val login = start()
        click(login, R.id.login_btn)
        // With both fields empty the email rule fires first; each later step fills one more field,
        // so the next rule in order is the one that shows.
        assertTrue(texts(login).contains("Please enter your email"))

        type(login, R.id.edt_email, "asha@shop.in")
        click(login, R.id.login_btn)
        assertTrue(texts(login).contains("Please enter your password"))

        type(login, R.id.edt_pass, "wrong-password")
        click(login, R.id.login_btn)
        assertTrue(texts(login).contains("Invalid email or password"))
        // No screen was started after the rejected password, so the seller stays on login.
        assertNull(shadowOf(login).nextStartedActivity)

        // With no active network the connectivity check reports no connection, so even the right
        // password is expected to give only the internet_check toast, with no token on the shop or
        // in preferences.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        type(login, R.id.edt_pass, "secret123")
        click(login, R.id.login_btn)
        assertEquals(context.getString(R.string.internet_check), toast())
        assertTrue(shop.tokens.isEmpty())
        assertNull(Prefrence(context).authToken)
    }

    /**
     * Fills every step-one field with valid values: a ten-digit mobile number and a matching
     * ten-character password. The tests below call it again before each change, so only one field
     * is wrong at a time.
     */
    private fun fillStepOne(login: android.app.Activity, email: String = "ravi@shop.in") {
        type(login, R.id.edtfrst_name, "Ravi")
        type(login, R.id.edtLast_name, "Kumar")
        type(login, R.id.edtEmail, email)
        type(login, R.id.edt_mobile, "9123456780")
        type(login, R.id.edt_password, "ravi-pass1")
        type(login, R.id.edtConfirm_pass, "ravi-pass1")
    }

    /**
     * Valid step-two values; the zip has six digits, and the field-check test cuts it to five.
     */
    private fun fillStepTwo(login: android.app.Activity) {
        type(login, R.id.shop_name_edt, "Ravi Textiles")
        type(login, R.id.shop_address_edt, "4 Station Road")
        type(login, R.id.shop_city_edt, "Surat")
        type(login, R.id.shop_tehsil_edt, "Choryasi")
        type(login, R.id.shop_distt_edt, "Surat")
        type(login, R.id.shop_zip_edt, "395003")
    }

    @Test
    fun signUpInTwoStepsCreatesTheAccountAndLogsIn() {
        val login = start()
        click(login, R.id.create_acc_txt1)
        fillStepOne(login)
        click(login, R.id.forgot_txt_proced)
        // Proceeding swaps the first-step layout for the second inside the same LoginAct, so the
        // test keeps using the same activity.
        assertEquals(View.GONE, login.findViewById<View>(R.id.sigin_in_lt).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.sigin_stepsec).visibility)

        val states = login.findViewById<Spinner>(R.id.state_spinner)
        // One spinner entry per state the shop serves.
        assertEquals(shop.states.size, states.adapter.count)
        states.setSelection(shop.states.indexOf("Gujarat"))
        lifecycle(login).pause().resume() // back from another app, the chosen state stays
        // Lets any work queued by the resume finish before the form is filled and sent.
        settle()
        fillStepTwo(login)
        click(login, R.id.last_step)

        // single() fails if the sign-up made no seller with this email, or more than one; the
        // stored shop object keeps the state picked in the spinner.
        val seller = shop.sellers.single { it.email == "ravi@shop.in" }
        assertEquals("Gujarat", seller.shop.get("state").asString)
        assertEquals("Surat", seller.shop.get("city").asString)
        assertEquals(HomeAct::class.java, next(login).javaClass)
        // The app also logs the new seller in: the token it saved maps back to that same seller.
        assertEquals(seller, shop.tokens[Prefrence(context).authToken])
    }

    @Test
    fun signUpChecksEachFieldInTurn() {
        val login = start()
        click(login, R.id.create_acc_txt1)
        // Clicks proceed, checks that the message shows, and checks that step one is still
        // visible, so the failed rule kept the form on its first step. The message is also the
        // assertion text, so a failure names the rule that did not fire.
        fun stepOneSays(message: String) {
            click(login, R.id.forgot_txt_proced)
            assertTrue(message, texts(login).contains(message))
            assertEquals(View.VISIBLE, login.findViewById<View>(R.id.sigin_in_lt).visibility)
        }
        stepOneSays("Please enter your first name")
        fillStepOne(login)
        // Not empty, but with no @, so the email rule still fires.
        type(login, R.id.edtEmail, "ravi-at-shop")
        stepOneSays("Please enter your email")
        fillStepOne(login)
        // Nine digits, one short of ten.
        type(login, R.id.edt_mobile, "912345678")
        stepOneSays("Please enter 10 digit mobile no")
        fillStepOne(login)
        // Six characters, below eight; both fields match, so only the length rule can fire.
        type(login, R.id.edt_password, "short1")
        type(login, R.id.edtConfirm_pass, "short1")
        stepOneSays("Please enter 8 digit password")
        fillStepOne(login)
        type(login, R.id.edtConfirm_pass, "other-pass")
        stepOneSays("Password & confirm password must match")

        fillStepOne(login)
        click(login, R.id.forgot_txt_proced)
        fillStepTwo(login)
        // Five digits; the test expects the zipcode message and no seller on the shop.
        type(login, R.id.shop_zip_edt, "39500")
        click(login, R.id.last_step)
        assertTrue(texts(login).contains("Please enter your valid zipcode"))
        assertTrue(shop.sellers.isEmpty())
    }

    @Test
    fun signUpWithATakenEmailShowsTheShopsMessage() {
        // Same email as fillStepOne's default, so the sign-up collides with it.
        register(email = "ravi@shop.in")
        val login = start()
        click(login, R.id.create_acc_txt1)
        fillStepOne(login)
        click(login, R.id.forgot_txt_proced)
        fillStepTwo(login)
        click(login, R.id.last_step)
        // The text comes from the shop's error reply, and the seller count stays at the one made
        // by register().
        assertTrue(texts(login).contains("The email has already been taken"))
        assertEquals(1, shop.sellers.size)
    }

    @Test
    fun forgotPasswordShowsTheShopsAnswer() {
        register()
        val login = start()
        // Switches the login screen to its forgot-password form.
        click(login, R.id.forgot_txt)
        click(login, R.id.forgot_pass_btn)
        assertTrue(texts(login).contains("Please enter your email"))

        type(login, R.id.edtforemail, "asha@shop.in")
        click(login, R.id.forgot_pass_btn)
        assertTrue(texts(login).contains("We have emailed your password reset link to asha@shop.in"))

        // The shop answers an unknown email with an error text, and the test expects that text on
        // screen.
        type(login, R.id.edtforemail, "nobody@shop.in")
        click(login, R.id.forgot_pass_btn)
        assertTrue(texts(login).contains("We can't find a seller with that email"))
    }

    @Test
    fun leavingWhileTheShopAnswersClosesTheScreenQuietly() {
        register()
        val forgot = launch(LoginAct::class.java)
        click(forgot, R.id.forgot_txt)
        type(forgot, R.id.edtforemail, "asha@shop.in")
        // performClick without settle, so the request is still under way when the screen is
        // destroyed on the next line.
        forgot.findViewById<View>(R.id.forgot_pass_btn).performClick()
        lifecycle(forgot).pause().stop().destroy()
        // settle delivers the reply after onDestroy; the test passes only if handling it on the
        // closed screen doesn't throw.
        settle()

        val signUp = launch(LoginAct::class.java)
        click(signUp, R.id.create_acc_txt1)
        fillStepOne(signUp)
        click(signUp, R.id.forgot_txt_proced)
        fillStepTwo(signUp)
        signUp.findViewById<View>(R.id.last_step).performClick()
        lifecycle(signUp).pause().stop().destroy()
        settle()
        // The sign-up request still reached the shop although its screen closed before the reply.
        assertEquals("ravi@shop.in", shop.sellers.last().email)
    }

    @Test
    fun logoutDropsTheTokenOnlyAfterYes() {
        register()
        val home = logIn()
        val token = Prefrence(context).authToken
        // Picks logout from the drawer menu, which is expected to open a confirmation dialog that
        // answer() then presses.
        val logout = { home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0) }

        logout()
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Cancel keeps the saved token, and the shop still holds it.
        assertEquals(token, Prefrence(context).authToken)
        assertTrue(shop.tokens.containsKey(token))

        logout()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Yes revokes the token on the shop, clears it from preferences, starts LoginAct and
        // leaves the drawer closed.
        assertFalse(shop.tokens.containsKey(token))
        assertNull(Prefrence(context).authToken)
        assertEquals(LoginAct::class.java, next(home).javaClass)
        assertFalse(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(android.view.Gravity.START))
    }
}
