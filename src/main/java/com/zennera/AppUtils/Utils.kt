/*
 * Extension helpers for common UI chores: a long Toast, showing or hiding a ProgressBar, a long
 * Snackbar whose Ok action dismisses it, and a FragmentManager transaction that commits once the
 * caller's block has run.
 */
package com.zennera.AppUtils

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar

//this is for common Toast
fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

//for progress bar
fun ProgressBar.show() {
    this.visibility = View.VISIBLE
}

fun ProgressBar.hide() {
    this.visibility = View.GONE
}

//the same helpers called with the view as an argument
@JvmName("showBar")
fun show(bar: ProgressBar) = bar.show()

/**
 * Each JvmName gives the wrapper a JVM name apart from its extension twin, which compiles to the
 * same static signature and would otherwise clash.
 */
@JvmName("hideBar")
fun hide(bar: ProgressBar) = bar.hide()

@JvmName("snackbarOn")
fun snackbar(view: View, message: String) = view.snackbar(message)

fun View.snackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).also { snackbar ->
        snackbar.setAction("Ok") {
            snackbar.dismiss()
        }
    }.show()
}

inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = this.beginTransaction()
    fragmentTransaction.func()
    // commit() runs only after func, so every operation the block adds is queued first; commit
    // schedules the transaction rather than applying it at once.
    fragmentTransaction.commit()

}
