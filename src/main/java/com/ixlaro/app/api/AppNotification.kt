/*
 * Builds a notification from one JSON object, where missing or null fields become empty strings or
 * 0 through the shared helpers.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class AppNotification(
    val id: Int,
    val type: String,
    val title: String,
    val message: String,
    val link: String,
    val isRead: Boolean,
    val createdAt: String
) {
    companion object {
        /**
         * Only an is_read of exactly 1 counts as read, so 0, null or absent give false.
         */
        fun from(j: JSONObject) = AppNotification(
            id = j.int("id"),
            type = j.str("type"),
            title = j.str("title"),
            message = j.str("message"),
            link = j.str("link"),
            isRead = j.int("is_read") == 1,
            createdAt = j.str("created_at")
        )
    }
}
