/*
 * Keeps one auth token string in the app's default SharedPreferences; saving and reading share one
 * file-level key, and each call looks up the preferences through the application context.
 */
package com.zennera.prefrence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefrence(context: Context) {
private val appContext = context.applicationContext
private fun getPrefrence() : SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(appContext)
/**
 * Uses the same key that authToken reads; apply() writes to disk asynchronously.
 */
fun saveAuthToken(token: String)  = getPrefrence().edit().putString(
    authTokenKey,token
).apply()

    /**
     * Returns null until a token is saved, and again after a clear.
     */
    val authToken: String? get() = getPrefrence().getString(
        authTokenKey,null)
    /**
     * Clears every key in the default preferences, not only the token.
     */
    fun deleteAllPrefrence() = getPrefrence().edit().clear().apply()
}

private val authTokenKey = "auth_token"
private val prefrence_editor : SharedPreferences.Editor? = null
