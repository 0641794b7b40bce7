/*
 * Keeps the arguments of one composable call, including its onClick callback, as fields so that
 * invoke can pass them to restartActionTile again with the Composer and flags given when it runs.
 */
package com.ixlaro.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposition callback that re-invokes the composable with its captured arguments. */
class ActionTileRestart(
    @JvmField val vector: ImageVector,
    @JvmField val brush: Brush,
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val modifier: Modifier,
    @JvmField val onClick: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val defaultMask: Int,
) : (Composer, Int) -> Unit {

    /**
     * The stored changed and defaultMask go through unchanged beside the new changedFlags, so
     * every run receives both the original call's flags and the current ones.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartActionTile(vector, brush, title, subtitle, modifier, onClick, changed, defaultMask, composer, changedFlags)
    }
}
