/*
 * Reads the document dialog's five text fields, normalises them and awaits submit. It calls
 * onSaved only after submit returns without throwing.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Submits the document form; on failure clears the busy flag and shows the error. */
suspend fun addDocumentDialogSave(
    submit: suspend (String, String, String?, String?, String?) -> Unit,
    onSaved: () -> Unit,
    context: Context,
    docType: MutableState<String>,
    title: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Type, title and notes are trimmed. A date of only spaces becomes null, while any
        // non-blank date passes through unchanged, surrounding spaces included.
        submit(
            docType.value.trim(),
            title.value.trim(),
            startDate.value.takeUnless { it.isBlank() },
            endDate.value.takeUnless { it.isBlank() },
            notes.value.trim(),
        )
        onSaved()
    } catch (e: Exception) {
        // Busy is reset only on failure; after a successful save it stays as the caller left it.
        busy.value = false
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
