/*
 * Models the product list response: a success value and a message around a result holding the
 * current page and its products.
 */
package com.zennera.ui.product_listing.model

data class productListModel(
    val success:String,
    val message:String,
    val result:ResultArr
){
    class ResultArr(
        val current_page:String,
        val data:ArrayList<ProdListing>
    ){
        /**
         * Every field is text, so the adapter compares sale_price as a string.
         */
        class ProdListing(
            val id:String,
            val shop_id:String,
            val name:String,
            val description:String,
            val quantity:String,
            val image:String,
            val price:String,
            val sale_price:String,
            val updated_at:String
        )
    }
}
