/*
 * Removes one document through the API using the document's id together with the vehicle id.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.VehicleDocument

/**
 * Deletes the document, then reloads. A failed delete is ignored and the
 * reload still happens.
 */
suspend fun deleteDocumentAndReload(
    load: () -> Unit,
    document: VehicleDocument,
    vehicleId: Int
) {
    runCatching { ApiService.deleteDocument(document.id, vehicleId) }
    // The reload runs only after the delete call has returned or thrown.
    load()
}
