/*
 * The admin panel: a title bar with back, a chip for each AdminSection, and the chosen section's
 * list, loaded from its ApiService.admin* call into AdminLoaded (spinner, error with retry, or the
 * rows). Every action runs through the screen's act, which shows the server's message as a toast
 * and bumps reloadKey so the open section loads again; deletes first ask in a confirm dialog.
 * Users are searched by name or email and made or unmade admin or deleted (AdminUserAction);
 * vehicles are deleted; listings get a status or are deleted; businesses are verified, unverified
 * or deleted, and below them promotions are added through AddPromotionDialog or deleted.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.AdminUser
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * Holds the admin screen's UI state and owns the shared act helper. Every server call that changes
 * data goes through act, which reports the call's result and then triggers a reload of whichever
 * section is open.
 */
@Composable
fun AdminScreen(vm: MainViewModel) {
    // Users is the first section shown when the screen opens.
    var section by remember { mutableStateOf(AdminSection.Users) }
    // Only the Users section reads the query. It stays remembered when the admin switches to
    // another section and back.
    var query by remember { mutableStateOf("") }
    // Bumped after every action, so the open section fetches its rows again.
    var reloadKey by remember { mutableIntStateOf(0) }
    // The pending delete: its confirm text and the call that runs once it is confirmed.
    var confirm by remember { mutableStateOf<Pair<Int, suspend () -> String>?>(null) }
    // While true, AddPromotionDialog is shown over the screen.
    var showAddPromotion by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so leaving the screen cancels any act coroutines
    // still running.
    val scope = rememberCoroutineScope()
    // Resolved during composition so the coroutine below already has a fallback text ready when an
    // exception has no message.
    val errorText = stringRes(R.string.common_error)
    // Runs the call in the background and shows its returned string as a toast. On any exception
    // it shows the exception's message, or errorText if there is none. reloadKey is bumped in both
    // cases, so the rows are fetched again whether or not the call succeeded. For example,
    // toggling admin moves reloadKey from 0 to 1, which restarts the open section's AdminLoaded
    // fetch.
    val act: (suspend () -> String) -> Unit = { call ->
        scope.launch {
            // A successful call's return value is the toast text, so each ApiService admin call
            // must return a user-facing message.
            try { vm.showToast(call()) } catch (e: Exception) { vm.showToast(e.message ?: errorText) }
            // This runs only after the call has finished or failed, so the reload sees the server
            // state after the change.
            reloadKey++
        }
    }

    // The screen draws its own padding for the system bars and its own back row.
    Column(Modifier.fillMaxSize().background(Brand.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Goes back to the previous screen on the back stack, the same action the system back
            // press triggers from AppRoot.
            IconButton(onClick = { vm.popBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringRes(R.string.auth_back), tint = Brand.ink)
            }
            Text(stringRes(R.string.ad_title), style = MaterialTheme.typography.titleLarge,
                color = Brand.ink, fontWeight = FontWeight.Bold)
        }
        // The chip row scrolls sideways so all sections fit on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per AdminSection, in declaration order. Tapping a chip only
            // changes section; the chosen branch below then starts its own fetch.
            AdminSection.entries.forEach { AdminChip(stringRes(it.labelRes), section == it) { section = it } }
        }
        // Each when branch below is a separate call site. Switching section therefore drops the
        // previous AdminLoaded state and starts a fresh load with a spinner.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            when (section) {
                AdminSection.Users -> {
                    // Each keystroke changes query. Because query is a key of AdminLoaded, every
                    // change restarts the search and cancels the fetch still in flight.
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(stringRes(R.string.ad_search)) },
                        leadingIcon = { Icon(Icons.Rounded.Search, null) }, shape = RoundedCornerShape(12.dp))
                    Spacer(Modifier.height(12.dp))
                    // The fetch lambda reads query at the time the effect runs, so each search
                    // uses the text that triggered it.
                    AdminLoaded(reloadKey, query, fetch = { ApiService.adminUsers(query) }) { users ->
                        AdminRows(users, Icons.Rounded.People, R.string.ad_users_empty) { u ->
                            UserCard(u) { action ->
                                when (action) {
                                    // Sends the opposite of the admin flag currently shown. For
                                    // example, a user with isAdmin true is sent false. This action
                                    // runs immediately, with no confirm dialog.
                                    AdminUserAction.ToggleAdmin -> act { ApiService.adminSetAdmin(u.id, !u.isAdmin) }
                                    // Only records the pending delete; nothing is sent until the
                                    // dialog's delete button is pressed.
                                    AdminUserAction.Delete ->
                                        confirm = R.string.ad_delete_user_confirm to { ApiService.adminDeleteUser(u.id) }
                                }
                            }
                        }
                    }
                }
                // The card title joins make, model and year, leaving out a year of zero or less.
                // The trailing space is then trimmed, so make "Audi", model "A4", year 0 gives
                // "Audi A4".
                AdminSection.Vehicles -> AdminLoaded(reloadKey, fetch = { ApiService.adminVehicles() }) { vehicles ->
                    AdminRows(vehicles, Icons.Rounded.DirectionsCar, R.string.ad_vehicles_empty) { v ->
                        AdminCard("${v.make} ${v.model} ${if (v.year > 0) v.year else ""}".trim(), {
                            // The lambda captures v.id, so the confirmed delete targets this
                            // vehicle even if the list reloads before confirmation.
                            confirm = R.string.ad_delete_vehicle_confirm to { ApiService.adminDeleteVehicle(v.id) }
                        }) {
                            Text(stringRes(R.string.ad_owner, v.ownerName), color = Brand.muted)
                            // Shows one total of the vehicle's records. For example, 3 maintenance
                            // entries, 10 fuel logs and 2 documents show as 15.
                            Text(stringRes(R.string.ad_record_count, v.maintenanceCount + v.fuelLogCount + v.documentCount),
                                color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Each listing card combines a delete button with three status chips, one for each
                // status the server can be set to.
                AdminSection.Listings -> AdminLoaded(reloadKey, fetch = { ApiService.adminListings() }) { listings ->
                    AdminRows(listings, Icons.Rounded.Sell, R.string.ad_listings_empty) { l ->
                        AdminCard(l.title, {
                            confirm = R.string.ad_delete_listing_confirm to { ApiService.adminDeleteListing(l.id) }
                        }) {
                            Text(stringRes(R.string.ad_owner, l.ownerName), color = Brand.muted)
                            // The price row is hidden when the price is blank.
                            if (l.price.isNotBlank()) InfoRow(stringRes(R.string.bz_price), l.price)
                            Text(stringRes(R.string.ad_listing_status), color = Brand.muted,
                                style = MaterialTheme.typography.labelMedium)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The server status strings are paired with their labels. A chip
                                // is selected when the listing's status matches its string
                                // exactly, so an unknown status leaves no chip selected.
                                listOf("active" to R.string.ad_status_active, "pending" to R.string.ad_status_pending,
                                    "sold" to R.string.ad_status_sold).forEach { (status, label) ->
                                    AdminChip(stringRes(label), l.status == status) {
                                        // Tapping the chip that is already selected sends nothing,
                                        // so no toast and no reload happen.
                                        if (l.status != status) act { ApiService.adminSetListingStatus(l.id, status) }
                                    }
                                }
                            }
                        }
                    }
                }
                // One fetch returns both businesses and promotions, destructured here. Both lists
                // are shown in this one section and reload together.
                AdminSection.Businesses -> AdminLoaded(reloadKey, fetch = { ApiService.adminBusinesses() }) { (businesses, promotions) ->
                    AdminRows(businesses, Icons.Rounded.Business, R.string.ad_businesses_empty) { b ->
                        AdminCard(b.name, {
                            confirm = R.string.ad_delete_business_confirm to { ApiService.adminDeleteBusiness(b.id) }
                        }) {
                            // The badge appears only for verified businesses; unverified ones show
                            // no status.
                            if (b.isVerified) StatusBadge(stringRes(R.string.ad_verified), Brand.green)
                            if (b.description.isNotBlank()) Text(b.description, color = Brand.ink)
                            if (b.contactInfo.isNotBlank()) Text(b.contactInfo, color = Brand.muted)
                            // Like the admin toggle, this sends the opposite of the shown flag and
                            // needs no confirmation.
                            TextButton(onClick = { act { ApiService.adminSetBusinessVerified(b.id, !b.isVerified) } }) {
                                Text(stringRes(if (b.isVerified) R.string.ad_unverify else R.string.ad_verify))
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringRes(R.string.ad_promotions), Modifier.weight(1f), color = Brand.ink,
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Opens the dialog only. The new promotion is sent from the dialog's save
                        // callback near the end of AdminScreen.
                        TextButton(onClick = { showAddPromotion = true }) { Text(stringRes(R.string.ad_add_promotion)) }
                    }
                    // Promotions are listed directly, without AdminRows, so an empty promotion
                    // list shows no empty-state message.
                    promotions.forEach { p ->
                        AdminCard(p.businessName, {
                            confirm = R.string.ad_delete_promotion_confirm to { ApiService.adminDeletePromotion(p.id) }
                        }) {
                            if (p.description.isNotBlank()) Text(p.description, color = Brand.ink)
                            if (p.contactInfo.isNotBlank()) Text(p.contactInfo, color = Brand.muted)
                        }
                    }
                }
            }
        }
    }

    // The dialog shows whenever a delete is pending. Its text comes from the stored resource id.
    confirm?.let { (textRes, call) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            text = { Text(stringRes(textRes)) },
            confirmButton = {
                TextButton(onClick = { confirm = null; act(call) }) { Text(stringRes(R.string.common_delete), color = Brand.red) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringRes(R.string.common_cancel)) } },
            containerColor = Color.White,
        )
    }
    // On save the dialog is closed first, then the promotion is sent through act, so its result
    // toast and reload work like every other action.
    if (showAddPromotion) {
        AddPromotionDialog({ showAddPromotion = false }) { name, description, contact ->
            showAddPromotion = false
            act { ApiService.adminAddPromotion(name, description, contact) }
        }
    }
}

/**
 * Fetches once per change of [keys] (the screen's reloadKey, and the search query for users) or
 * retry. Rows already shown stay while a reload runs; the spinner and the error only show
 * without them.
 */
@Composable
private fun <T> AdminLoaded(vararg keys: Any, fetch: suspend () -> T, content: @Composable (T) -> Unit) {
    // Not cleared when a reload starts, so old rows stay on screen until the new ones arrive.
    var data by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the error box's retry button. It is passed as an extra effect key next to the
    // caller's keys.
    var retry by remember { mutableIntStateOf(0) }
    // Any change to a key or to retry cancels the running fetch and starts a new one.
    LaunchedEffect(*keys, retry) {
        // Clears the previous error so a retry shows the spinner while no rows are loaded.
        error = null
        try {
            data = fetch()
        } catch (e: ApiException) {
            // Server-reported failures show the exception's own message.
            error = e.message
        } catch (e: Exception) {
            // Any other failure shows this fixed text.
            error = "Network error"
        }
    }
    // Copied to a local val so it can be smart-cast to non-null for content.
    val shown = data
    // Data wins over error. A failed reload therefore keeps the old rows visible and its error
    // stays hidden.
    when {
        shown != null -> content(shown)
        // The elvis operator is needed because error is a delegated var and is not smart-cast
        // after the null check.
        error != null -> ErrorBox(error ?: "") { retry++ }
        else -> LoadingBox()
    }
}

@Composable
private fun <T> AdminRows(rows: List<T>, icon: ImageVector, emptyRes: Int, row: @Composable (T) -> Unit) {
    // An empty list shows the section's empty message with its icon in place of rows.
    if (rows.isEmpty()) EmptyState(icon, stringRes(emptyRes)) else rows.forEach { row(it) }
}

/** A card headed by [title] with a delete button beside it. */
@Composable
private fun AdminCard(title: String, onDelete: () -> Unit, body: @Composable () -> Unit) {
    // The bottom padding spaces the stacked cards in the scrolling column.
    AppCard(Modifier.padding(bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, stringRes(R.string.common_delete), tint = Brand.red) }
        }
        body()
    }
}

@Composable
private fun UserCard(u: AdminUser, onAction: (AdminUserAction) -> Unit) {
    // The header's delete button maps to the Delete action, which AdminScreen turns into a confirm
    // dialog.
    AdminCard(u.name, { onAction(AdminUserAction.Delete) }) {
        Text(u.email, color = Brand.muted)
        // The vehicle count and the listing count are joined by a middle dot on one line.
        Text(stringRes(R.string.ad_vehicle_count, u.vehicleCount) + " · " + stringRes(R.string.ad_record_count, u.listingCount),
            color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer pushes the toggle button to the right edge whether or not the badge is
            // shown.
            if (u.isAdmin) StatusBadge(stringRes(R.string.ad_admin_badge), Brand.blue)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onAction(AdminUserAction.ToggleAdmin) }) {
                Text(stringRes(if (u.isAdmin) R.string.ad_remove_admin else R.string.ad_make_admin))
            }
        }
    }
}

@Composable
private fun AdminChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected, onClick = onClick, label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White, labelColor = Brand.muted,
            selectedContainerColor = Brand.blue, selectedLabelColor = Color.White,
        ),
    )
}

@Composable
private fun AddPromotionDialog(onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Keeps its own three fields; each dialog opening starts empty. Save stays disabled while the
    // name is blank, and all three values are trimmed before onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringRes(R.string.ad_add_promotion_title), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each triple holds a label resource, the current value and its setter. The list
                // is rebuilt on each recomposition so every field reads its current state.
                listOf(
                    Triple(R.string.ad_business_name, name) { s: String -> name = s },
                    Triple(R.string.ad_description, description) { s: String -> description = s },
                    Triple(R.string.ad_contact_info, contact) { s: String -> contact = s },
                ).forEach { (label, value, onChange) ->
                    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(stringRes(label)) },
                        shape = RoundedCornerShape(12.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), description.trim(), contact.trim()) }, enabled = name.isNotBlank()) {
                Text(stringRes(R.string.common_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringRes(R.string.common_cancel)) } },
        containerColor = Color.White,
        shape = RoundedCornerShape(20.dp),
    )
}

/*
 * Admin screen sections, each holding the string resource id for its label.
 */
private enum class AdminSection(val labelRes: Int) {
    /**
     * Declaration order sets the order of the chips on screen.
     */
    Users(R.string.ad_users),
    Vehicles(R.string.ad_vehicles),
    Listings(R.string.ad_listings),
    Businesses(R.string.ad_businesses),
}

/*
 * The two actions an admin can take on a user.
 */
private enum class AdminUserAction { ToggleAdmin, Delete }
