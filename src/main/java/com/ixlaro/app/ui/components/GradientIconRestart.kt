/*
 * Keeps every argument of one composable call as a field, so that invoke can hand them to
 * restartGradientIcon again together with the Composer and flags supplied when it is run.
 */
package com.ixlaro.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposition callback that re-invokes the composable with its captured arguments. */
class GradientIconRestart(
    @JvmField val vector: ImageVector,
    @JvmField val brush: Brush,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int,
    @JvmField val defaultMask: Int,
) : (Composer, Int) -> Unit {

    /**
     * The stored changed and defaultMask pass through unchanged next to the new changedFlags, so
     * each run gets both the first call's flags and the current ones.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartGradientIcon(vector, brush, width, height, modifier, changed, defaultMask, composer, changedFlags)
    }
}
