/*
 * Holds the states response: a success flag, a message and state strings.
 */
package com.zennera.ui.splash.model

data class states_model(
    val success: String,
    val message: String,
    val result: ArrayList<String>

)
