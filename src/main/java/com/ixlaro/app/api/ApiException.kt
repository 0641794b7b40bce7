package com.ixlaro.app.api

/** An error returned by the API (message + HTTP status). */
class ApiException(val code: Int, message: String) : Exception(message) {
    /** True when the bearer token is missing/expired — caller should log out. */
    val isAuthError: Boolean get() = code == 401
}
