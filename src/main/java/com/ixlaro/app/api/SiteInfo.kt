/*
 * Turns the site configuration JSON into display text and three feature switches.
 */
package com.ixlaro.app.api

import org.json.JSONObject

data class SiteInfo(
    val siteName:           String,
    val siteSlogan:         String,
    val siteEmail:          String,
    val siteLogo:           String,
    val marketplaceEnabled: Boolean,
    val promotionsEnabled:  Boolean,
    val businessesEnabled:  Boolean,
) {
    /**
     * optBoolean also returns the fallback true when a flag holds something it cannot read as a
     * boolean, such as the number 0. Because of this, only an actual false or "false" turns a
     * feature off.
     */
    companion object {
        // A blank site name falls back to the default; missing feature flags count as enabled.
        fun from(j: JSONObject) = SiteInfo(
            siteName           = j.str("site_name").ifBlank { "Vehicle Tracker" },
            siteSlogan         = j.str("site_slogan"),
            siteEmail          = j.str("site_email"),
            siteLogo           = j.str("site_logo"),
            marketplaceEnabled = j.optBoolean("marketplace_enabled", true),
            promotionsEnabled  = j.optBoolean("promotions_enabled", true),
            businessesEnabled  = j.optBoolean("businesses_enabled", true),
        )
    }
}
