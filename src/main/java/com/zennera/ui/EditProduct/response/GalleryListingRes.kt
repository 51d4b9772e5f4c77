/*
 * Models a gallery listing reply: a status, a message and image entries, each with id and
 * product_id.
 */
package com.zennera.ui.EditProduct.response

data class GalleryListingRes(
    val success: String,
    val message: String,
    val result: ArrayList<GalleryLsting>
){
    class GalleryLsting(
        val id: String,
        val product_id: String,
        val image: String)
}
