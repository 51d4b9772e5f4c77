/*
 * Lists variations, each with id and price strings and a variant left as an untyped Gson
 * JsonObject.
 */
package com.zennera.ui.EditProduct.response

import com.google.gson.JsonObject

data class VariationListResponse(
    val success: String,
    val message: String,
    val result: ArrayList<VariationList>
){
    class VariationList (val id: String, val price: String, val variant: JsonObject)
}
