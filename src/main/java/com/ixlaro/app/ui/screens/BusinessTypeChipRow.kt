/*
 * Renders three business-type choices that all read and write one shared type state.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixlaro.app.R

@Composable
private fun FlowRowScope.BusinessTypeChipRow(type: MutableState<String>) {
    // Each chip gets its key, its label resource and the current type, and its lambda writes the
    // given key back to type.
    BusinessTypeChip("repair_shop", R.string.bs_type_repair, type.value) { type.value = it }
                        BusinessTypeChip("paint_shop", R.string.bs_type_paint, type.value) { type.value = it }
                        BusinessTypeChip("insurance_company", R.string.bs_type_insurance, type.value) { type.value = it }
}
