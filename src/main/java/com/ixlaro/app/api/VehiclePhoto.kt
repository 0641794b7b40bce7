/*
 * Maps a photo JSON object, read from snake_case keys, to its id, file path, sort order and
 * creation time.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class VehiclePhoto(
    val id: Int,
    val filePath: String,
    val sortOrder: Int,
    val createdAt: String
) {
    companion object {
        /**
         * The arguments are positional, so their order must follow the constructor.
         */
        fun from(j: JSONObject) = VehiclePhoto(
            j.int("id"),
            j.str("file_path"),
            j.int("sort_order"),
            j.str("created_at")
        )
    }
}
