/*
 * Models one sale listing joined with seller name and vehicle details, read from a JSON object's
 * snake_case keys.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class Listing(
    val id: Int,
    val userId: Int,
    val vehicleId: Int,
    val title: String,
    val description: String,
    val price: Double,
    val status: String,
    val createdAt: String,
    val sellerName: String,
    val make: String,
    val model: String,
    val year: Int,
    val mileageKm: Double
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor; the JSON key
         * mileage fills mileageKm, and the trailing comma is legal Kotlin.
         */
        fun from(j: JSONObject) = Listing(
            j.int("id"), j.int("user_id"), j.int("vehicle_id"),
            j.str("title"), j.str("description"), j.dec("price"),
            j.str("status"), j.str("created_at"), j.str("seller_name"),
            j.str("make"), j.str("model"), j.int("year"), j.dec("mileage"),
        )
    }
}
