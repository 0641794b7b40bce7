/*
 * Maps a user JSON object onto a profile record, turning the admin flag into a Boolean and filling
 * in blank preferences.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class UserInfo(
    val id: Int, val name: String, val email: String, val phone: String,
    val country: String, val city: String, val isAdmin: Boolean,
    val unitSystem: String, val language: String
) {
    companion object {
        /**
         * isAdmin is true only when the value is exactly 1, so 0 or 2 both give false. A blank
         * unit_system becomes km, and a blank language becomes en.
         */
        fun from(j: JSONObject) = UserInfo(
            id         = j.int("id"),
            name       = j.str("name"),
            email      = j.str("email"),
            phone      = j.str("phone"),
            country    = j.str("country"),
            city       = j.str("city"),
            isAdmin    = j.int("is_admin") == 1,
            unitSystem = j.str("unit_system").ifBlank { "km" },
            language   = j.str("language").ifBlank { "en" },
        )
    }
}
