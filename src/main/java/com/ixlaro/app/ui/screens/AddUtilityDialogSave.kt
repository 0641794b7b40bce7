/*
 * Sends the utility dialog's values to submit and calls onSaved once it returns. A thrown
 * Exception clears busy and shows its message in a short toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Submits the utility form; on failure clears the busy flag and shows the error. */
suspend fun addUtilityDialogSave(
    submit: suspend (String, String, String?, String?) -> Unit,
    trimmedName: String,
    onSaved: () -> Unit,
    context: Context,
    utilType: MutableState<String>,
    expiryDate: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The name arrives already trimmed by the caller, and only notes is trimmed here. utilType
        // and expiryDate pass unchanged, so a blank expiry date is sent as is, not as null.
        submit(
            utilType.value,
            trimmedName,
            expiryDate.value,
            notes.value.trim(),
        )
        onSaved()
    } catch (e: Exception) {
        busy.value = false
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
