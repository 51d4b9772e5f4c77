/*
 * Lists categories, each with a checkbox that mirrors the isSelected flag of its Categeory in
 * cat_list; user toggles write back to that flag and then call getSelectedcheck on the hosting
 * AddProduct.
 */
package com.zennera.ui.add_product.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R
import com.zennera.ui.add_product.AddProduct
import com.zennera.ui.add_product.model.CategeoryModel

import java.util.ArrayList

class categeoryAdp(var cat_list : ArrayList<CategeoryModel.Categeory>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.choose_categeory,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {



        holder.txt_add_prod?.text =cat_list[position].path

        // a recycled holder still carries the listener of its previous item
        holder.chk_add_prod.setOnCheckedChangeListener(null)

        // The checked state is restored while no listener is attached, so rebinding a recycled row
        // neither rewrites the list nor calls AddProduct.
        if(cat_list[position].isSelected){
            holder.chk_add_prod.isChecked = true

        }else{
            holder.chk_add_prod.isChecked = false

        }


        // The flag is updated before getSelectedcheck runs, so it sees the new selection; the
        // context must be an AddProduct or the cast throws.
        holder.chk_add_prod.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

                if(isChecked){
                    cat_list[position].isSelected = true
                    (context as AddProduct).getSelectedcheck()

                }else{
                    cat_list[position].isSelected = false
                    (context as AddProduct).getSelectedcheck()

                }

            }
        })


    }

    override fun getItemCount(): Int {
        return cat_list.size
    }


}
