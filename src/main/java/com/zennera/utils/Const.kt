/*
 * Groups three distinct compile-time integer constants, inlined wherever they are referenced.
 */
package com.zennera.utils

object Const {
    const val STORAGE_PERMISSION = 123
    const val UPLOAD_SINGLE = 101
    const val UPLOAD_MULTIPLE = 102
}
