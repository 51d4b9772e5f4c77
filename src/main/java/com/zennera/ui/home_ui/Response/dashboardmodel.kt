/*
 * Holds a dashboard reply: a success flag and message wrapping product, cart and favourite counts,
 * cart total and latest items, all as strings.
 */
package com.zennera.ui.home_ui.Response

data class dashboardmodel(val success: String,
                                val message: String,
                                val result: Dashboard) {

    class Dashboard(val product_count:String,
                    val cart_products:String,
                    val shop_fav_count:String,
                    val cart_total_amount:String,
                    val latest_cart_items:ArrayList<String>)


}
