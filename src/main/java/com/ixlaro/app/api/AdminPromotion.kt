/*
 * Holds one business promotion for the admin view, read from a JSON object.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class AdminPromotion(
    val id: Int,
    val businessName: String,
    val description: String,
    val contactInfo: String,
    val startDate: String,
    val endDate: String,
) {
    companion object {
        /**
         * Start and end dates are kept as raw strings, so neither their format nor their order is
         * checked here.
         */
        fun from(j: JSONObject) = AdminPromotion(
            id = j.int("id"),
            businessName = j.str("business_name"),
            description = j.str("description"),
            contactInfo = j.str("contact_info"),
            startDate = j.str("start_date"),
            endDate = j.str("end_date"),
        )
    }
}
