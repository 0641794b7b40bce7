/*
 * Packs one set of form dialog arguments into a function object of type (Composer, Int) -> Unit.
 * When it is invoked, it feeds the stored values and the supplied composer straight back into
 * VehicleDetailScreen.restartFormDialog.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Recomposition callback that re-invokes the form dialog with its captured arguments. */
class FormDialogRestart(
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit,
    val content: @Composable () -> Unit,
    val changedBits: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed argument is ignored. The stored changedBits is passed instead, with
        // its lowest bit forced on, so 0b100 becomes 0b101.
        VehicleDetailScreen.restartFormDialog(
            title = title,
            subtitle = subtitle,
            enabled = enabled,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            content = content,
            composer = composer,
            changed = changedBits or 1,
        )
    }
}
