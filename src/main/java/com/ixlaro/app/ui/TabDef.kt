/*
 * Pairs an app tab with the string resource for its label and its icon.
 */
package com.ixlaro.app.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlaro.app.AppTab

internal data class TabDef(val tab: AppTab, @StringRes val labelRes: Int, val icon: ImageVector)
