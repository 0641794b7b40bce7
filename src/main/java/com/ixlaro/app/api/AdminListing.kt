/*
 * Holds one listing row for the admin view, with its owner's name and email, read from JSON.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class AdminListing(
    val id: Int,
    val title: String,
    val price: String,
    val status: String,
    val ownerName: String,
    val ownerEmail: String,
    val createdAt: String,
) {
    companion object {
        /**
         * Maps each snake_case key to its field; price and created_at stay as strings and are not
         * parsed.
         */
        fun from(j: JSONObject) = AdminListing(
            id = j.int("id"),
            title = j.str("title"),
            price = j.str("price"),
            status = j.str("status"),
            ownerName = j.str("owner_name"),
            ownerEmail = j.str("owner_email"),
            createdAt = j.str("created_at"),
        )
    }
}
