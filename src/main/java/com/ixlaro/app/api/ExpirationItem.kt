/*
 * Groups one expiring record's vehicle, document type, title, end date and vehicle id.
 */
package com.ixlaro.app.api

data class ExpirationItem(
    val make: String,
    val model: String,
    val documentType: String,
    val title: String,
    val endDate: String,
    val vehicleId: Int
)
