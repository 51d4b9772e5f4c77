/*
 * Carries options and variation as two raw Gson JsonObjects beside the success and message fields.
 */
package com.zennera.ui.EditProduct.response

import com.google.gson.JsonObject

data class Variation_detailResponse(
    val success: String,
    val message: String,
    val result: VarResult
){
    class VarResult (val options: JsonObject, val variation: JsonObject)
}
