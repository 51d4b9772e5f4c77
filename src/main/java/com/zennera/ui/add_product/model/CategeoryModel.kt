/*
 * Describes a category list response whose result entries carry an id, a path and a mutable
 * isSelected flag.
 */
package com.zennera.ui.add_product.model

import java.util.ArrayList

data class CategeoryModel(
    val success: String,
    val message: String,
    val `result`: ArrayList<Categeory>
) {
    data class Categeory(
        val id: String,
        val path: String,
        var isSelected : Boolean
    )
}
