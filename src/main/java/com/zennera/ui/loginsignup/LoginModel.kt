/*
 * Login response body: a success flag, a message, and a result that holds the token.
 */
package com.zennera.ui.loginsignup

data class LoginModel(

        val success: String?,

        val message: String,

        val result: Result
) {
    data class Result(
            val token: String,
    )
}
