/*
 * Reloads listings from ApiService, filtered by the mine flag, while setting loading and recording
 * any failure message in error for the screen.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Listing

private suspend fun loadBazaarListings(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<Boolean>,
    listings: MutableState<List<Listing>>,
) {
    loading.value = true; error.value = null
    // On failure, listings keeps its previous value.
    try { listings.value = ApiService.getListings(mine.value) }
    catch (e: ApiException) { error.value = e.message }
    catch (e: Exception) { error.value = "Network error" }
    loading.value = false
}
