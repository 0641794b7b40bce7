/*
 * Reads a country's code, name and dial entry from JSON, each defaulting to empty.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class CountryRef(val code: String, val name: String, val dial: String) {
    companion object {
        fun from(j: JSONObject) = CountryRef(
            j.str("code"), j.str("name"), j.str("dial")
        )
    }
}
