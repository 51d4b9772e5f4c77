/*
 * Shows a product's gallery images in a grid of rows, each with a delete icon that hands the image
 * id to EditProduct.deleteIamgeDialog.
 */
package com.zennera.ui.EditProduct.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.zennera.R
import com.zennera.ui.EditProduct.EditProduct
import com.zennera.ui.EditProduct.response.GalleryListingRes

import java.util.ArrayList

class MultiImgAdp(val items: ArrayList<GalleryListingRes.GalleryLsting>, val context: Context) : RecyclerView.Adapter<ViewHolderr>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderr {
        val view = LayoutInflater.from(context).inflate(R.layout.images_layout, parent, false)
        return ViewHolderr(view)
    }

    override fun onBindViewHolder(holder: ViewHolderr, position: Int) {

        // A null or empty image path shows the static placeholder without starting a load.
        if(items.get(position).image.isNullOrEmpty()){
            holder.img_gallery?.setImageResource(R.drawable.ic_placeholder)
        }
        else{
            // Picasso shows ic_loading while the image loads and ic_error_loading if it fails, and
            // fit scales it to the view's measured size.
            Picasso.with(context)
                ?.load(items.get(position).image)
                ?.placeholder(R.drawable.ic_loading)
                ?.error(R.drawable.ic_error_loading)
                ?.fit()
                ?.into(holder.img_gallery)
        }
        // The !! throws if the layout lacks the delete view. The context must be an EditProduct,
        // and the id comes from the position captured at bind.
        holder.img_gallery_del!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                (context as EditProduct).deleteIamgeDialog(items.get(position).id)
            }
        })
    }
}
