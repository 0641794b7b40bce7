/*
 * Asks ApiService to mark a listing sold, then dismisses and notifies whether or not that
 * succeeded.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Listing

private suspend fun markListingSold(
    listing: Listing,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    runCatching { ApiService.setListingStatus(listing.id, "sold") }
    onDismiss(); onChanged()
}
