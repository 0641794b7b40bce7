/*
 * Maps one business JSON object to a Business, reading its text, numeric and flag fields through
 * the null-tolerant helpers.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class Business(
    val id: Int,
    val businessType: String,
    val name: String,
    val description: String,
    val address: String,
    val phone: String,
    val email: String,
    val website: String,
    val rating: Double,
    val isVerified: Boolean,
    val ownerName: String
) {
    companion object {
        /**
         * An absent or null rating becomes 0.0, the same as a real zero rating, and is_verified is
         * true only when it equals 1.
         */
        fun from(j: JSONObject) = Business(
            id = j.int("id"),
            businessType = j.str("business_type"),
            name = j.str("name"),
            description = j.str("description"),
            address = j.str("address"),
            phone = j.str("phone"),
            email = j.str("email"),
            website = j.str("website"),
            rating = j.dec("rating"),
            isVerified = j.int("is_verified") == 1,
            ownerName = j.str("owner_name")
        )
    }
}
