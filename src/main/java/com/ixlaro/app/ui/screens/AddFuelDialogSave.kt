/*
 * Reads the fuel dialog's fields, converts the numeric ones and awaits submit, calling onSaved
 * only if submit completes. Any Exception is caught and its message shown in a short toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Submits the fuel form; unparsable numbers are sent as 0.0. */
suspend fun addFuelDialogSave(
    submit: suspend (String, Double?, Double?, Double?, Boolean) -> Unit,
    onSaved: () -> Unit,
    context: Context,
    date: MutableState<String>,
    mileage: MutableState<String>,
    liters: MutableState<String>,
    price: MutableState<String>,
    fullTank: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // Although submit accepts nullable doubles, empty or malformed input such as "12,5" is
        // sent as 0.0, never null. The date is passed exactly as typed, without trimming.
        submit(
            date.value,
            mileage.value.toDoubleOrNull() ?: 0.0,
            liters.value.toDoubleOrNull() ?: 0.0,
            price.value.toDoubleOrNull() ?: 0.0,
            fullTank.value,
        )
        onSaved()
    } catch (e: Exception) {
        busy.value = false
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
