package com.zennera.prefrence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefrence(context: Context) {
private val appContext = context.applicationContext
private fun getPrefrence() : SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(appContext)
/**
 * Uses the same key that getLastSavedAt reads; apply() writes to disk asynchronously.
 */
fun savelastSavedAt(savedAt: String)  = getPrefrence().edit().putString(
    authToken,savedAt
).apply()

    fun getLastSavedAt() : String? = getPrefrence().getString(
        authToken,null)
    @get:JvmName("lastSavedAt")
    val lastSavedAt: String? get() = getLastSavedAt()
    /**
     * Clears every key in the default preferences file.
     */
    fun deleteAllPrefrence() = getPrefrence().edit().clear().apply()
}

private val authToken = "auth_token"
private val prefrence_editor : SharedPreferences.Editor? = null
