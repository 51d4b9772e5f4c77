/*
 * Caches the two image views of one gallery row, looked up once per inflated view instead of on
 * every bind.
 */
package com.zennera.ui.addGalleryImages.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zennera.R

class ViewHolderr(view:View) : RecyclerView.ViewHolder(view){

    val img_gallery = view.findViewById<ImageView>(R.id.img_gallery)
    val img_gallery_del = view.findViewById<ImageView>(R.id.img_gallery_del)


}
