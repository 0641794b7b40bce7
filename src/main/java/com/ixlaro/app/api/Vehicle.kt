/*
 * Holds one vehicle record built from a JSON object, with a companion factory that maps snake_case
 * keys onto typed properties.
 */
package com.ixlaro.app.api

import org.json.JSONObject

/**
 * purchasePrice, estimatedValue and lastFuelDate are null when their key is missing or explicitly
 * JSON null, because the factory checks isNull before reading them.
 */
data class Vehicle(
    val id: Int,
    val make: String,
    val model: String,
    val type: String,
    val year: Int,
    val engine: String,
    val mileageKm: Double,
    val vin: String,
    val registrationNumber: String,
    val fuelType: String,
    val power: Int,
    val transmission: String,
    val purchaseDate: String,
    val purchasePrice: Double?,
    val estimatedValue: Double?,
    val notes: String,
    val upcomingMaintenance: Int,
    val upcomingDocExpiration: Int,
    val upcomingUtilityExpiration: Int,
    val lastFuelDate: String?,
) {
    companion object {
        /**
         * A blank type falls back to "car", so an empty or whitespace value still gives a type.
         * upcoming_utility_expiration is read with optInt, which yields 0 when the key is absent
         * or not numeric, while the other integer keys go through int.
         */
        fun from(j: JSONObject) = Vehicle(
            id = j.int("id"),
            make = j.str("make"),
            model = j.str("model"),
            type = j.str("type").ifBlank { "car" },
            year = j.int("year"),
            engine = j.str("engine"),
            mileageKm = j.dec("mileage"),
            vin = j.str("vin"),
            registrationNumber = j.str("registration_number"),
            fuelType = j.str("fuel_type"),
            power = j.int("power"),
            transmission = j.str("transmission"),
            purchaseDate = j.str("purchase_date"),
            purchasePrice = if (j.isNull("purchase_price")) null else j.dec("purchase_price"),
            estimatedValue = if (j.isNull("estimated_value")) null else j.dec("estimated_value"),
            notes = j.str("notes"),
            upcomingMaintenance = j.int("upcoming_maintenance"),
            upcomingDocExpiration = j.int("upcoming_document_expiration"),
            upcomingUtilityExpiration = j.optInt("upcoming_utility_expiration"),
            lastFuelDate = if (j.isNull("last_fuel_date")) null else j.str("last_fuel_date"),
        )
    }
}
