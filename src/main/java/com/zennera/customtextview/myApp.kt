/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package com.zennera.customtextview

import android.app.Application

class myApp : Application() {

    override fun onCreate() {
        super.onCreate()
    }

}
