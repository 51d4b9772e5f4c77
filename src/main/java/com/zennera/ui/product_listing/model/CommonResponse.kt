/*
 * Pairs a success value with a message, both held as strings.
 */
package com.zennera.ui.product_listing.model

data class CommonResponse(
    val success:String,
    val message:String
)
