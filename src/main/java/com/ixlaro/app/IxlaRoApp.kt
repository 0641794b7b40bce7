/*
 * Application subclass that initialises SessionStore once at process start, before any activity is
 * created.
 */
package com.ixlaro.app

import android.app.Application
import com.ixlaro.app.data.SessionStore

class IxlaRoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
    }
}
