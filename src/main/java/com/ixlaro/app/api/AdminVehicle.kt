/*
 * Holds one vehicle row for the admin view, combining vehicle details, its owner and counts of
 * related records, and builds it from a server JSON object.
 */
package com.ixlaro.app.api

import org.json.JSONObject

/** One vehicle in the admin view: vehicle data plus its owner. */
data class AdminVehicle(
    val id: Int, val make: String, val model: String, val year: Int,
    val engine: String, val mileage: String,
    // The owning user.
    val ownerName: String, val ownerEmail: String,
    val maintenanceCount: Int, val fuelLogCount: Int, val documentCount: Int
) {
    companion object {
        /**
         * Maps the server's snake_case keys to constructor parameters by position, so the argument
         * order must stay aligned with the constructor.
         */
        fun from(j: JSONObject) = AdminVehicle(
            j.int("id"), j.str("make"), j.str("model"), j.int("year"),
            j.str("engine"), j.str("mileage"),
            j.str("owner_name"), j.str("owner_email"),
            j.int("maintenance_count"), j.int("fuel_log_count"), j.int("document_count")
        )
    }
}
