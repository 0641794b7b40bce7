/*
 * Builds a vehicle and its related maintenance, fuel, document, utility and photo lists, plus an
 * optional consumption figure, from one JSON object. Each array element is handed to the matching
 * type's from, so this method only decides whether a section is present and in what order its
 * items appear.
 */
package com.ixlaro.app.api

import org.json.JSONObject

/**
 * Composite vehicle detail payload.
 * All list fields are nullable-safe (empty list on missing key).
 */
data class VehicleDetailData(
    val vehicle: Vehicle,
    val maintenance: List<MaintenanceRecord>,
    val fuelLogs: List<FuelLog>,
    val documents: List<VehicleDocument>,
    val utilities: List<VehicleUtility>,
    val photos: List<VehiclePhoto>,
    /** Consumption per 100 km, or null when not reported as successful */
    val consumption: String?
) {
    companion object {
        /**
         * A missing or non-object vehicle key makes getJSONObject throw JSONException, and so does
         * any array element that is not an object. List order follows the array index. If the
         * success flag is missing it reads as false and consumption is null, while success true
         * with no rate key gives an empty string from optString.
         */
        fun from(j: JSONObject): VehicleDetailData = VehicleDetailData(
            vehicle = Vehicle.from(j.getJSONObject("vehicle")),
            maintenance = j.optJSONArray("maintenance")
                ?.let { arr -> List(arr.length()) { MaintenanceRecord.from(arr.getJSONObject(it)) } }
                ?: emptyList(),
            fuelLogs = j.optJSONArray("fuel_logs")
                ?.let { arr -> List(arr.length()) { FuelLog.from(arr.getJSONObject(it)) } }
                ?: emptyList(),
            documents = j.optJSONArray("documents")
                ?.let { arr -> List(arr.length()) { VehicleDocument.from(arr.getJSONObject(it)) } }
                ?: emptyList(),
            utilities = j.optJSONArray("utilities")
                ?.let { arr -> List(arr.length()) { VehicleUtility.from(arr.getJSONObject(it)) } }
                ?: emptyList(),
            photos = j.optJSONArray("photos")
                ?.let { arr -> List(arr.length()) { VehiclePhoto.from(arr.getJSONObject(it)) } }
                ?: emptyList(),
            // Only include consumption when success flag is true
            consumption = j.optJSONObject("consumption")
                ?.takeIf { it.optBoolean("success") }
                ?.optString("consumption_per_100km")
        )
    }
}
