/*
 * Removes one fuel log entry through the API, addressed by the log id and vehicle id.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.FuelLog

/**
 * Deletes the fuel log entry, then reloads. A failed delete is ignored and
 * the reload still happens.
 */
suspend fun deleteFuelLogAndReload(
    load: () -> Unit,
    log: FuelLog,
    vehicleId: Int
) {
    runCatching { ApiService.deleteFuelLog(log.id, vehicleId) }
    // The reload runs once the delete attempt has completed.
    load()
}
