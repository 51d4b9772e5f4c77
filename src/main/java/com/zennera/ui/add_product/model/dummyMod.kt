/*
 * Holds a success value, a message and a nested product record, with every field in both classes
 * typed as a String.
 */
package com.zennera.ui.add_product.model

data class dummyMod(
        val success: String,
        val message: String,
        val result: UplodImage
) {

    /**
     * Numeric-looking fields such as price, sale_price and quantity are Strings, so reading them
     * as numbers needs explicit parsing.
     */
    data class UplodImage(
        val name: String,
        val shop_id: String,
        val description: String,
        val sku: String,
        val image: String,
        val sale_price: String,
        val price: String,
        val quantity: String,
        val status: String,
        val updated_at: String,
        val id: String
    )
}
