/*
 * Holds one business record for admin views, read from the snake_case keys of a JSON object.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class AdminBusiness(
    val id: Int,
    val name: String,
    val description: String,
    val contactInfo: String,
    val isVerified: Boolean,
) {
    companion object {
        /**
         * Only an is_verified value of exactly 1 maps to true; every other integer gives false.
         */
        fun from(j: JSONObject) = AdminBusiness(
            id = j.int("id"),
            name = j.str("name"),
            description = j.str("description"),
            contactInfo = j.str("contact_info"),
            isVerified = j.int("is_verified") == 1,
        )
    }
}
