/*
 * Fetches businesses into shared state and sets the loading and error flags, which callers read to
 * show a spinner, the list or a message.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Business

private suspend fun loadBusinesses(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    businesses: MutableState<List<Business>>,
) {
    loading.value = true
                // Clears any earlier error so that a retry starts clean.
                error.value = null
                try {
                    businesses.value =
                        ApiService.getBusinesses()
                } catch (e: ApiException) {
                    error.value = e.message
                } catch (_: Exception) {
                    // Failures that are not ApiException get a fixed message in place of their own
                    // text.
                    error.value = "Network error"
                }
                loading.value = false
}
