/*
 * Looks up each product row's views once, when the holder is created, so every later bind reuses
 * these references instead of searching the view tree again.
 */
package com.zennera.ui.product_listing.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R

class ViewHolder(view: View): RecyclerView.ViewHolder(view){
    val prod_title = itemView.findViewById<TextView>(R.id.prod_title)
    val prod_desc = itemView.findViewById<TextView>(R.id.prod_desc)
    val prod_img= itemView.findViewById<ImageView>(R.id.prod_img)
    val prod_price= itemView.findViewById<TextView>(R.id.prod_price)
    val prod_sale_price= itemView.findViewById<TextView>(R.id.prod_sale_price)
    /**
     * Delete and edit are LinearLayouts that the adapter uses as click targets.
     */
    val prod_del= itemView.findViewById<LinearLayout>(R.id.prod_del)
    val prod_edit= itemView.findViewById<LinearLayout>(R.id.prod_edit)

}
