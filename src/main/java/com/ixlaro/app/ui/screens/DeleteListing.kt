/*
 * Deletes a listing through ApiService and calls onChanged whether or not the delete succeeded.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Listing

private suspend fun deleteListing(
    listing: Listing,
    onChanged: () -> Unit,
) {
    runCatching { ApiService.deleteListing(listing.id) }
    onChanged()
}
