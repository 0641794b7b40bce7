/*
 * Holds one utility record of a vehicle, built by from, which reads the snake_case keys such as
 * utility_type and expiry_date into the matching fields.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class VehicleUtility(
    val id: Int,
    val utilityType: String,
    val name: String,
    val expiryDate: String,
    val notes: String,
) {
    companion object {
        fun from(j: JSONObject) = VehicleUtility(
            id = j.int("id"),
            utilityType = j.str("utility_type"),
            name = j.str("name"),
            expiryDate = j.str("expiry_date"),
            notes = j.str("notes"),
        )
    }
}
