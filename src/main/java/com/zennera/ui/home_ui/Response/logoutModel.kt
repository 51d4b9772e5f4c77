/*
 * Holds a logout reply as three plain strings: success flag, message and result.
 */
package com.zennera.ui.home_ui.Response

class logoutModel(val success:String,
                            val message:String,
                            val result:String)
