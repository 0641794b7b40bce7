/*
 * Fetches one vehicle's detail into Compose state holders, raising the loading flag around the
 * call and turning any failure into an error message.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.VehicleDetailData

suspend fun loadVehicleDetail(vehicleId: Int, loading: MutableState<Boolean>, error: MutableState<String?>, data: MutableState<VehicleDetailData?>) {
    loading.value = true
    // Clearing first keeps a stale error from showing beside fresh data, while data keeps its
    // previous value if the fetch fails.
    error.value = null
    try {
        data.value = ApiService.getVehicleDetail(vehicleId)
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Network error"
    }
    loading.value = false
}
