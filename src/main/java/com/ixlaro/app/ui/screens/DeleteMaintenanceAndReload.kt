/*
 * Removes one maintenance record through the API, passing the record's id along with the vehicle
 * id.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.MaintenanceRecord

/**
 * Deletes the maintenance record, then reloads. A failed delete is ignored
 * and the reload still happens.
 */
suspend fun deleteMaintenanceAndReload(
    load: () -> Unit,
    record: MaintenanceRecord,
    vehicleId: Int
) {
    runCatching { ApiService.deleteMaintenance(record.id, vehicleId) }
    // The reload follows the completed delete attempt, so it sees the server state afterward.
    load()
}
