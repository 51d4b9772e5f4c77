/*
 * Shows a list of image URIs, inflating an images_layout row per item and loading each row's image
 * directly from its URI.
 */
package com.zennera.ui.addGalleryImages.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R

import java.util.ArrayList

class uploadadp(val items: ArrayList<Uri>, val context: Context) : RecyclerView.Adapter<ViewHolderr>(){

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderr {
        return ViewHolderr(LayoutInflater.from(context).inflate(R.layout.images_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolderr, position: Int) {
        // Every bound row hides its delete icon, so rows from this adapter only display images and
        // give no delete control.
        holder.img_gallery_del.visibility = View.GONE
        holder.img_gallery.setImageURI(items[position])
    }

}
