/*
 * SKELETON: placeholder so the app compiles; replaced by the real screen.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.runtime.Composable
import com.ixlaro.app.MainViewModel

@Composable
fun GarageScreen(vm: MainViewModel) {
}
