/*
 * Maps a JSON object to an engine reference with label, year and fuel type.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class VehicleEngineRef(val label: String, val year: Int, val fuelType: String) {
    companion object {
        /**
         * The camelCase key fuelType is read here, not a snake_case one.
         */
        fun from(j: JSONObject) = VehicleEngineRef(
            j.str("label"),
            j.int("year"),
            j.str("fuelType")
        )
    }
}
