/*
 * Tests HomeAct: the dashboard's figures and cart rows, the drawer and add button, and the profile
 * and change-password forms shown inside it. Data is put on the shop directly or through
 * addProduct; HomeAct is then opened fresh or through logIn, and each assertion reads views after
 * settle has let requests return. The last test leaves the profile while its request is under way,
 * to check that the screen closes without failing.
 */
package com.zennera

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.ui.add_product.AddProduct
import com.zennera.ui.home_ui.HomeAct
import com.zennera.ui.product_listing.ProductListing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTestBase() {

    /**
     * Reads a TextView's text as a plain String.
     */
    private fun HomeAct.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardShowsTheSellersFiguresAndLatestCartItems() {
        register()
        logIn()
        val shirt = addProduct("Cotton shirt", "25.00")
        val saree = addProduct("Silk saree", "120.00", salePrice = "100.00")
        // Two shirts at 25.00 and one saree whose sale price is 100.00.
        shop.addCartLine(shirt, 2)
        shop.addCartLine(saree, 1)
        shop.addFavourite("asha@shop.in")

        val screen = Robolectric.buildActivity(HomeAct::class.java).setup()
        settle()
        val home = screen.get()
        assertEquals("Total Products: 2", home.text(R.id.total_prod))
        assertEquals("Favourites: 1", home.text(R.id.fav_shop))
        // Counts quantities, not lines: 2 + 1 = 3.
        assertEquals("Items In Cart: 3", home.text(R.id.item_cart))
        // The sale price is used where there is one: 2 × 25.00 + 1 × 100.00 = 150.00.
        assertEquals("Total Amount: \u0930 150.00", home.text(R.id.total_amount))
        val rows = home.findViewById<LinearLayout>(R.id.hm_parent)
        assertEquals(2, rows.childCount)
        // The newest cart line comes first, so the saree, added last, is row 0.
        assertEquals("Silk saree x 1 = 100.00", rows.getChildAt(0).findViewById<TextView>(R.id.txt_det).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.no_cart).visibility)

        screen.pause().resume() // back from another screen, the dashboard reloads
        settle()
        // Still two rows after the reload, so the rows are replaced rather than appended.
        assertEquals(2, rows.childCount)
        assertEquals("Cotton shirt x 2 = 50.00", rows.getChildAt(1).findViewById<TextView>(R.id.txt_det).text.toString())
    }

    @Test
    fun anEmptyCartShowsTheNote() {
        register()
        val home = logIn() as HomeAct
        assertEquals("Items In Cart: 0", home.text(R.id.item_cart))
        // No rows at all; the note takes their place.
        assertEquals(0, home.findViewById<LinearLayout>(R.id.hm_parent).childCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.no_cart).visibility)
    }

    @Test
    fun drawerAndAddButtonLeadOn() {
        register()
        val home = logIn()
        click(home, R.id.dashboard)
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        repeat(50) { // the slide runs frame by frame, as the screen draws
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            // computeScroll advances the slide one step after each 20 ms of looper time, 50 × 20
            // ms = 1 s in all.
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START))

        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.prod_listing, 0)
        // Only the started intent is checked; the list screen is not opened.
        assertEquals(ProductListing::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        click(home, R.id.floatbutton)
        assertEquals(AddProduct::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * Logs in, picks Profile in the drawer and settles, so the state list and the profile are
     * loaded into the fields before the test reads them.
     */
    private fun openProfile(): HomeAct {
        register()
        val home = logIn() as HomeAct
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.profile, 0)
        settle()
        return home
    }

    @Test
    fun profileLoadsIntoTheFieldsAndUpdates() {
        val home = openProfile()
        assertEquals("Welcome Asha Rao", home.text(R.id.welcome))
        assertEquals("Pune", home.text(R.id.prof_edt_city))
        assertEquals("411001", home.text(R.id.prof_shop_zip_edt))
        val state = home.findViewById<Spinner>(R.id.state_spinner_frg)
        assertEquals(shop.states.size, state.adapter.count)
        // The spinner holds every state and selects the one stored for the seller.
        assertEquals("Maharashtra", state.selectedItem)
        // The fields stay read-only until edit_info_txt is clicked.
        assertFalse(home.findViewById<EditText>(R.id.prof_edt_city).isEnabled)

        click(home, R.id.edit_info_txt)
        assertTrue(home.findViewById<EditText>(R.id.prof_edt_city).isEnabled)
        type(home, R.id.prof_edt_city, "Nashik")
        type(home, R.id.prof_edtshop_name, "Asha Handlooms")
        state.setSelection(shop.states.indexOf("Karnataka"))
        click(home, R.id.update_info_btn)

        // single(): the shop holds only the registered seller, whose shop object now carries the
        // edited name, city and state.
        val saved = shop.sellers.single().shop
        assertEquals("Nashik", saved.get("city").asString)
        assertEquals("Asha Handlooms", saved.get("name").asString)
        assertEquals("Karnataka", saved.get("state").asString)
        assertEquals("Nashik", home.text(R.id.prof_edt_city))
        assertEquals("Profile updated successfully", toast())

        click(home, R.id.img_back)
        // The back arrow starts HomeAct again instead of only closing the form.
        assertEquals(HomeAct::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun changePasswordKeepsTheRulesThenTheNewPasswordLogsIn() {
        val home = openProfile()
        click(home, R.id.change_pass_txt)
        val dialog = dialog()
        // shown defaults to the first dialog; once that one has closed, the last step passes the
        // newly opened dialog().
        fun update(password: String, confirm: String, shown: AlertDialog = dialog) {
            shown.findViewById<EditText>(R.id.edt_password)!!.setText(password)
            shown.findViewById<EditText>(R.id.edtConfirm_pass)!!.setText(confirm)
            shown.findViewById<View>(R.id.dialogUpdate)!!.performClick()
            settle()
        }
        // Seven characters, one below the minimum of eight.
        update("short12", "short12")
        assertEquals("Please enter password (minimum 8 characters", dialog.findViewById<TextView>(R.id.error_msg)!!.text.toString())
        assertTrue(dialog.isShowing)
        update("new-secret1", "new-secret2")
        assertEquals("Password & confirm password must match", dialog.findViewById<TextView>(R.id.error_msg)!!.text.toString())
        assertTrue(dialog.isShowing)

        update("new-secret1", "new-secret1")
        // After a valid pair, the dialog closes and the message shows on the home screen.
        assertFalse(dialog.isShowing)
        assertTrue(texts(home).contains("Password updated successfully"))
        // The shop reports success as the string "1", and it now refuses the old password.
        assertEquals("1", ApiClient.getClient.getLogin("asha@shop.in", "new-secret1").execute().body()?.success)
        assertFalse(ApiClient.getClient.getLogin("asha@shop.in", "secret123").execute().isSuccessful)

        shop.tokens.clear() // the session has ended on the shop, which refuses the change
        click(home, R.id.change_pass_txt)
        update("newer-secret1", "newer-secret1", dialog())
        // The shop's Unauthenticated text is shown, and the stored password stays the one set
        // above.
        assertTrue(texts(home).contains("Unauthenticated"))
        assertEquals("new-secret1", shop.sellers.single().password)
    }

    @Test
    fun leavingTheProfileWhileItLoadsClosesQuietly() {
        register()
        val home = logIn() as HomeAct
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.profile, 0)
        // the states come first; the screen is left once the profile itself is asked for
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        // Runs main-looper tasks one at a time instead of settle, so the loop stops as soon as the
        // progress bar shows, while the profile request is still out. The view can be null until
        // the profile is in place, and an idle looper means it is still waiting for a reply.
        while (home.findViewById<View?>(R.id.prof_progress_bar)?.visibility != View.VISIBLE) {
            check(System.currentTimeMillis() < end) { "the profile was not asked for" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        lifecycle(home).pause().stop().destroy()
        // The reply now reaches a destroyed screen; the test passes if handling it doesn't throw.
        settle()
    }
}
