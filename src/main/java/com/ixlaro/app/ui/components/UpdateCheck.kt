/*
 * Holds a Compose state counter starting at zero, so composables that read it recompose when it
 * changes.
 */
package com.ixlaro.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Counter for manually requested update checks. */
object UpdateCheck {
    val manual: MutableState<Int> = mutableStateOf(0)
}
