/*
 * Lists four detail tabs, each carrying the string resource ID used as its label.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.R

private enum class DetailTab(val labelRes: Int) {
    Maintenance(R.string.vd_tab_maintenance),
    Fuel(R.string.vd_tab_fuel),
    Documents(R.string.vd_tab_documents),
    Utilities(R.string.vd_tab_utilities)
}
