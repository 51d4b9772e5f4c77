/*
 * Lists product categories with a checkbox each, writing every toggle back to the shared cat_list
 * and then notifying EditProduct.
 */
package com.zennera.ui.EditProduct.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.EditProduct.response.getProductDetailMod
import com.zennera.ui.add_product.adapter.ViewHolder

import java.util.ArrayList

/**
 * cat_list is held by reference, so the selected flags changed here are seen by whoever owns the
 * list.
 */
class EditProdAdapter(var cat_list: ArrayList<getProductDetailMod.ProductDetail.ProdCate>, val context: Context) : RecyclerView.Adapter<ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view:View=LayoutInflater.from(context).inflate(R.layout.choose_categeory,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cat_list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The path text is set only when the row layout provides that view.
        if (holder.txt_add_prod!=null){
            holder.txt_add_prod.setText(cat_list.get(position).path)
        }

        // Detach the listener of a recycled row so setting the state doesn't update another item
        holder.chk_add_prod.setOnCheckedChangeListener(null)
        // The checkbox is set from the model's selected flag while no listener is attached, so
        // this step fires no callback.
        if (cat_list.get(position).selected){
            holder.chk_add_prod.isChecked=true
        }else{
            holder.chk_add_prod.isChecked=false
        }

        // This uses the position captured at bind time. The context must be an EditProduct, or the
        // cast throws. getSelectedcheck runs after every change, in both directions.
        holder.chk_add_prod.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                if (b){
                    cat_list.get(position).selected=true
                    (context as EditProduct).getSelectedcheck()
                }else{
                    cat_list.get(position).selected=false
                    (context as EditProduct).getSelectedcheck()
                }
            }
        })

    }
}
