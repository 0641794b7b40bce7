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
            int_(j, "id"),
            str(j, "document_type"),
            str(j, "title"),
            str(j, "start_date"),
            str(j, "end_date"),
            str(j, "notes")
        )
    }
}
