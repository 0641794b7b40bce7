/*
 * Removes one utility entry through the API, keyed by the utility's id and the owning vehicle id.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.VehicleUtility

/**
 * Deletes the utility, then reloads. A failed delete is ignored and the
 * reload still happens.
 */
suspend fun deleteUtilityAndReload(
    load: () -> Unit,
    utility: VehicleUtility,
    vehicleId: Int
) {
    runCatching { ApiService.deleteUtility(utility.id, vehicleId) }
    // The reload waits for the delete call to finish, whatever its outcome.
    load()
}
