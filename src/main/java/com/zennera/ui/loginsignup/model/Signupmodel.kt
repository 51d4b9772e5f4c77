/*
 * Parsed signup reply: success flag, message, and a result holding the first name.
 */
package com.zennera.ui.loginsignup.model

data class Signupmodel (

   val success:String,
   val message:String,
   val result:SignResult

){
    data class SignResult(
        val first_name:String)
}
