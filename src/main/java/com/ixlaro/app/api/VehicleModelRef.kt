/*
 * Maps a JSON object to a model reference with a name, display text and year range.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class VehicleModelRef(
    val name: String,
    val display: String,
    val yearStart: Int,
    val yearEnd: Int
) {
    companion object {
        fun from(j: JSONObject) = VehicleModelRef(
            j.str("name"),
            j.str("display").ifBlank { j.str("name") },
            j.int("yearStart"),
            j.int("yearEnd")
        )
    }
}
