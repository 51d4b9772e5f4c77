/*
 * Nested data classes model a profile reply: a success value and message wrapping one result with
 * personal details and a single shop.
 */
package com.zennera.ui.profile

/**
 * Only success is nullable; every other field, nested ones included, is declared non-null.
 */
data class profileModel(
    val success: String?,
    val message: String,
    val result: ProfileResult
) {
    data class ProfileResult(
        val id: String,
        val first_name: String,
        val last_name: String,
        val email: String,
        val telephone: String,
        val shop: ShopDetail
    ) {
        data class ShopDetail(
            val id: String,
            val name: String,
            val address: String,
            val city: String,
            val state: String,
            val tehsil: String,
            val district: String,
            val zip: String
        )
    }
}
