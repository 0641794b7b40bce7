/*
 * Lists marketplace listings, either all of them or only the current user's, and lets the user
 * open a listing in a bottom sheet or publish a new one through a dialog. BazaarScreen owns all of
 * the screen's state: the filter flag, the fetched list, the loading and error flags, the selected
 * listing and the add-dialog flag. Its single load lambda refetches the list. The sheet and the
 * dialog never edit the list themselves. They report back through onChanged and onSaved, and
 * BazaarScreen then clears its own state and calls load again. Every remote call runs in a
 * coroutine from rememberCoroutineScope, so it runs off the composition and ends when the calling
 * composable leaves.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Listing
import com.ixlaro.app.data.SessionStore
import com.ixlaro.app.ui.components.AddFab
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.formatDate
import com.ixlaro.app.ui.components.formatMileage
import com.ixlaro.app.ui.components.formatNumber
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// ---------- Bazaar ----------
@Composable
fun BazaarScreen(vm: MainViewModel) {
    // false shows every listing and true shows only the user's own. Each chip writes this flag,
    // and the LaunchedEffect below reacts to the change.
    var mine by remember { mutableStateOf(false) }
    var listings by remember { mutableStateOf<List<Listing>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Listing?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read once per composition and used only to decide whether the open listing belongs to the
    // user, which controls whether the owner actions appear.
    val myId = SessionStore.get().userId
    // Keyed only on scope, so the same lambda survives recompositions. It still reads the current
    // filter, because `mine` is a delegated state property read at call time and not a captured
    // copy.
    // Each load cancels the one still in flight, so a reply for a filter no longer chosen cannot
    // overwrite the list after the newer one.
    val load: () -> Unit = remember(scope) {
        var job: Job? = null
        {
            job?.cancel()
            job = scope.launch {
                loading = true
                error = null
                // If the exception has no message, error stays null. An empty list then falls
                // through to the empty state rather than the error box.
                try { listings = ApiService.getListings(mine) } catch (e: Exception) { ensureActive(); error = e.message }
                loading = false
            }
        }
    }
    // Runs on first composition and again on every change of `mine`. Each run starts a new load in
    // the screen's scope, not in the effect's own scope.
    LaunchedEffect(mine) { load() }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(Brand.bg).withBottomTabBar().verticalScroll(rememberScrollState()).statusBarsPadding()
        ) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(16.dp))
                Text(stringRes(R.string.bz_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Brand.ink)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = !mine, onClick = { mine = false }, label = { Text(stringRes(R.string.bz_all)) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.White, labelColor = Brand.muted,
                            selectedContainerColor = Brand.blue, selectedLabelColor = Color.White))
                    FilterChip(selected = mine, onClick = { mine = true }, label = { Text(stringRes(R.string.bz_mine)) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.White, labelColor = Brand.muted,
                            selectedContainerColor = Brand.blue, selectedLabelColor = Color.White))
                }
                Spacer(Modifier.height(12.dp))
                // The spinner and error box replace the content only while nothing has been
                // fetched yet. During a refresh, or after a refresh fails, the previous listings
                // stay on screen and the error is not shown.
                when {
                    loading && listings.isEmpty() -> LoadingBox()
                    // The `?: ""` is needed because error is a delegated var, so Kotlin cannot
                    // smart-cast it to non-null.
                    error != null && listings.isEmpty() -> ErrorBox(error ?: "") { load() }
                    listings.isEmpty() -> EmptyState(Icons.Rounded.Storefront, stringRes(R.string.bz_empty))
                    else -> listings.forEach { l -> ListingCard(l) { selected = l } }
                }
                // Extra bottom space so the last card can scroll clear of the floating add button,
                // which sits 90dp above the bottom edge.
                Spacer(Modifier.height(110.dp))
            }
        }
        AddFab(onClick = { showAdd = true }, modifier = Modifier.align(Alignment.BottomEnd)
            .padding(end = 20.dp, bottom = 90.dp))
    }
    // The sheet is shown whenever a listing is selected. After a change the selection is cleared
    // and the list reloads, so the sheet never shows stale data.
    selected?.let { l -> ListingSheet(l, isMine = l.userId == myId, onDismiss = { selected = null }, onChanged = { selected = null; load() }) }
    // The list reloads and the toast appears only after the dialog reports a successful save.
    // Cancel just hides the dialog.
    if (showAdd) AddListingDialog(onDismiss = { showAdd = false }, onSaved = { showAdd = false; load(); vm.showToast("Published") })
}

/**
 * Shows one listing as a tappable row: title, a make/model/year subtitle, the price if it is
 * positive, and a status badge.
 */
@Composable
private fun ListingCard(listing: Listing, onClick: () -> Unit) {
    AppCard(Modifier.padding(bottom = 10.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Rounded.Storefront, Brand.grad1, size = 46.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(listing.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                // Blank parts are dropped before joining. For example, make "A", model "B" and
                // year 2018 give "A B · 2018". Make "A" with year 0 gives "A". Blank make and
                // model with year 0 give an empty string.
                val label = listOf((listing.make + " " + listing.model).trim().ifBlank { null }, listing.year.takeIf { it > 0 }?.toString())
                    .filterNotNull().joinToString(" · ")
                Text(label, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            }
            Column(horizontalAlignment = Alignment.End) {
                // A price of zero or less counts as "no price" and is hidden. This includes the
                // 0.0 the add dialog sends when the price field cannot be parsed.
                if (listing.price > 0) Text("€${formatNumber(listing.price)}", style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold, color = Brand.greenDark)
                // Only the exact status "sold" gets the muted colour. Every other status string is
                // shown in green.
                StatusBadge(listing.status, if (listing.status == "sold") Brand.muted else Brand.green)
            }
        }
    }
}

/**
 * Bottom sheet with the listing's details and, for the owner only, buttons to mark it sold or
 * delete it. Success is reported through onChanged so the caller can reload.
 */
@Composable
private fun ListingSheet(listing: Listing, isMine: Boolean, onDismiss: () -> Unit, onChanged: () -> Unit) {
    var deleteConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Rounded.Storefront, Brand.grad1, size = 48.dp)
                Spacer(Modifier.size(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(listing.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(stringRes(R.string.bz_seller, listing.sellerName), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                }
                StatusBadge(listing.status, if (listing.status == "sold") Brand.muted else Brand.green)
            }
            Spacer(Modifier.height(16.dp))
            // Each detail row appears only when its value carries information: a positive price, a
            // non-blank make/model, a positive year or a positive mileage.
            if (listing.price > 0) InfoRow(stringRes(R.string.bz_price), "€" + formatNumber(listing.price), Brand.greenDark)
            val makeModel = (listing.make + " " + listing.model).trim()
            if (makeModel.isNotBlank()) InfoRow(stringRes(R.string.bz_title_field), makeModel)
            if (listing.year > 0) InfoRow(stringRes(R.string.vehicle_year), listing.year.toString())
            // Mileage is formatted with the unit system from the session at the time of
            // composition.
            if (listing.mileageKm > 0) InfoRow(
                stringRes(R.string.vehicle_mileage),
                formatMileage(listing.mileageKm, SessionStore.get().unitSystem)
            )
            // Only the first ten characters of createdAt are passed to formatDate. A shorter
            // string is passed whole.
            InfoRow(stringRes(R.string.bz_listed), formatDate(listing.createdAt.take(10)))
            if (listing.description.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(listing.description, style = MaterialTheme.typography.bodyMedium, color = Brand.ink)
            }
            // isMine comes from comparing the listing's userId with the session user. Non-owners
            // see only the details.
            if (isMine) {
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // An already sold listing offers only the delete button, which then takes the
                    // row alone.
                    if (listing.status != "sold") {
                        TextButton(onClick = {
                            scope.launch {
                                // markListingSold closes the sheet and reloads whether or not the
                                // call succeeds; a failure is not shown.
                                markListingSold(listing, onDismiss, onChanged)
                            }
                        }, modifier = Modifier.weight(1f)) { Text(stringRes(R.string.bz_mark_sold), color = Brand.greenDark, fontWeight = FontWeight.SemiBold) }
                    }
                    TextButton(onClick = { deleteConfirm = true }, modifier = Modifier.weight(1f)) {
                        Text(stringRes(R.string.bz_delete), color = Brand.red, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
    // The confirmation dialog is drawn outside the ModalBottomSheet, as a sibling of it, so it can
    // appear over the sheet.
    if (deleteConfirm) {
        AlertDialog(
            onDismissRequest = { deleteConfirm = false },
            confirmButton = { TextButton(onClick = {
                deleteConfirm = false; scope.launch {
                    // The dialog closes at once; the sheet only after the request, so closing it
                    // cannot cancel the call. The list reloads whether or not the delete succeeds.
                    deleteListing(listing) { onDismiss(); onChanged() }
                }
            }) { Text(stringRes(R.string.action_delete), color = Brand.red) } },
            dismissButton = { TextButton(onClick = { deleteConfirm = false }) { Text(stringRes(R.string.action_cancel)) } },
            title = { Text(stringRes(R.string.bz_delete)) },
            text = { Text(stringRes(R.string.bz_delete_confirm)) },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }
}

/**
 * Form for a new listing with a title, a price and a description. Save is allowed only with a
 * non-blank title. onSaved is called only after the create call succeeds.
 */
@Composable
private fun AddListingDialog(onDismiss: () -> Unit, onSaved: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    // True from the moment save is tapped until the call fails. While it is true, save, cancel and
    // an outside tap are all ignored, so a second create cannot start. It is not reset on success,
    // because onSaved closes the dialog.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = {
                busy = true
                scope.launch {
                    runCatching {
                        // Title and description are trimmed first. Because save needs a non-blank
                        // title, the trimmed title is never empty. A price that does not parse,
                        // such as "12,5" or an empty field, becomes 0.0.
                        ApiService.addListing(title.trim(), description.trim(), price.toDoubleOrNull() ?: 0.0, null)
                        onSaved()
                    }.onFailure { busy = false; toast(context, it.message ?: "") }
                }
            }, enabled = !busy && title.isNotBlank()) { Text(stringRes(R.string.action_save), fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(stringRes(R.string.action_cancel)) } },
        title = { Text(stringRes(R.string.bz_new)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it }, label = { Text(stringRes(R.string.bz_title_field)) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.blue))
                Spacer(Modifier.height(10.dp))
                // The number keyboard limits what is easy to type, not what is accepted. Any text
                // can still reach this field and is parsed only on save.
                OutlinedTextField(price, { price = it }, label = { Text(stringRes(R.string.bz_price)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.blue))
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(description, { description = it }, label = { Text(stringRes(R.string.bz_desc)) },
                    modifier = Modifier.fillMaxWidth(), minLines = 3, shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.blue))
            }
        },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White
    )
}

/*
 * Asks ApiService to mark a listing sold, then dismisses and notifies whether or not that
 * succeeded.
 */
private suspend fun markListingSold(
    listing: Listing,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    runCatching { ApiService.setListingStatus(listing.id, "sold") }
    onDismiss(); onChanged()
}

/*
 * Deletes a listing through ApiService and calls onChanged whether or not the delete succeeded.
 */
private suspend fun deleteListing(
    listing: Listing,
    onChanged: () -> Unit,
) {
    runCatching { ApiService.deleteListing(listing.id) }
    onChanged()
}
