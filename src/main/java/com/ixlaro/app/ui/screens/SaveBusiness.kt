/*
 * Submits a new business built from form state: every text field except the type is trimmed,
 * ApiService.addBusiness is called, and on success control passes to onSaved. On failure it resets
 * busy and shows the error in a toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixlaro.app.api.ApiService

private suspend fun saveBusiness(
    onSaved: () -> Unit,
    context: Context,
    type: MutableState<String>,
    name: MutableState<String>,
    description: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    website: MutableState<String>,
    busy: MutableState<Boolean>,
) {
                        try {
                            ApiService.addBusiness(
                                businessType = type.value,
                                name = name.value.trim(),
                                description = description.value.trim(),
                                address = address.value.trim(),
                                phone = phone.value.trim(),
                                email = email.value.trim(),
                                website = website.value.trim(),
                            )
                            // busy is left unchanged on success, so onSaved decides what follows.
                            onSaved()
                        } catch (e: Exception) {
                            busy.value = false
                            // Shows "Error" when the exception carries no message.
                            Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
                        }
}
