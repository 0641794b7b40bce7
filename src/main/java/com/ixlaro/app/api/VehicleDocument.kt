/*
 * Maps one document JSON object, read from snake_case keys, onto VehicleDocument fields.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class VehicleDocument(
    val id: Int,
    val documentType: String,
    val title: String,
    val startDate: String,
    val endDate: String,
    val notes: String
) {
    companion object {
        /**
         * The arguments are positional, so their order must stay aligned with the constructor: id,
         * type, title, start and end dates, notes.
         */
        fun from(j: JSONObject) = VehicleDocument(
            j.int("id"),
            j.str("document_type"),
            j.str("title"),
            j.str("start_date"),
            j.str("end_date"),
            j.str("notes")
        )
    }
}
