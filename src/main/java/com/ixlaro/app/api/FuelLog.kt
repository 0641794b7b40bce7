/*
 * Models one fueling entry, which the companion factory builds from a JSON object.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class FuelLog(
    val id: Int,
    val date: String,
    val mileageKm: Double,
    val liters: Double,
    val fullTank: Boolean,
    val pricePerLiter: Double,
    val totalCost: Double
) {
    companion object {
        /**
         * fullTank is true only when full_tank equals 1, so 0 or 2 both give false.
         */
        fun from(j: JSONObject) = FuelLog(
            j.int("id"), j.str("date"), j.dec("mileage"),
            j.dec("liters"), j.int("full_tank") == 1,
            j.dec("price_per_liter"), j.dec("total_cost")
        )
    }
}
