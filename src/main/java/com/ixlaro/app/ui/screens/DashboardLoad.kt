/*
 * Fills Compose state holders with dashboard data, raising the loading flag during the request and
 * storing an error message if it fails.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.MainViewModel
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.DashboardData

private suspend fun dashboardLoad(
    vm: MainViewModel,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    data: androidx.compose.runtime.MutableState<DashboardData?>
) {
    loading.value = true
    // Clears any earlier error so a retry starts clean.
    error.value = null
    try {
        data.value = ApiService.dashboard()
        // Runs only when the dashboard request returned without throwing.
        vm.refreshUnread()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Network error"
    }
    loading.value = false
}
