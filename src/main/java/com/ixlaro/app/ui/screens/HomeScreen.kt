/*
 * The Home tab: a greeting with the notifications bell, the quick actions, the dashboard's stat tiles,
 * the documents and kit expiring soon, the recent vehicles and, while the server enables them,
 * promotions. The dashboard loads through dashboardLoad when the screen opens and again each time
 * the quick fuel sheet closes; the bell shows vm.unread and opens NotificationsSheet, whose "mark
 * all read" goes through notificationsRead.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlaro.app.AuthState
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.Promotion
import com.ixlaro.app.ui.components.ActionTile
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.formatDate
import com.ixlaro.app.ui.components.formatMileage
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.launch
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.DashboardData
import com.ixlaro.app.api.AppNotification

/**
 * Dashboard state is kept in MutableState holders rather than delegated vars, so it can be handed
 * to dashboardLoad and written from its coroutine. The notifications sheet and the promotions list
 * have their own state and loading.
 */
@Composable
fun HomeScreen(vm: MainViewModel) {
    val auth by vm.auth.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    // Null when the user is not logged in. The greeting then gets an empty name, and recent
    // mileage falls back to km.
    val user = (auth as? AuthState.LoggedIn)?.user
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<DashboardData?>(null) }
    var promotions by remember { mutableStateOf<List<Promotion>>(emptyList()) }
    var showNotifications by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on scope like the garage's load. Each call launches a new dashboardLoad, and the same
    // lambda serves as ErrorBox's retry.
    val load: () -> Unit = remember(scope) { { scope.launch { dashboardLoad(vm, loading, error, data) } } }

    // Runs when the screen opens and again when the quick fuel sheet closes, so a new log counts.
    LaunchedEffect(vm.showQuickFuel) { if (!vm.showQuickFuel) load() }
    // Re-runs when the flag flips. Turning it off clears the list, and a failed fetch quietly
    // yields no promotions.
    LaunchedEffect(vm.promotionsEnabled) {
        promotions = if (!vm.promotionsEnabled) emptyList()
        else try { ApiService.getPromotions() } catch (e: Exception) { emptyList() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brand.bg)
            .withBottomTabBar()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringRes(R.string.dash_greeting, user?.name.orEmpty()),
                    style = MaterialTheme.typography.titleLarge, color = Brand.ink, fontWeight = FontWeight.Bold)
                Text(stringRes(R.string.dash_welcome), style = MaterialTheme.typography.bodyMedium, color = Brand.muted)
            }
            IconButton(onClick = { showNotifications = true }) {
                // The badge is drawn only for a positive unread count.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(Icons.Rounded.Notifications, stringRes(R.string.nt_title), tint = Brand.navy)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both tiles pass an empty string as their second text.
            ActionTile(Icons.Rounded.LocalGasStation, Brand.grad3, stringRes(R.string.qa_add_fuel), "",
                Modifier.weight(1f)) { vm.openQuickFuel() }
            ActionTile(Icons.Rounded.DirectionsCar, Brand.grad1, stringRes(R.string.qa_add_vehicle), "",
                Modifier.weight(1f)) { vm.requestAddVehicle() }
        }
        Spacer(Modifier.height(20.dp))

        // A single read into a local val keeps all branches on the same value and lets d be
        // smart-cast to non-null.
        val d = data.value
        when {
            // As on the garage tab, a reload or a failed reload keeps already loaded data visible.
            // The spinner and error box appear only when nothing has loaded yet.
            loading.value && d == null -> LoadingBox()
            error.value != null && d == null -> ErrorBox(error.value ?: "", load)
            d != null -> {
                // Five counts in two rows. Because each tile takes weight 1, the two tiles in the
                // second row come out wider than the three above.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile(d.stats.vehicles, R.string.dash_vehicles)
                    StatTile(d.stats.maintenanceDue, R.string.dash_maintenance_due)
                    StatTile(d.stats.fuelLogs, R.string.dash_fuel_logs)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile(d.stats.docsExpiring, R.string.dash_docs_expiring)
                    StatTile(d.stats.utilitiesExpiring, R.string.dash_utilities_expiring)
                }

                SectionTitle(R.string.dash_expiring_title)
                if (d.expirations.isEmpty()) {
                    Text(stringRes(R.string.dash_expiring_empty), style = MaterialTheme.typography.bodyMedium,
                        color = Brand.muted)
                }
                // Each expiring item opens its vehicle's detail. Its end date is shown as the
                // badge.
                d.expirations.forEach { e ->
                    AppCard(Modifier.padding(bottom = 8.dp), onClick = { vm.openVehicle(e.vehicleId) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconTile(Icons.Rounded.EventBusy, Brand.grad5, size = 40.dp)
                            Spacer(Modifier.size(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(e.title, style = MaterialTheme.typography.titleSmall, color = Brand.ink,
                                    fontWeight = FontWeight.Bold)
                                Text("${e.make} ${e.model}".trim(), style = MaterialTheme.typography.bodySmall,
                                    color = Brand.muted)
                            }
                            StatusBadge(formatDate(e.endDate), Brand.amber)
                        }
                    }
                }

                SectionTitle(R.string.dash_recent_vehicles)
                if (d.recentVehicles.isEmpty()) {
                    EmptyState(Icons.Rounded.DirectionsCar, stringRes(R.string.dash_no_vehicles))
                }
                d.recentVehicles.forEach { v ->
                    AppCard(Modifier.padding(bottom = 8.dp), onClick = { vm.openVehicle(v.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconTile(Icons.Rounded.DirectionsCar, Brand.grad1, size = 40.dp)
                            Spacer(Modifier.size(12.dp))
                            Column {
                                Text("${v.make} ${v.model}".trim(), style = MaterialTheme.typography.titleSmall,
                                    color = Brand.ink, fontWeight = FontWeight.Bold)
                                // A year of 0 is left out, so the line may show only the mileage.
                                Text(listOfNotNull(v.year.takeIf { it > 0 }?.toString(),
                                    formatMileage(v.mileageKm, user?.unitSystem ?: "km")).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                            }
                        }
                    }
                }
            }
        }

        // Also checks the flag, because the list is only cleared once the effect above has run.
        if (vm.promotionsEnabled && promotions.isNotEmpty()) {
            SectionTitle(R.string.dash_promotions)
            promotions.forEach { p ->
                AppCard(Modifier.padding(bottom = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconTile(Icons.Rounded.LocalOffer, Brand.grad2, size = 40.dp)
                        Spacer(Modifier.size(12.dp))
                        Column {
                            Text(p.businessName, style = MaterialTheme.typography.titleSmall, color = Brand.ink,
                                fontWeight = FontWeight.Bold)
                            if (p.description.isNotBlank()) {
                                Text(p.description, style = MaterialTheme.typography.bodySmall, color = Brand.ink)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The sheet is composed only while open, so its state is recreated and the notifications are
    // fetched again on each opening.
    if (showNotifications) NotificationsSheet(vm) { showNotifications = false }
}

/** One dashboard count with its label. */
@Composable
private fun RowScope.StatTile(value: Int, label: Int) {
    // Declared on RowScope so that weight(1f) splits the row evenly among the tiles in it.
    AppCard(Modifier.weight(1f)) {
        Text("$value", style = MaterialTheme.typography.titleLarge, color = Brand.blue, fontWeight = FontWeight.Bold)
        Text(stringRes(label), style = MaterialTheme.typography.labelSmall, color = Brand.muted, maxLines = 1)
    }
}

/**
 * Adds 20 dp above and 10 dp below the heading.
 */
@Composable
private fun SectionTitle(id: Int) {
    Spacer(Modifier.height(20.dp))
    Text(stringRes(id), style = MaterialTheme.typography.titleMedium, color = Brand.ink, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
}

/** The user's notifications, newest first, with "mark all read" while any is unread. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NotificationsSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    // A MutableState object so notificationsRead can replace the list from its coroutine.
    val notifications = remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Only the first element of the returned pair is used. A failure leaves the list empty,
        // and the sheet then shows the empty state.
        try { notifications.value = ApiService.getNotifications().first } catch (e: Exception) {}
        loading = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringRes(R.string.nt_title), style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = Brand.ink, modifier = Modifier.weight(1f))
                // Shown only while some notification is unread, so it disappears once
                // notificationsRead has marked the list.
                if (notifications.value.any { !it.isRead }) {
                    TextButton(onClick = { scope.launch { notificationsRead(vm, notifications) } }) {
                        Text(stringRes(R.string.nt_mark_all), color = Brand.blue)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The spinner stays until the single fetch above finishes, whether it succeeded or
            // not.
            if (loading) LoadingBox()
            else if (notifications.value.isEmpty()) {
                EmptyState(Icons.Rounded.Notifications, stringRes(R.string.nt_empty))
            }
            else notifications.value.forEach { n ->
                AppCard(Modifier.padding(vertical = 4.dp)) {
                    Text(n.title, style = MaterialTheme.typography.titleSmall, color = Brand.ink,
                        fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold)
                    if (n.message.isNotBlank()) {
                        Text(n.message, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                    }
                    Text(formatDate(n.createdAt), style = MaterialTheme.typography.labelSmall, color = Brand.muted)
                }
            }
        }
    }
}

/*
 * Fills Compose state holders with dashboard data, raising the loading flag during the request and
 * storing an error message if it fails.
 */
private suspend fun dashboardLoad(
    vm: MainViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<DashboardData?>
) {
    // Raised even when data is already present. HomeScreen then keeps drawing that data instead of
    // the spinner.
    loading.value = true
    // Clears any earlier error so a retry starts clean.
    error.value = null
    try {
        // data is replaced only on success, so a failed reload keeps the old dashboard. Any
        // exception skips the unread refresh below.
        data.value = ApiService.dashboard()
        // Runs only when the dashboard request returned without throwing.
        vm.refreshUnread()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        // Any non-API failure gets a fixed message rather than the exception's own.
        error.value = "Network error"
    }
    // Lowered after both success and failure, since both catch blocks fall through to here.
    loading.value = false
}

/*
 * Marks every notification read on the server, then updates the in-memory list and the view
 * model's unread count to match.
 */
private suspend fun notificationsRead(
    vm: MainViewModel,
    notifications: MutableState<List<AppNotification>>
) {
    // A failed request is ignored; the list is marked read locally either way
    runCatching { ApiService.markAllNotificationsRead() }
    // copy changes only isRead, so titles, messages and dates stay as loaded.
    notifications.value = notifications.value.map { it.copy(isRead = true) }
    // Runs after the local list update.
    vm.refreshUnread()
}
