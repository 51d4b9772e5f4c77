/*
 * Models a product detail reply: name, pricing, quantity, image and a category list.
 */
package com.zennera.ui.EditProduct.response

data class getProductDetailMod(
    val success: String,
    val message: String,
    val result: ProductDetail
){
    /**
     * Price and quantity are strings, so numeric use needs parsing; sku, sale_price and
     * description default to null.
     */
    class ProductDetail( val name: String,
                         val sku: String?=null,
                         val price: String,
                         val sale_price: String?=null,
                         val description: String?=null,
                         val quantity: String,
                         val image: String,
                         val default_categories: String,
                         val product_categories: ArrayList<ProdCate>
    ){
        /**
         * selected is this file's only var, so it can change after construction.
         */
        class ProdCate( val id: String,val path: String,var selected: Boolean)
    }
}
