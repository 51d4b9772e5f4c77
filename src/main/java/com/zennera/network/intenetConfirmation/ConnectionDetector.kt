package com.zennera.network.intenetConfirmation

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the phone has a connected network before a request is sent.
 */
class ConnectionDetector {

    fun isConnectingToInternet(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivity?.activeNetworkInfo?.isConnected == true
    }
}
