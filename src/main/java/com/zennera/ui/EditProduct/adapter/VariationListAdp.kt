/*
 * Lists product variations, showing each one's attributes as lines and its price. Delete asks
 * EditProduct.openDialog with the variation id, and edit opens EditVariation with that id as a
 * string extra.
 */
package com.zennera.ui.EditProduct.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonElement
import com.zennera.R
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.EditProduct.response.VariationListResponse
import com.zennera.ui.EditVariation

import java.util.ArrayList

class VariationListAdp(val items: ArrayList<VariationListResponse.VariationList>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.variation_listing,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty variant object leaves the title blank.
        var res_var_list=""
        // {"Color":"Red","Size":"M"} becomes "Color: Red\nSize: M". Non-string values keep their
        // JSON text, so 5 stays 5.
        items.get(position).variant.entrySet().forEach { arrayElement: Map.Entry<String, JsonElement> ->
            res_var_list+= arrayElement.key+ ": "+ arrayElement.value.toString()
                .removePrefix("\"")
                .removeSuffix("\"")+"\n"
        }
        // Dropping the final newline keeps the title from ending in an empty line.
        res_var_list=res_var_list .removeSuffix("\n")

        holder.var_title.setText(res_var_list)
        // The price is inserted as the model gives it, after a fixed prefix.
        holder.var_price.setText("Price: \u0930 ${items.get(position).price}")
        // The context must be an EditProduct for this cast. The id is the one at the position
        // captured at bind.
        holder.var_del.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                (context as EditProduct).openDialog(items.get(position).id)
            }
        })

        holder.var_edit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(context,EditVariation::class.java)
                // The id is sent as a string under the key itemid.
                intent.putExtra("itemid",items.get(position).id.toString())
                context.startActivity(intent)
            }
        })

    }

    override fun getItemCount(): Int {
        return items.size
    }
}
