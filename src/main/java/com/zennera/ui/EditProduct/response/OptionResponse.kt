/*
 * Wraps status and message around a result kept as a raw Gson JsonObject.
 */
package com.zennera.ui.EditProduct.response

import com.google.gson.JsonObject

data class OptionResponse(
    val success: String,
    val message: String,
    val result: JsonObject
)
