/*
 * Three login states that AppRoot switches on; only LoggedIn carries UserInfo.
 */
package com.ixlaro.app

import com.ixlaro.app.api.UserInfo

sealed class AuthState {
    data object Loading : AuthState()
    data object LoggedOut : AuthState()
    data class LoggedIn(val user: UserInfo) : AuthState()
}
