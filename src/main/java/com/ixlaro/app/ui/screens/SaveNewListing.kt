/*
 * Sends the form's trimmed title and description and parsed price to ApiService, then calls
 * onSaved; any exception instead clears busy and shows its message as a short toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixlaro.app.api.ApiService

private suspend fun saveNewListing(
    onSaved: () -> Unit,
    context: Context,
    title: MutableState<String>,
    description: MutableState<String>,
    price: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        ApiService.addListing(
            title.value.trim(),
            description.value.trim(),
            price.value.toDoubleOrNull(),
            null,
        )
        onSaved()
    } catch (e: Exception) {
        busy.value = false
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
