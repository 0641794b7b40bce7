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
            int_(j, "id"), int_(j, "user_id"), int_(j, "vehicle_id"),
            str(j, "title"), str(j, "description"), dec(j, "price"),
            str(j, "status"), str(j, "created_at"), str(j, "seller_name"),
            str(j, "make"), str(j, "model"), int_(j, "year"), dec(j, "mileage"),
        )
    }
}
