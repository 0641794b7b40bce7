/*
 * The Main screen: the selected tab's screen with the bottom tab bar floating over it. The bar is
 * built from TabDef over AppTab and selects vm.currentTab through vm.openTab; Bazaar shows only
 * while vm.marketplaceEnabled and Shops only while vm.businessesEnabled. The round button in the
 * middle of the bar opens the service menu (vm.openService). Screens keep their content clear of
 * the bar with Modifier.withBottomTabBar.
 */
package com.ixlaro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Store
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlaro.app.AppTab
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.screens.BazaarScreen
import com.ixlaro.app.ui.screens.BusinessesScreen
import com.ixlaro.app.ui.screens.DealsScreen
import com.ixlaro.app.ui.screens.GarageScreen
import com.ixlaro.app.ui.screens.HomeScreen
import com.ixlaro.app.ui.screens.ProfileScreen
import com.ixlaro.app.ui.theme.Brand

@Composable
fun MainTabHost(vm: MainViewModel) {
    val tabs = listOfNotNull(
        TabDef(AppTab.Home, R.string.tab_home, Icons.Rounded.Home),
        TabDef(AppTab.Garage, R.string.tab_garage, Icons.Rounded.DirectionsCar),
        if (vm.marketplaceEnabled) TabDef(AppTab.Bazaar, R.string.tab_bazaar, Icons.Rounded.Storefront) else null,
        TabDef(AppTab.Deals, R.string.tab_deals, Icons.Rounded.LocalOffer),
        if (vm.businessesEnabled) TabDef(AppTab.Shops, R.string.tab_shops, Icons.Rounded.Store) else null,
        TabDef(AppTab.Profile, R.string.tab_profile, Icons.Rounded.Person),
    )
    // A tab that a feature flag has hidden falls back to Home.
    val current = vm.currentTab.takeIf { t -> tabs.any { it.tab == t } } ?: AppTab.Home

    Box(Modifier.fillMaxSize().background(Brand.bg)) {
        when (current) {
            AppTab.Home -> HomeScreen(vm)
            AppTab.Garage -> GarageScreen(vm)
            AppTab.Bazaar -> BazaarScreen(vm)
            AppTab.Deals -> DealsScreen(vm)
            AppTab.Shops -> BusinessesScreen(vm)
            AppTab.Profile -> ProfileScreen(vm)
        }
        NavigationBar(Modifier.align(Alignment.BottomCenter), containerColor = Color.White) {
            tabs.forEachIndexed { i, def ->
                // The service button sits in the middle of the bar.
                if (i == tabs.size / 2) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        IconButton(
                            onClick = { vm.openService() },
                            modifier = Modifier.size(48.dp).background(Brand.blue, CircleShape),
                        ) { Icon(Icons.Rounded.Add, stringRes(R.string.svc_title), tint = Color.White) }
                    }
                }
                NavigationBarItem(
                    selected = current == def.tab,
                    onClick = { vm.openTab(def.tab) },
                    icon = { Icon(def.icon, null) },
                    label = { Text(stringRes(def.labelRes), maxLines = 1) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Brand.blue, selectedTextColor = Brand.blue,
                        indicatorColor = Brand.blueLight, unselectedIconColor = Brand.muted,
                        unselectedTextColor = Brand.muted,
                    ),
                )
            }
        }
    }
}
