/*
 * Holds success and message plus a result with image and image_url strings.
 */
package com.zennera.ui.add_product.model

data class ImageResponse(
    val success: String,
    val message: String,
    val `result`: ImageResult
) {
    class ImageResult(
        val image: String,
        val image_url: String
    )
}
