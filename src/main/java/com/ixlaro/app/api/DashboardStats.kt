/*
 * Bundles five integer counts into one immutable value.
 */
package com.ixlaro.app.api

data class DashboardStats(
    val vehicles: Int,
    val maintenanceDue: Int,
    val docsExpiring: Int,
    val utilitiesExpiring: Int,
    val fuelLogs: Int
)
