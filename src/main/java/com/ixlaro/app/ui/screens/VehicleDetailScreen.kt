/*
 * SKELETON: placeholder so the app compiles; replaced by the real screen.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.ixlaro.app.MainViewModel

@Composable
fun VehicleDetailScreen(vm: MainViewModel, vehicleId: Int) {
}

object VehicleDetailScreen {
    fun Section(
        title: String, subtitle: String, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit,
        content: @Composable () -> Unit, composer: Composer, changed: Int,
    ) {
    }
}
