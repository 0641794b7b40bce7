/*
 * Holds the backend root and turns server file references into absolute URLs.
 */
package com.ixlaro.app.api

import com.ixlaro.app.BuildConfig

/** Central API endpoint configuration for the Vehicle Tracker app. */
object ApiConfig {
    // Backend root, without a trailing slash so URL joins are deterministic. The JVM system
    // property "ixlaro.api.base" overrides the build's value; it is read on every use.
    val BASE_URL: String get() = System.getProperty("ixlaro.api.base") ?: BuildConfig.API_BASE_URL

    /**
     * Resolves a server-returned file reference to a fetchable absolute URL.
     * Relative paths are joined to [BASE_URL]; absolute and blank ones are returned as is.
     */
    fun resolveUrl(path: String): String = when {
        path.isBlank() -> path
        path.startsWith("http://") || path.startsWith("https://") -> path
        // Leading-slash and bare paths join with exactly one slash: "/uploads/a.jpg" and
        // "uploads/a.jpg" both give BASE_URL + "/uploads/a.jpg".
        path.startsWith("/") -> BASE_URL + path
        else -> "$BASE_URL/$path"
    }
}
