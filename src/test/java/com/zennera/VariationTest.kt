/*
 * Drives the product editor's options and variations screens under Robolectric against the
 * in-memory shop object from AppTestBase. Every test first builds its state through editor(),
 * which calls register(), logIn() and addProduct(), can post Color and Size options through
 * ApiClient, and then launches EditProduct for that product. Each test then taps and types through
 * the views, reads toasts and dialog answers, and checks both what the screens show and what shop
 * recorded in options and variations. editor() sets productId, and variation() needs it for its
 * API path, so editor() has to run first.
 */
package com.zennera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonParser
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.EditVariation
import com.zennera.ui.variations.AddVariantAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VariationTest : AppTestBase() {

    /**
     * Set by each editor() call and read afterwards for API paths and for lookups in shop.
     */
    private lateinit var productId: String

    private fun editor(withOptions: Boolean = false): EditProduct {
        register()
        logIn()
        productId = addProduct("Cotton shirt", "25")
        if (withOptions) {
            // Color has two values and Size has three; the Size spinner in the add-variation test
            // counts those three entries.
            val body = JsonParser().parse("""{"product_option":[{"name":"Color","value":"Red,Blue"},{"name":"Size","value":"S,M,L"}]}""")
            // The Bearer token is the one Prefrence holds once logIn() has run.
            ApiClient.getClient.addOption("Bearer ${Prefrence(context).authToken}", productId, body.asJsonObject).execute()
        }
        // EditProduct is given the product through the "item_id" extra.
        return launch(EditProduct::class.java, Intent(context, EditProduct::class.java).putExtra("item_id", productId))
    }

    /**
     * One view per option row, in layout order; the destructuring in the first test relies on that
     * order.
     */
    private fun optionRows(edit: Activity) = edit.findViewById<LinearLayout>(R.id.parentLayout).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it) }
    }

    /**
     * Reads the text of an EditText found under this view, either a row or a window's decor view.
     */
    private fun View.field(id: Int) = findViewById<EditText>(id).text.toString()

    @Test
    fun optionRowsAreSavedAndComeBackAsRows() {
        val edit = editor()
        click(edit, R.id.option_lt)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.option_main).visibility)
        click(edit, R.id.add_var_float)
        // With no saved options, the add-variation button only shows this toast and starts no
        // screen.
        assertEquals("Please Add options First", toast())

        // Three empty rows are added; the third is deleted before upload, leaving two.
        repeat(3) { click(edit, R.id.create_dynam_img) }
        val (color, size, extra) = optionRows(edit)
        type(color, R.id.edt_option, "Color")
        // With the trailing comma, the value is saved as just Red and Blue, and later it shows
        // again as "Red,Blue".
        type(color, R.id.edt_value, "Red,Blue,")
        type(size, R.id.edt_option, "Size")
        type(size, R.id.edt_value, "S,M")
        click(extra, R.id.img_del)
        assertEquals(2, optionRows(edit).size)
        click(edit, R.id.upload_option)

        assertEquals(mapOf("Color" to listOf("Red", "Blue"), "Size" to listOf("S", "M")), shop.options[productId])
        val shown = optionRows(edit)
        assertEquals(listOf("Color", "Size"), shown.map { it.field(R.id.edt_option) })
        assertEquals(listOf("Red,Blue", "S,M"), shown.map { it.field(R.id.edt_value) })
        // The note is hidden once options are saved.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.note_txt).visibility)

        // Deleting the Size row and uploading again replaces the saved set, so only Color is left.
        click(shown[1], R.id.img_del)
        click(edit, R.id.upload_option)
        assertEquals(listOf("Color"), shop.options[productId]!!.keys.toList())

        click(edit, R.id.add_var_float)
        // Now that options exist, the button starts AddVariantAct for a result and passes the
        // product id under "itemid", not "item_id".
        val add = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(AddVariantAct::class.java.name, add.component!!.className)
        assertEquals(productId, add.getStringExtra("itemid"))
    }

    /**
     * Maps each child's label text to its Spinner in child order; if two labels match, the later
     * spinner wins.
     */
    private fun spinners(parent: ViewGroup) = (0 until parent.childCount).map { parent.getChildAt(it) }
        .associate { it.findViewById<TextView>(R.id.txtlabel).text.toString() to it.findViewById<Spinner>(R.id.spinner) }

    @Test
    fun addVariationNeedsPriceAndQuantityThenIsListedOnReturn() {
        val edit = editor(withOptions = true)
        click(edit, R.id.add_var_float)
        // Robolectric only records the started activity, so the test launches it by hand with the
        // same intent.
        val request = shadowOf(edit).nextStartedActivityForResult
        val add = launch(AddVariantAct::class.java, request.intent)
        val choices = spinners(add.findViewById(R.id.var_parent))
        assertEquals(listOf("Color", "Size"), choices.keys.toList())
        assertEquals(3, choices.getValue("Size").adapter.count)

        // Checks run price first, then quantity, and nothing is saved while either one fails.
        click(add, R.id.img_var_add_prodd)
        assertEquals("Please enter price", toast())
        type(add, R.id.var_price, "30")
        click(add, R.id.img_var_add_prodd)
        assertEquals("Please enter quantity", toast())
        assertTrue(shop.variations.isEmpty())

        // Index 1 of Color (Red, Blue) is Blue and index 2 of Size (S, M, L) is L, so the saved
        // variant is {"Color":"Blue","Size":"L"}.
        choices.getValue("Color").setSelection(1)
        choices.getValue("Size").setSelection(2)
        type(add, R.id.var_prod_quant, "4")
        type(add, R.id.var_prod_sku, "SH-BL-L")
        click(add, R.id.img_var_add_prodd)
        val saved = shop.variations.values.single().fields
        assertEquals("{\"Color\":\"Blue\",\"Size\":\"L\"}", saved.get("variant").toString())
        // The typed "30" comes back as "30.00".
        assertEquals("30.00", saved.get("price").asString)
        assertEquals("4", saved.get("quantity").asString)
        assertEquals("SH-BL-L", saved.get("sku").asString)

        // Pressing back finishes AddVariantAct, and its result is passed into EditProduct by hand;
        // settle() then lets the list load before rows are read.
        add.onBackPressed()
        shadowOf(edit).receiveResult(request.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        settle()
        val row = rows(edit.findViewById(R.id.variation_recy)).single()
        // The title puts one "name: value" line for each option.
        assertEquals("Color: Blue\nSize: L", row.findViewById<TextView>(R.id.var_title).text.toString())
    }

    /**
     * Posts a variation straight to the API with quantity 2 and an empty sku, then returns the
     * last key of shop.variations, counting on insertion order so that key is the one just added.
     */
    private fun variation(edit: EditProduct, color: String, size: String, price: String): String {
        val body = JsonParser().parse("""{"sku":"","price":"$price","quantity":"2","variant":{"Color":"$color","Size":"$size"}}""")
        ApiClient.getClient.updateVariation("Bearer ${Prefrence(context).authToken}", productId, body.asJsonObject).execute()
        return shop.variations.keys.last()
    }

    @Test
    fun variationsAreListedAndDeletedAfterDelete() {
        val edit = editor(withOptions = true)
        click(edit, R.id.variation_lt)
        // With no variations, the empty-state view is shown.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.prod_no_cart).visibility)

        variation(edit, "Red", "S", "28")
        // Tapping the tab again reloads the list, which now holds the posted variation.
        click(edit, R.id.variation_lt)
        val row = rows(edit.findViewById(R.id.variation_recy)).single()
        assertEquals("Color: Red\nSize: S", row.findViewById<TextView>(R.id.var_title).text.toString())
        assertEquals("Price: \u0930 28.00", row.findViewById<TextView>(R.id.var_price).text.toString())

        // The negative answer keeps the variation and the positive one deletes it, after which the
        // empty state returns and the list is hidden.
        click(row, R.id.var_del)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, shop.variations.size)
        click(row, R.id.var_del)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shop.variations.isEmpty())
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.prod_no_cart).visibility)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.variation_recy).visibility)
    }

    @Test
    fun editVariationStartsOnItsValuesAndUpdatesTheSameVariation() {
        val edit = editor(withOptions = true)
        variation(edit, "Red", "S", "28")
        val id = variation(edit, "Blue", "M", "31")
        click(edit, R.id.variation_lt)
        // Row 1 is Blue/M, the second variation posted, because rows keep creation order.
        click(rows(edit.findViewById(R.id.variation_recy))[1], R.id.var_edit)
        val screen = next(edit)
        assertEquals(EditVariation::class.java, screen.javaClass)

        val choices = spinners(screen.findViewById(R.id.var_edit_parent))
        // The edit screen opens with the variation's own values: Blue, M, 31.00 and quantity 2.
        assertEquals("Blue", choices.getValue("Color").selectedItem)
        assertEquals("M", choices.getValue("Size").selectedItem)
        assertEquals("31.00", screen.window.decorView.field(R.id.var_edit_price))
        assertEquals("2", screen.window.decorView.field(R.id.var_edit_prod_quant))

        // Size index 2 is L. The count stays at 2, so the save changed the existing variation id
        // instead of adding a new one.
        choices.getValue("Size").setSelection(2)
        type(screen, R.id.var_edit_price, "35")
        click(screen, R.id.img_var_edit_prodd)
        assertEquals(2, shop.variations.size)
        val saved = shop.variations.getValue(id).fields
        assertEquals("{\"Color\":\"Blue\",\"Size\":\"L\"}", saved.get("variant").toString())
        assertEquals("35.00", saved.get("price").asString)
        assertEquals("Variation updated successfully", toast())
    }
}
