/*
 * Keeps the auth token, the user's profile fields and the unit and language choices in the private
 * SharedPreferences file "session", behind one process-wide instance. init must run before get, or
 * get throws. saveLogin writes everything at sign-in, saveProfile rewrites only the editable
 * profile and preference fields, and clear wipes the whole file. Every write uses apply, so the
 * getters see new values at once while the disk write finishes in the background.
 */
package com.ixlaro.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Persists the auth token and the logged-in user's profile fields. */
class SessionStore private constructor(context: Context) {

    companion object {
        @Volatile private var instance: SessionStore? = null

        fun init(context: Context) {
            // Double-checked locking: only the first call creates the instance, and later calls,
            // even with another context, are ignored.
            if (instance == null) {
                synchronized(this) {
                    // Holding the application context keeps the long-lived singleton from
                    // retaining an Activity.
                    if (instance == null) instance = SessionStore(context.applicationContext)
                }
            }
        }

        fun get(): SessionStore =
            instance ?: throw IllegalStateException("SessionStore not initialized")
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString("token", null)

    /**
     * Reads 0 and empty strings when no login has been saved yet.
     */
    val userId: Int get() = prefs.getInt("user_id", 0)
    val userName: String get() = prefs.getString("user_name", "") ?: ""
    val userEmail: String get() = prefs.getString("user_email", "") ?: ""
    val userPhone: String get() = prefs.getString("user_phone", "") ?: ""
    val userCountry: String get() = prefs.getString("user_country", "") ?: ""
    val userCity: String get() = prefs.getString("user_city", "") ?: ""
    val isAdmin: Boolean get() = prefs.getBoolean("is_admin", false)

    /**
     * Falls back to "km" and "en" when the keys were never written or were cleared.
     */
    val unitSystem: String get() = prefs.getString("unit_system", "km") ?: "km"
    val language: String get() = prefs.getString("language", "en") ?: "en"

    fun saveLogin(token: String, user: JSONObject) {
        prefs.edit()
            .putString("token", token)
            .putInt("user_id", user.optInt("id"))
            .putString("user_name", user.optString("name"))
            .putString("user_email", user.optString("email"))
            .putString("user_phone", user.optString("phone"))
            .putString("user_country", user.optString("country"))
            .putString("user_city", user.optString("city"))
            .putBoolean("is_admin", user.optInt("is_admin") == 1)
            .putString("unit_system", user.optString("unit_system", "km"))
            .putString("language", user.optString("language", "en"))
            .apply()
    }

    /**
     * Leaves token, user_id and is_admin untouched, so a profile edit keeps the session and the
     * admin flag.
     */
    fun saveProfile(user: JSONObject) {
        prefs.edit()
            .putString("user_name", user.optString("name"))
            .putString("user_email", user.optString("email"))
            .putString("user_phone", user.optString("phone"))
            .putString("user_country", user.optString("country"))
            .putString("user_city", user.optString("city"))
            .putString("unit_system", user.optString("unit_system", "km"))
            .putString("language", user.optString("language", "en"))
            .apply()
    }

    fun setUnitSystem(unit: String) = prefs.edit().putString("unit_system", unit).apply()
    fun setLanguage(lang: String) = prefs.edit().putString("language", lang).apply()

    /**
     * Removes every key, so afterwards token is null, userId is 0, and units and language return
     * to their defaults.
     */
    fun clear() = prefs.edit().clear().apply()
}
