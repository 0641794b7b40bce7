/*
 * Builds a maintenance entry from a JSON object by mapping its snake_case keys onto typed fields,
 * and only hours may be null.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class MaintenanceRecord(
    val id:           Int,
    val serviceType:  String,
    val mileageKm:    Double,
    val hours:        Double?,
    val date:         String,
    val nextMileageKm:Double,
    val nextDate:     String,
    val cost:         Double,
    val notes:        String,
) {
    companion object {
        /**
         * Hours becomes null when the key is absent or holds JSON null, because org.json's isNull
         * covers both cases; the other fields are read without this check.
         */
        fun from(j: JSONObject) = MaintenanceRecord(
            id           = j.int("id"),
            serviceType  = j.str("service_type"),
            mileageKm    = j.dec("mileage"),
            hours        = if (j.isNull("hours")) null else j.dec("hours"),
            date         = j.str("date"),
            nextMileageKm= j.dec("next_mileage"),
            nextDate     = j.str("next_date"),
            cost         = j.dec("cost"),
            notes        = j.str("notes"),
        )
    }
}
