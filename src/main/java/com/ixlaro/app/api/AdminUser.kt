/*
 * Holds one user row for the admin view, with counts of that user's vehicles and listings, read
 * from JSON.
 */
package com.ixlaro.app.api

import org.json.JSONObject

// ── Admin models ──────────────────────────────────────────────────────────────

data class AdminUser(
    val id: Int,
    val name: String,
    val email: String,
    val isAdmin: Boolean,
    val createdAt: String,
    val vehicleCount: Int,
    val listingCount: Int,
) {
    companion object {
        /**
         * is_admin maps to true only when it equals 1; vehicle_count and listing_count are read as
         * integers.
         */
        fun from(j: JSONObject) = AdminUser(
            id = j.int("id"), name = j.str("name"), email = j.str("email"),
            isAdmin = j.int("is_admin") == 1, createdAt = j.str("created_at"),
            vehicleCount = j.int("vehicle_count"), listingCount = j.int("listing_count"),
        )
    }
}
