/*
 * Converts the maintenance dialog's fields into the eight values submit expects and awaits it,
 * with onSaved running only after a successful submit. On any Exception the busy flag is cleared,
 * and the message is both stored in localError and shown as a toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Submits the maintenance form; on failure stores the error message and shows it. */
suspend fun addMaintenanceDialogSave(
    submit: suspend (String, String, Double?, Double?, String?, Double?, String?, Double?) -> Unit,
    onSaved: () -> Unit,
    context: Context,
    serviceType: MutableState<String>,
    date: MutableState<String>,
    mileage: MutableState<String>,
    nextMileage: MutableState<String>,
    nextDate: MutableState<String>,
    cost: MutableState<String>,
    notes: MutableState<String>,
    hours: MutableState<String>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
) {
    try {
        // Unlike the fuel form, unparsable mileage, next mileage, cost and hours are sent as null
        // rather than 0.0. A blank next date also becomes null, while the date is passed untrimmed
        // even when empty.
        submit(
            serviceType.value.trim(),
            date.value,
            mileage.value.toDoubleOrNull(),
            nextMileage.value.toDoubleOrNull(),
            nextDate.value.takeUnless { it.isBlank() },
            cost.value.toDoubleOrNull(),
            notes.value.trim(),
            hours.value.toDoubleOrNull(),
        )
        onSaved()
    } catch (e: Exception) {
        busy.value = false
        // A null exception message falls back to "Error", so localError is non-null here and the
        // toast reads it back.
        localError.value = e.message ?: "Error"
        Toast.makeText(context, localError.value, Toast.LENGTH_SHORT).show()
    }
}
