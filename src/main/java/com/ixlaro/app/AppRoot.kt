/*
 * Builds a locale-adjusted context and renders the app's root UI from MainViewModel state. AppRoot
 * observes the auth, toast and localeChange flows and shows a spinner, the login screen, or the
 * top of the back stack with floating fuel and service sheets. Toasts and locale changes are
 * one-shot: each effect acts and then clears its value in the view model. A locale change ends by
 * recreating MainActivity, so attachBaseContext applies applyLocale again.
 */
package com.ixlaro.app

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaro.app.ui.MainTabHost
import com.ixlaro.app.ui.components.QuickFuelSheet
import com.ixlaro.app.ui.components.ServiceSheet
import com.ixlaro.app.ui.components.UpdateDialog
import com.ixlaro.app.ui.screens.AdminScreen
import com.ixlaro.app.ui.screens.LoginScreen
import com.ixlaro.app.ui.screens.VehicleDetailScreen
import java.util.Locale
import kotlinx.coroutines.delay

// =============================================================================
//  Locale helper and the root composable that switches screens on the AuthState
// =============================================================================
fun applyLocale(context: Context, lang: String): Context {
  // Only "bg" selects Bulgarian; any other value falls back to English.
  val locale = if (lang == "bg") Locale("bg") else Locale.ENGLISH
  // Also sets the JVM default locale, so formatting done outside resources, such as String.format,
  // follows the chosen language.
  Locale.setDefault(locale)
  // Works on a copy, so the passed context's own configuration is left unchanged; only the
  // returned context carries the new locale.
  val config = Configuration(context.resources.configuration)
  config.setLocale(locale)
  return context.createConfigurationContext(config)
}

@Composable
fun AppRoot() {
  val vm: MainViewModel = viewModel()
  val auth by vm.auth.collectAsStateWithLifecycle()
  val toast by vm.toast.collectAsStateWithLifecycle()
  val context = LocalContext.current

  // One-shot popups: show the pending toast once, then clear it.
  LaunchedEffect(toast) {
    toast?.let {
      Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
      // Clearing resets toast to null, so the same message can be shown again later; the effect's
      // re-run on null does nothing.
      vm.clearToast()
    }
  }

  // After a language change, pause ~700ms so the toast can be read, then
  // re-create the Activity so every screen re-reads its strings in the new language.
  val localeChange by vm.localeChange.collectAsStateWithLifecycle()
  LaunchedEffect(localeChange) {
    if (localeChange != null) {
      delay(700)
      // Cleared before recreate because the view model outlives the Activity; otherwise the new
      // Activity would see the flag and recreate again.
      vm.clearLocaleChange()
      (context as? MainActivity)?.recreate()
    }
  }

  when (val a = auth) {
    is AuthState.Loading -> Surface(Modifier.fillMaxSize()) {
      Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
    }
    AuthState.LoggedOut -> LoginScreen(vm)
    is AuthState.LoggedIn -> {
      // An empty back stack falls back to Screen.Main.
      val screen = vm.backStack.lastOrNull() ?: Screen.Main
      // Back press does vm.popBack() — only intercept it while we have somewhere
      // deeper to go; otherwise let the system close the app.
      BackHandler(enabled = vm.backStack.size > 1) { vm.popBack() }
      when (screen) {
        Screen.Login -> LoginScreen(vm)
        Screen.Main -> MainTabHost(vm)
        Screen.Admin -> AdminScreen(vm)
        is Screen.VehicleDetail -> VehicleDetailScreen(vm, screen.vehicleId)
      }
      // Quick sheets float over whatever screen is current.
      if (vm.showQuickFuel) QuickFuelSheet(vm) { vm.dismissQuickFuel() }
      if (vm.showService)   ServiceSheet(vm)   { vm.dismissService() }
    }
  }
  // The update dialog floats over every screen.
  UpdateDialog()
}
