/*
 * Fills a confirm button's content row, so it extends RowScope and can only be called inside a
 * Row, such as a button's content lambda.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaro.app.ui.theme.Brand

/**
 * Content of the form dialog's confirm button: a small spinner while busy,
 * followed by the button label.
 */
@Composable
fun RowScope.FormDialogButtonContent(
    busy: Boolean,
    confirmText: String
) {
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Brand.blue,
            strokeWidth = 2.dp
        )
        // The gap is added only with the spinner, so an idle label has no leading offset.
        Spacer(Modifier.width(8.dp))
    }
    // The label stays visible while busy.
    Text(confirmText)
}
