/*
 * Holds the label and checkbox of one category row, found once when the row is inflated and reused
 * on every rebind.
 */
package com.zennera.ui.add_product.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R

class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {

    val txt_add_prod = view.findViewById<TextView>(R.id.txt_add_prod)
    val chk_add_prod = view.findViewById<CheckBox>(R.id.chk_add_prod)

}
