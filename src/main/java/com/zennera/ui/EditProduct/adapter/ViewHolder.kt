/*
 * Caches the title, price, delete and edit views of one variation row, which VariationListAdp
 * binds per item.
 */
package com.zennera.ui.EditProduct.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R

/**
 * A lookup yields null if the inflated layout lacks that id.
 */
class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView){
    val var_title = itemView.findViewById<TextView>(R.id.var_title)
    val var_price=itemView.findViewById<TextView>(R.id.var_price)
    val var_del=itemView.findViewById<LinearLayout>(R.id.var_del)
    val var_edit=itemView.findViewById<LinearLayout>(R.id.var_edit)
}
