/*
 * Assembles the dashboard from one JSON response: a required stats object, two optional arrays and
 * an unread count. Expiration rows are built inline, while recent vehicles reuse Vehicle.from.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class DashboardData(
    val stats: DashboardStats,
    val expirations: List<ExpirationItem>,
    val recentVehicles: List<Vehicle>,
    val unreadNotifications: Int
) {
    companion object {
        fun from(j: JSONObject): DashboardData {
            // getJSONObject throws JSONException when stats is absent, so that object is required
            // while every other part falls back to a default.
            val s = j.getJSONObject("stats")
            val stats = DashboardStats(
                vehicles = s.int("vehicles"),
                maintenanceDue = s.int("maintenance_due"),
                docsExpiring = s.int("docs_expiring"),
                utilitiesExpiring = s.int("utilities_expiring"),
                fuelLogs = s.int("fuel_logs")
            )
            // A missing expirations array yields an empty list rather than failing.
            val expirations = j.optJSONArray("expirations")?.mapList { e ->
                ExpirationItem(
                    make = e.str("make"),
                    model = e.str("model"),
                    documentType = e.str("document_type"),
                    title = e.str("title"),
                    endDate = e.str("end_date"),
                    vehicleId = e.int("vehicle_id")
                )
            } ?: emptyList()
            val recentVehicles = j.optJSONArray("recent_vehicles")
                ?.mapList { Vehicle.from(it) } ?: emptyList()
            return DashboardData(
                stats = stats,
                expirations = expirations,
                recentVehicles = recentVehicles,
                unreadNotifications = j.int("notifications_unread")
            )
        }
    }
}
