/*
 * Maps a promotion JSON object onto a flat record of an id plus strings.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class Promotion(
    val id: Int, val businessName: String, val description: String,
    val contactInfo: String, val logoPath: String, val startDate: String, val endDate: String
) {
    companion object {
        /**
         * The arguments are positional, so they must stay in the constructor's parameter order.
         */
        fun from(j: JSONObject) = Promotion(
            j.int("id"), j.str("business_name"), j.str("description"),
            j.str("contact_info"), j.str("logo_path"), j.str("start_date"), j.str("end_date")
        )
    }
}
