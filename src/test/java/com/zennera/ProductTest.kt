/*
 * Tests the product list, the add form and the edit form. Each test registers and logs in, then
 * either adds products through the API and launches a screen directly, or reaches the list through
 * the drawer. Categories are ticked in the form's dialog, and images are picked from
 * MediaStoreFake, which is installed before each test with storage permission granted. Assertions
 * read the laid-out list rows, the form fields and started intents, and check the shop's stored
 * products, categories and images.
 */
package com.zennera

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Paint
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.add_product.AddProduct
import com.zennera.ui.product_listing.ProductListing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProductTest : AppTestBase() {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun phone() {
        MediaStoreFake.install()
        grantStorage()
    }

    /**
     * Opens the list through the drawer with no products added, so it starts empty.
     */
    private fun productList(): Activity {
        register()
        val home = logIn()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.prod_listing, 0)
        return next(home)
    }

    /**
     * Returns the TextView itself, so tests can check its text, flags or visibility.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)

    /**
     * Lays out the list and returns its rows in screen order.
     */
    private fun listed(list: Activity) = rows(list.findViewById(R.id.product_recy))

    @Test
    fun listShowsEachProductWithItsPricesOrTheEmptyNote() {
        register()
        logIn()
        addProduct("Cotton shirt", "25")
        addProduct("Silk saree", "120", salePrice = "100")
        val list = launch(ProductListing::class.java)
        // Destructuring as (saree, shirt) checks that the newer product is listed first.
        val (saree, shirt) = listed(list)
        assertEquals("Silk saree", saree.text(R.id.prod_title).text.toString())
        // The second line shows the product's updated_at exactly as the shop stored it.
        assertEquals(shop.products.values.last().fields.get("updated_at").asString, saree.text(R.id.prod_desc).text.toString())
        // Prices show with two decimals: 120 becomes 120.00.
        assertEquals("र 120.00", saree.text(R.id.prod_price).text.toString())
        assertEquals("र 100.00", saree.text(R.id.prod_sale_price).text.toString())
        // With a sale price, the regular price is struck through.
        assertTrue(saree.text(R.id.prod_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Without one, the sale view is hidden and the price stays plain.
        assertEquals(View.GONE, shirt.text(R.id.prod_sale_price).visibility)
        assertTrue(shirt.text(R.id.prod_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG == 0)
        assertEquals(View.GONE, list.findViewById<View>(R.id.no_product).visibility)

        click(shirt, R.id.prod_edit)
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(EditProduct::class.java.name, edit.component!!.className)
        // The edit intent carries the shirt's id in item_id; the shirt was added first.
        assertEquals(shop.products.values.first().id, edit.getStringExtra("item_id"))
    }

    @Test
    fun anEmptyListShowsTheNoteAndBothAddButtonsOpenTheForm() {
        val list = productList()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.no_product).visibility)
        // Both add buttons must open the same form.
        for (button in listOf(R.id.addProduct, R.id.img_add_cir)) {
            click(list, button)
            assertEquals(AddProduct::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun deleteAsksFirstAndOnlyDeleteRemovesTheProduct() {
        register()
        logIn()
        addProduct("Cotton shirt", "25")
        val list = launch(ProductListing::class.java)
        click(listed(list)[0], R.id.prod_del)
        // Cancel leaves the product on the shop.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, shop.products.size)

        click(listed(list)[0], R.id.prod_del)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shop.products.isEmpty())
        // After Yes, both the shop and the list are empty, and the note shows.
        assertTrue(listed(list).isEmpty())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.no_product).visibility)
    }

    /** Ticks the named categories in the category dialog and closes it. */
    private fun chooseCategories(activity: Activity, vararg paths: String) {
        // AddProduct and EditProduct open the dialog from different fields.
        click(activity, if (activity is AddProduct) R.id.product_cat else R.id.edt_product_cat)
        val dialog = ShadowDialog.getLatestDialog()
        for (row in rows(dialog.findViewById<RecyclerView>(R.id.cat_recy))) {
            val box = row.findViewById<CheckBox>(R.id.chk_add_prod)
            // Clicks a box only when its ticked state differs from whether its label is in paths,
            // so each row ends ticked exactly for the given labels, whatever state it started in.
            if ((row.text(R.id.txt_add_prod).text.toString() in paths) != box.isChecked) box.performClick()
        }
        // Closing through img_dial_arr is expected to write the choice into the form's field.
        dialog.findViewById<View>(R.id.img_dial_arr).performClick()
    }

    @Test
    fun addProductUploadsTheImageCreatesItAndOpensItsEditor() {
        register()
        logIn()
        val form = launch(AddProduct::class.java)
        chooseCategories(form, "Clothing", "Footwear")
        // Labels are joined with commas and no spaces.
        assertEquals("Clothing,Footwear", form.findViewById<TextView>(R.id.product_cat).text.toString())

        click(form, R.id.choose_img)
        val empty = MediaStoreFake.image(folder.root)
        // File "1" is emptied after its URI was made, so this pick reads no bytes and is refused
        // with a message.
        MediaStoreFake.files.getValue("1").writeBytes(ByteArray(0))
        pick(form, empty)
        assertTrue(texts(form).contains("Please choose an image"))
        click(form, R.id.choose_img)
        pick(form, MediaStoreFake.image(folder.root))
        // single(): the refused pick put nothing on the shop; only the second image is stored.
        val image = shop.images.keys.single()

        type(form, R.id.add_prod_name, "Leather sandal")
        type(form, R.id.add_prod_sku, "SND-1")
        type(form, R.id.add_prod, "499")
        type(form, R.id.add_prod_sale, "450")
        type(form, R.id.add_prod_quant, "12")
        type(form, R.id.add_prod_desc, "Hand made")
        click(form, R.id.img_add_prodd)

        val product = shop.products.values.single()
        assertEquals("Leather sandal", product.fields.get("name").asString)
        assertEquals("SND-1", product.fields.get("sku").asString)
        // Prices are stored with two decimals, while quantity is stored as typed.
        assertEquals("499.00", product.fields.get("price").asString)
        assertEquals("450.00", product.fields.get("sale_price").asString)
        assertEquals("12", product.fields.get("quantity").asString)
        assertEquals("Hand made", product.fields.get("description").asString)
        assertEquals(image, product.fields.get("image").asString)
        // The two ticked labels are stored as category ids 1 and 4.
        assertEquals(listOf("1", "4"), product.categories)
        val editor = shadowOf(form).nextStartedActivity
        assertEquals(EditProduct::class.java.name, editor.component!!.className)
        assertEquals(product.id, editor.getStringExtra("item_id"))
        // Saving opens the new product's editor and finishes the form.
        assertTrue(form.isFinishing)
    }

    @Test
    fun addProductChecksNameThenPriceThenQuantityAndDiscardCloses() {
        register()
        logIn()
        val form = launch(AddProduct::class.java)
        // Clicks save and expects the message; the order of rules is name, then price, then
        // quantity.
        fun says(message: String) {
            click(form, R.id.img_add_prodd)
            assertTrue(message, texts(form).contains(message))
        }
        // One character, below the two-character minimum.
        type(form, R.id.add_prod_name, "S")
        says("Please enter product name (min 2 characters)")
        type(form, R.id.add_prod_name, "Sandal")
        says("Please enter price")
        type(form, R.id.add_prod, "499")
        says("Please enter quantity")
        // None of the refused saves reached the shop.
        assertTrue(shop.products.isEmpty())

        click(form, R.id.img_cancel)
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Discard asks first; Cancel keeps the form open.
        assertFalse(form.isFinishing)
        click(form, R.id.img_cancel)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(form.isFinishing)
    }

    @Test
    fun editProductLoadsTheFormAndUpdatesIt() {
        register()
        logIn()
        // Category id 2 is shown in the form by its path label.
        val id = addProduct("Cotton shirt", "25", salePrice = "20", quantity = "7", categories = "2")
        val intent = android.content.Intent(context, EditProduct::class.java).putExtra("item_id", id)
        val edit = launch(EditProduct::class.java, intent)
        assertEquals("Cotton shirt", edit.findViewById<EditText>(R.id.edit_prod_name).text.toString())
        assertEquals("25.00", edit.findViewById<EditText>(R.id.edit_prod).text.toString())
        assertEquals("20.00", edit.findViewById<EditText>(R.id.edit_prod_sale).text.toString())
        assertEquals("7", edit.findViewById<EditText>(R.id.edit_prod_quant).text.toString())
        assertEquals("Clothing > Men", edit.findViewById<EditText>(R.id.edt_product_cat).text.toString())

        chooseCategories(edit, "Clothing > Men", "Clothing > Women")
        assertEquals("Clothing > Men,Clothing > Women", edit.findViewById<EditText>(R.id.edt_product_cat).text.toString())
        click(edit, R.id.img_edit_prod)
        pick(edit, MediaStoreFake.image(folder.root))
        type(edit, R.id.edit_prod_name, "Linen shirt")
        // A cleared sale price is expected to be saved as 0.00.
        type(edit, R.id.edit_prod_sale, "")
        type(edit, R.id.edit_prod_sku, "LS-2")
        click(edit, R.id.update_info)

        val product = shop.products.getValue(id)
        assertEquals("Linen shirt", product.fields.get("name").asString)
        assertEquals("LS-2", product.fields.get("sku").asString)
        assertEquals("0.00", product.fields.get("sale_price").asString)
        // The newly picked image is the only one on the shop, and the product now points to it.
        assertEquals(shop.images.keys.single(), product.fields.get("image").asString)
        // The two ticked paths are stored as ids 2 and 3.
        assertEquals(listOf("2", "3"), product.categories)
        assertEquals("Product updated successfully", toast())

        type(edit, R.id.edit_prod_quant, "")
        click(edit, R.id.update_info)
        assertTrue(texts(edit).contains("Please enter quantity"))
        // An empty quantity is refused, and the shop keeps the earlier 7.
        assertEquals("7", shop.products.getValue(id).fields.get("quantity").asString)
    }
}
