/*
 * Tests the product gallery in EditProduct and the UploadGalleryImages screen. Each test
 * registers, logs in, adds a product and may put images in its gallery through ApiClient, then
 * opens the editor for that product and clicks gallery_lt. Picked images come from MediaStoreFake,
 * which is installed before each test with storage permission granted, and whose files live in a
 * TemporaryFolder the rule removes afterwards. Results are read from shop.gallery, shop.images and
 * the rows of the laid-out grid.
 */
package com.zennera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import com.zennera.network.retrofitAPi.ApiClient
import com.zennera.prefrence.Prefrence
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.addGalleryImages.UploadGalleryImages
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class GalleryTest : AppTestBase() {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var productId: String

    @Before
    fun phone() {
        MediaStoreFake.install()
        grantStorage()
    }

    /**
     * images uploads that many three-byte bodies straight to the shop before the editor opens, so
     * the gallery is already filled on load; the new product's id is kept in productId for the
     * intent.
     */
    private fun editor(images: Int = 0): EditProduct {
        register()
        logIn()
        productId = addProduct("Cotton shirt", "25")
        repeat(images) {
            val image = RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3))
            ApiClient.getClient.uploadGalleryImages(image, "Bearer ${Prefrence(context).authToken}", productId).execute()
        }
        // The product id goes in the item_id extra, the same extra the product list puts on the
        // intent that opens the editor.
        val edit = launch(EditProduct::class.java, Intent(context, EditProduct::class.java).putExtra("item_id", productId))
        click(edit, R.id.gallery_lt)
        return edit
    }

    private fun grid(edit: Activity) = rows(edit.findViewById(R.id.gallery_recy))

    @Test
    fun galleryListsTheImagesAndDeletesOneAfterDelete() {
        val edit = editor(images = 2)
        // The empty note is hidden while the gallery has images.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.note_txt1).visibility)
        assertEquals(2, grid(edit).size)

        click(grid(edit)[0], R.id.img_gallery_del)
        // The delete button asks first; Cancel leaves both images on the shop.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, shop.gallery.size)
        click(grid(edit)[0], R.id.img_gallery_del)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, shop.gallery.size)
        assertEquals(1, grid(edit).size)

        click(grid(edit)[0], R.id.img_gallery_del)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Deleting the last image shows the empty note again.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.note_txt1).visibility)
    }

    @Test
    fun uploadScreenPreviewsSeveralImagesUploadsThemAndTheGalleryListsThem() {
        val edit = editor()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.note_txt1).visibility)
        click(edit, R.id.gallery_upload)
        // The editor starts the upload screen for a result. Launching it with the same intent, and
        // later handing its result back, plays both halves of that exchange.
        val request = shadowOf(edit).nextStartedActivityForResult
        val upload = launch(UploadGalleryImages::class.java, request.intent)

        // With nothing picked, uploading sends nothing and the screen stays open.
        click(upload, R.id.btnUpload)
        assertTrue(shop.gallery.isEmpty())
        assertFalse(upload.isFinishing)

        click(upload, R.id.btnChoose)
        // One document URI and one media URI, so both forms are read. pick() delivers two or more
        // images as ClipData.
        pick(upload, MediaStoreFake.image(folder.root, document = true), MediaStoreFake.image(folder.root))
        assertEquals(2, rows(upload.findViewById(R.id.upload_multi_recy)).size)
        click(upload, R.id.btnUpload)
        assertEquals(2, shop.gallery.size)
        assertTrue(upload.isFinishing)

        // Hands the upload screen's result code and intent to the editor, which is expected to
        // reload its gallery.
        shadowOf(edit).receiveResult(request.intent, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
        settle()
        assertEquals(2, grid(edit).size)
    }

    @Test
    fun uploadScreenStaysWithTheShopsReasonWhenOneImageFails() {
        val edit = editor()
        click(edit, R.id.gallery_upload)
        val upload = launch(UploadGalleryImages::class.java, shadowOf(edit).nextStartedActivityForResult.intent)
        click(upload, R.id.btnChoose)
        val empty = MediaStoreFake.image(folder.root, document = true)
        // install() cleared the map, so the first picked file has id "1"; emptying it after its
        // URI was made makes that upload fail while the second one goes through.
        MediaStoreFake.files.getValue("1").writeBytes(ByteArray(0))
        pick(upload, empty, MediaStoreFake.image(folder.root, document = true))
        click(upload, R.id.btnUpload)
        assertEquals(1, shop.gallery.size)
        assertFalse(upload.isFinishing)
        // Only one image reached the shop, and the screen stays open showing the reason.
        assertTrue(texts(upload).contains("Please choose an image"))
    }

    @Test
    fun uploadScreenTakesASingleImageToo() {
        val edit = editor()
        click(edit, R.id.gallery_upload)
        val upload = launch(UploadGalleryImages::class.java, shadowOf(edit).nextStartedActivityForResult.intent)
        click(upload, R.id.btnChoose)
        // A single image comes back in the intent's data, not in ClipData.
        pick(upload, MediaStoreFake.image(folder.root, document = true))
        assertEquals(1, rows(upload.findViewById(R.id.upload_multi_recy)).size)
        click(upload, R.id.btnUpload)
        // The bytes the shop stored for the one gallery image must equal the picked file's bytes.
        assertEquals(MediaStoreFake.files.getValue("1").readBytes().toList(), shop.images.getValue(shop.gallery.values.single().image).bytes.toList())
    }

    @Test
    fun editorsUploadButtonPicksUploadsAndReloadsTheGallery() {
        val edit = editor()
        // The editor's own upload button picks and uploads in place, without the upload screen.
        click(edit, R.id.upload)
        pick(edit, MediaStoreFake.image(folder.root, document = true), MediaStoreFake.image(folder.root))
        assertEquals(2, shop.gallery.size)
        assertEquals(2, grid(edit).size)

        // below Android 6 no permission is asked for, so the chooser opens at once
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        // The finally sets SDK_INT to VANILLA_ICE_CREAM even if the click throws, so later code
        // isn't left at the older level.
        try {
            click(edit, R.id.upload)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // With no permission request, the chooser is the next activity started for a result.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(edit).nextStartedActivityForResult.intent.action)
    }
}
