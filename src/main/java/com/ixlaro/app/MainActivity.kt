/*
 * Activity that hosts the Compose UI: it wraps its base context in the stored language before
 * creation, then draws AppRoot.
 */
package com.ixlaro.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.ixlaro.app.data.SessionStore

class MainActivity : ComponentActivity() {

  // Install the user's saved language BEFORE anything renders, so the very
  // first frame is already in that language.
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(applyLocale(newBase, SessionStore.get().language))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContent so the window already draws behind the system bars when AppRoot is
    // first composed.
    enableEdgeToEdge()
    setContent { AppRoot() }
  }
}
