/*
 * Admin screen sections, each holding the string resource id for its label.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.R

private enum class AdminSection(val labelRes: Int) {
    Users(R.string.ad_users),
    Vehicles(R.string.ad_vehicles),
    Listings(R.string.ad_listings),
    Businesses(R.string.ad_businesses),
}
