/*
 * Fills one product row per list entry: it inflates the row layout, shows the name, the update
 * time and the price, marks a sale, loads the image with Picasso, and wires the delete and edit
 * buttons. Delete passes the entry's id to the hosting ProductListing's openDialog. Edit starts
 * EditProduct with that id.
 */
package com.zennera.ui.product_listing.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.zennera.R
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.product_listing.ProductListing
import com.zennera.ui.product_listing.model.productListModel

/**
 * Rows read items by index on every bind, and the row count is the list size, so any change to the
 * list must be reported to the adapter before rows refresh.
 */
class ProductListingadp(val items:ArrayList<productListModel.ResultArr.ProdListing>,
                        val context:Context):RecyclerView.Adapter<ViewHolder>(), View.OnClickListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // The parent is passed so the layout's params apply, but attachToRoot is false because the
        // RecyclerView adds the row itself.
        val v = LayoutInflater.from(context).inflate(R.layout.product_listing, parent, false)
        return ViewHolder(v)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.viewpostbtnid ->{

            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.prod_title.text=""+items[position].name
        holder.prod_desc.text=items[position].updated_at


        // Only the exact text "0.00" means no sale; for example, sale_price "499.00" shows the
        // sale price and strikes out the regular price.
        if(!items[position].sale_price.isNullOrEmpty()){
            if(items[position].sale_price.equals("0.00")){
                holder.prod_sale_price.visibility=View.GONE
                // The strike flag is removed explicitly because a recycled row may still carry it
                // from an entry that was on sale.
                holder.prod_price.paintFlags =holder.prod_price.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            else{
                holder.prod_sale_price.visibility=View.VISIBLE
                holder.prod_sale_price.text="र "+items[position].sale_price
                holder.prod_price.paintFlags =holder.prod_price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG;
            }
        }else{
            holder.prod_sale_price.visibility=View.GONE
            holder.prod_price.paintFlags =holder.prod_price.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        // The regular price is shown in every case; only its strike-through depends on the sale.
        holder.prod_price.text="र "+items[position].price

        // A null or empty image skips Picasso and shows the static placeholder, once the recycled
        // row's pending load is cancelled.
        if (items[position].image.isNullOrEmpty()) {
            Picasso.with(context).cancelRequest(holder.prod_img)
            holder.prod_img.setImageResource(R.drawable.ic_placeholder)


        }
        else {
            // Shows ic_loading while the image loads and ic_error_loading if it fails; fit()
            // scales the image to the view's measured size.
            Picasso.with(context)
                .load(items[position].image)
                .placeholder(R.drawable.ic_loading)
                .error(R.drawable.ic_error_loading)
                .fit()
                .into(holder.prod_img)
        }

        // The context must be a ProductListing, or a tap throws ClassCastException; each bind
        // replaces the previous listener with one for the current entry.
        holder.prod_del.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                (context as ProductListing).openDialog(items[position].id)
            }

        })

        holder.prod_edit.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(context, EditProduct::class.java)
                // The product id goes into the intent under the key "item_id".
                intent.putExtra("item_id",items[position].id)
                context.startActivity(intent)
            }

        })
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
