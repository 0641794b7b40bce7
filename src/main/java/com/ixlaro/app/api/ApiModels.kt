/*
 * Null-tolerant readers over org.json objects: a missing or JSON-null key yields a default, plus a
 * helper that maps arrays to lists.
 */
package com.ixlaro.app.api

import org.json.JSONArray
import org.json.JSONObject

// ── Small JSON helpers (JSON null maps to an empty string, 0 or 0.0) ─────────────

fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)
fun JSONObject.int(key: String): Int = if (isNull(key)) 0 else optInt(key)
fun JSONObject.dec(key: String): Double = if (isNull(key)) 0.0 else optDouble(key)

/**
 * Throws JSONException if any element is not a JSON object.
 */
fun <T> JSONArray.mapList(f: (JSONObject) -> T): List<T> =
    List(length()) { i -> f(getJSONObject(i)) }
