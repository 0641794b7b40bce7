/*
 * Removes one vehicle photo through the API, identified by the photo id and vehicle id.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.VehiclePhoto

/**
 * Deletes the photo, then reloads. A failed delete is ignored and the
 * reload still happens.
 */
suspend fun deletePhotoAndReload(
    load: () -> Unit,
    photo: VehiclePhoto,
    vehicleId: Int
) {
    runCatching { ApiService.deleteVehiclePhoto(photo.id, vehicleId) }
    // The reload starts only after the delete attempt has finished.
    load()
}
