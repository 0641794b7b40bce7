/*
 * One vehicle's page: a header with back and the vehicle's name, its information and fuel
 * consumption, its photos (added from the system picker, deleted after a confirm), and the
 * Maintenance, Fuel, Documents and Utilities tabs, each a list with delete and an add form. The
 * forms are FormDialog, which VehicleDetailScreen.restartFormDialog re-runs with a Composer handed
 * in. All state lives in the screen; every change reloads the whole detail through
 * loadVehicleDetail.
 */
package com.ixlaro.app.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiConfig
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Vehicle
import com.ixlaro.app.api.VehicleDetailData
import com.ixlaro.app.api.VehiclePhoto
import com.ixlaro.app.data.SessionStore
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.ValueDropdown
import com.ixlaro.app.ui.components.daysFromNow
import com.ixlaro.app.ui.components.formatDate
import com.ixlaro.app.ui.components.formatMileage
import com.ixlaro.app.ui.components.formatNumber
import com.ixlaro.app.ui.components.fuelTypeLabel
import com.ixlaro.app.ui.components.kmOf
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.today
import com.ixlaro.app.ui.components.transmissionLabel
import com.ixlaro.app.ui.components.unitSuffix
import com.ixlaro.app.ui.theme.Brand
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The public entry point; all state lives in `VehicleDetail`, which the key makes start over when
 * the id changes.
 */
@Composable
fun VehicleDetailScreen(vm: MainViewModel, vehicleId: Int) {
    // Keyed on the id, so a detail opened over another one starts afresh.
    key(vehicleId) { VehicleDetail(vm, vehicleId) }
}

/**
 * Holds the load state, the open tab, the open form and the pending confirm. Every change that is
 * saved or deleted ends by calling `load`, so the lists are never patched by hand.
 */
@Composable
private fun VehicleDetail(vm: MainViewModel, vehicleId: Int) {
    // These three states are handed to `loadVehicleDetail`, which fills them; this screen reads
    // only `error` and `data`.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Once data has arrived, the `when` below keeps showing it during later reloads, and an error
    // after that does not replace the content.
    val data = remember { mutableStateOf<VehicleDetailData?>(null) }
    var tab by remember { mutableStateOf(DetailTab.Maintenance) }
    // Names the tab whose add form is open, or null when no form is showing.
    var adding by remember { mutableStateOf<DetailTab?>(null) }
    // The confirm dialog's message and the delete it runs; null while none is asked.
    var confirm by remember { mutableStateOf<Pair<Int, suspend () -> Unit>?>(null) }
    // Deletes, uploads and reloads run in this scope, which is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val unit = SessionStore.get().unitSystem
    // Resolved here so the picker callback, which runs outside composition, already has the
    // failure text to pass on.
    val photoFailed = stringRes(R.string.vd_photo_failed)
    // Remembered so the same lambda is reused across recompositions; each call starts a new load
    // coroutine.
    val load: () -> Unit = remember(scope) { { scope.launch { loadVehicleDetail(vehicleId, loading, error, data) } } }
    // A null uri means the picker was closed without a choice, and nothing is uploaded. After an
    // upload, `load` is passed on so the detail can be refreshed.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadVehiclePhoto(vm, photoFailed, context, uri, vehicleId, load) }
    }
    // Keyed on `Unit`, so this runs once for each vehicle id, thanks to the key above. The first
    // load starts before any pending form is opened.
    LaunchedEffect(Unit) {
        load()
        // The kind the service menu asked for opens its tab and form once; the view model forgets it.
        val pending = when (vm.consumePendingDetailAdd()) {
            "maintenance" -> DetailTab.Maintenance
            "fuel" -> DetailTab.Fuel
            "document" -> DetailTab.Documents
            "utility" -> DetailTab.Utilities
            else -> null
        }
        // Opens the tab and its add form at once, even while the first load is still running,
        // because the forms are drawn outside the content `when`.
        if (pending != null) { tab = pending; adding = pending }
    }
    val d = data.value
    // Joins make and model and drops blank parts. For example, make "Ford" with an empty model
    // gives "Ford". The result is empty until data arrives, and it serves as both the header and
    // the subtitle of every form.
    val title = d?.vehicle?.let { v -> listOf(v.make, v.model).filter { it.isNotBlank() }.joinToString(" ") }.orEmpty()
    // Pairs a record's delete with the shared confirm text; the delete runs only if the user
    // confirms it.
    val askDelete: (suspend () -> Unit) -> Unit = { confirm = R.string.vd_delete_confirm to it }

    Column(Modifier.fillMaxSize().background(Brand.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.popBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringRes(R.string.auth_back), tint = Brand.ink)
            }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Brand.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(horizontal = 16.dp)) {
            when {
                // Shown only while there is no data yet; its retry runs the same load again.
                d == null && error.value != null -> ErrorBox(error.value ?: "") { load() }
                d == null -> LoadingBox()
                else -> {
                    InfoCard(d.vehicle, d.consumption, unit)
                    SectionTitle(stringRes(R.string.vd_photos))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The null tile always comes first and opens the system picker for any
                        // image type.
                        PhotoTile(null) { picker.launch("image/*") }
                        d.photos.forEach { p ->
                            PhotoTile(p) { confirm = R.string.vd_delete_photo_confirm to { deletePhotoAndReload(load, p, vehicleId) } }
                        }
                    }
                    if (d.photos.isEmpty()) Text(stringRes(R.string.vd_no_photos), Modifier.padding(top = 6.dp),
                        color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // `tab.ordinal` works as the index because the tabs below are drawn in
                        // `DetailTab.entries` order.
                        ScrollableTabRow(selectedTabIndex = tab.ordinal, modifier = Modifier.weight(1f),
                            containerColor = Color.Transparent, contentColor = Brand.blue, edgePadding = 0.dp) {
                            DetailTab.entries.forEach { t -> Tab(selected = t == tab, onClick = { tab = t }, text = { Text(stringRes(t.labelRes)) }) }
                        }
                        // Opens the add form for whichever tab is selected at that moment.
                        IconButton(onClick = { adding = tab }) { Icon(Icons.Rounded.Add, stringRes(R.string.common_add), tint = Brand.blue) }
                    }
                    Spacer(Modifier.height(8.dp))
                    when (tab) {
                        // Each part that is missing is null and is dropped. Mileage and cost show
                        // only above 0, hours only when present, and the next date only when not
                        // blank. For example, a record with 0 km, no hours and cost 120 reads as
                        // its date followed by "120".
                        DetailTab.Maintenance -> Records(d.maintenance, R.string.vd_empty_maintenance) { m ->
                            RecordRow(m.serviceType, listOfNotNull(
                                formatDate(m.date),
                                m.mileageKm.takeIf { it > 0 }?.let { stringRes(R.string.vd_mileage_at, formatMileage(it, unit)) },
                                m.hours?.let { stringRes(R.string.vd_hours_at, formatNumber(it)) },
                                m.cost.takeIf { it > 0 }?.let { formatNumber(it) },
                                m.nextDate.takeIf { it.isNotBlank() }?.let { stringRes(R.string.vd_next_date) + " " + formatDate(it) },
                            )) { askDelete { deleteMaintenanceAndReload(load, m, vehicleId) } }
                        }
                        // Unlike maintenance, mileage is always listed here, even when it is 0,
                        // and a full tank adds a blue badge.
                        DetailTab.Fuel -> Records(d.fuelLogs, R.string.vd_empty_fuel) { f ->
                            RecordRow("${formatNumber(f.liters)} L", listOfNotNull(formatDate(f.date),
                                stringRes(R.string.vd_mileage_at, formatMileage(f.mileageKm, unit)), formatNumber(f.totalCost)),
                                if (f.fullTank) stringRes(R.string.fuel_full_badge) to Brand.blue else null,
                            ) { askDelete { deleteFuelLogAndReload(load, f, vehicleId) } }
                        }
                        // The type is dropped when blank, but the date range is always shown; the
                        // badge comes from the end date.
                        DetailTab.Documents -> Records(d.documents, R.string.vd_empty_docs) { doc ->
                            RecordRow(doc.title, listOfNotNull(doc.documentType.takeIf { it.isNotBlank() },
                                "${formatDate(doc.startDate)} – ${formatDate(doc.endDate)}"), expiryStatus(doc.endDate),
                            ) { askDelete { deleteDocumentAndReload(load, doc, vehicleId) } }
                        }
                        // A known type key shows its label, and an unknown key shows as it is. For
                        // example, "jack" with an empty name gets the jack label as its title and
                        // only the expiry in its details, while a named item lists that label as a
                        // detail.
                        DetailTab.Utilities -> Records(d.utilities, R.string.vd_empty_utilities) { u ->
                            val type = utilityTypes.firstOrNull { it.first == u.utilityType }?.let { stringRes(it.second) } ?: u.utilityType
                            RecordRow(u.name.ifBlank { type }, listOfNotNull(type.takeIf { u.name.isNotBlank() },
                                u.expiryDate.takeIf { it.isNotBlank() }?.let { formatDate(it) }), expiryStatus(u.expiryDate),
                            ) { askDelete { deleteUtilityAndReload(load, u, vehicleId) } }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Cancel only closes the form, while a save also reloads, so the new record appears in the
    // list.
    val close = { adding = null }
    val saved = { adding = null; load() }
    // At most one form is drawn, because `adding` holds a single tab.
    when (adding) {
        DetailTab.Maintenance -> MaintenanceForm(vehicleId, title, unit, close, saved)
        DetailTab.Fuel -> FuelForm(vehicleId, title, unit, close, saved)
        DetailTab.Documents -> DocumentForm(vehicleId, title, close, saved)
        DetailTab.Utilities -> UtilityForm(vehicleId, title, close, saved)
        null -> {}
    }
    // The confirm button clears `confirm` before launching the delete, so the dialog closes at
    // once rather than staying up while the delete runs.
    confirm?.let { (message, delete) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { confirm = null; scope.launch { delete() } }) {
                Text(stringRes(R.string.common_delete), color = Brand.red) } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringRes(R.string.common_cancel)) } },
            text = { Text(stringRes(message)) },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White,
        )
    }
}

object VehicleDetailScreen {
    /** Re-runs the form dialog with the Composer and flags handed in, for FormDialogRestart. */
    fun restartFormDialog(
        title: String, subtitle: String, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit,
        content: @Composable () -> Unit, composer: Composer, changed: Int,
    ) {
        // Builds the same `FormDialog` call with the arguments given, so the restart draws the
        // dialog the caller asked for.
        val body: @Composable () -> Unit = { FormDialog(title, subtitle, enabled, onConfirm, onDismiss, content) }
        @Suppress("UNCHECKED_CAST")
        (body as (Composer, Int) -> Unit).invoke(composer, changed)
    }
}

/** The add forms' dialog; confirm and dismiss are off while a save runs (not [enabled]). */
@Composable
private fun FormDialog(
    title: String, subtitle: String, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // While a save runs, a tap outside or a back press does nothing, so the form cannot be closed
    // halfway through.
    AlertDialog(
        onDismissRequest = { if (enabled) onDismiss() },
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) {
            // `busy` is simply the opposite of `enabled`, so the save button shows its busy form
            // exactly while both buttons are off.
            FormDialogButtonContent(busy = !enabled, confirmText = stringRes(R.string.common_save)) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = enabled) { Text(stringRes(R.string.common_cancel)) } },
        title = { Column {
            Text(title, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
        } },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White,
    )
}

/**
 * Each field is its own remembered text state, and the date starts at today. The typed values and
 * the busy and error states go to `addMaintenanceDialogSave`, along with a lambda that does the
 * actual request.
 */
@Composable
private fun MaintenanceForm(vehicleId: Int, subtitle: String, unit: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val serviceType = text()
    val date = text(today())
    val mileage = text()
    val nextMileage = text()
    val nextDate = text()
    val cost = text()
    val notes = text()
    val hours = text()
    val busy = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The form's `busy` state drives `enabled`, so setting it first turns both buttons off before
    // the save coroutine starts.
    FormDialog(stringRes(R.string.vd_add_maintenance), subtitle, !busy.value, {
        busy.value = true
        scope.launch {
            // Both mileage values pass through `kmOf` with the user's unit before they are sent,
            // and a missing next date or note goes out as an empty string.
            addMaintenanceDialogSave({ type, day, km, nextKm, next, price, note, h ->
                ApiService.addMaintenance(vehicleId, type, day, km?.let { kmOf(it, unit) }, nextKm?.let { kmOf(it, unit) }, next.orEmpty(), price, note.orEmpty(), h)
            }, onSaved, context, serviceType, date, mileage, nextMileage, nextDate, cost, notes, hours, busy, localError)
        }
    }, onDismiss) {
        Field(serviceType, R.string.vd_service_type)
        Field(date, R.string.vd_date)
        Field(mileage, R.string.vd_km, number = true, suffix = unitSuffix(unit))
        Field(hours, R.string.vd_hours, number = true, hint = stringRes(R.string.vd_hours_hint))
        Field(cost, R.string.vd_cost, number = true)
        Field(nextMileage, R.string.vd_next_mileage, number = true, suffix = unitSuffix(unit))
        Field(nextDate, R.string.vd_next_date)
        Field(notes, R.string.vd_notes)
        // Drawn under the fields whenever the save helper, which was handed `localError`, leaves a
        // message in it.
        localError.value?.let { ErrorText(it) }
    }
}

/**
 * This form has no error line of its own; only the busy state and `onSaved` are handed to the save
 * helper.
 */
@Composable
private fun FuelForm(vehicleId: Int, subtitle: String, unit: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val date = text(today())
    val mileage = text()
    val liters = text()
    val price = text()
    val fullTank = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    FormDialog(stringRes(R.string.vd_add_fuel), subtitle, !busy.value, {
        busy.value = true
        scope.launch {
            // Missing mileage, litres or price are sent as 0.0, and the mileage is converted from
            // the user's unit through `kmOf`.
            addFuelDialogSave({ day, km, l, p, full ->
                ApiService.addFuelLog(vehicleId, day, kmOf(km ?: 0.0, unit), l ?: 0.0, p ?: 0.0, full)
            },
                onSaved, context, date, mileage, liters, price, fullTank, busy)
        }
    }, onDismiss) {
        Field(date, R.string.vd_date)
        Field(mileage, R.string.vd_km, number = true, suffix = unitSuffix(unit))
        Field(liters, R.string.vd_liters, number = true, suffix = "L")
        Field(price, R.string.vd_price_per_liter, number = true)
        // As on the sign-up screen, the whole row toggles the box, so the checkbox takes no click
        // handler.
        Row(Modifier.fillMaxWidth().toggleable(fullTank.value) { fullTank.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = fullTank.value, onCheckedChange = null)
            Text(stringRes(R.string.fuel_full_tank), color = Brand.ink)
        }
    }
}

/**
 * The start date starts at today. Missing dates or notes go out as empty strings in the lambda
 * below.
 */
@Composable
private fun DocumentForm(vehicleId: Int, subtitle: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val docType = text()
    val title = text()
    val startDate = text(today())
    val endDate = text()
    val notes = text()
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    FormDialog(stringRes(R.string.vd_add_document), subtitle, !busy.value, {
        busy.value = true
        scope.launch {
            addDocumentDialogSave({ type, name, start, end, note ->
                ApiService.addDocument(vehicleId, type, name, start.orEmpty(), end.orEmpty(), note.orEmpty())
            }, onSaved, context, docType, title, startDate, endDate, notes, busy)
        }
    }, onDismiss) {
        Field(docType, R.string.vd_doc_type)
        Field(title, R.string.vd_doc_title)
        Field(startDate, R.string.vd_start_date)
        Field(endDate, R.string.vd_end_date)
        Field(notes, R.string.vd_notes)
    }
}

@Composable
private fun UtilityForm(vehicleId: Int, subtitle: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Starts on the first key of `utilityTypes`, so the dropdown always has a matching label.
    val utilType = text(utilityTypes.first().first)
    val name = text()
    val expiryDate = text()
    val notes = text()
    val busy = remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val labels = utilityTypes.map { stringRes(it.second) }
    val otherRequired = stringRes(R.string.vd_utility_other_required)
    FormDialog(stringRes(R.string.vd_add_utility), subtitle, !busy.value, {
        // The trimmed name is what gets sent. The "other" check runs before `busy` is set, so a
        // refused save leaves the dialog open and editable.
        val trimmedName = name.value.trim()
        // An item of type "other" is known only by its name, so it is not sent without one.
        if (utilType.value == "other" && trimmedName.isEmpty()) localError = otherRequired
        else {
            localError = null
            busy.value = true
            scope.launch {
                addUtilityDialogSave({ type, n, expiry, note ->
                    ApiService.addUtility(vehicleId, type, n, expiry.orEmpty(), note.orEmpty())
                }, trimmedName, onSaved, context, utilType, expiryDate, notes, busy)
            }
        }
    }, onDismiss) {
        // Labels and keys line up by index with `utilityTypes`, so the shown label is found from
        // the key, and a pick is turned back into its key the same way.
        ValueDropdown(stringRes(R.string.vd_utility_type), labels[utilityTypes.indexOfFirst { it.first == utilType.value }],
            labels, { utilType.value = utilityTypes[labels.indexOf(it)].first }, Modifier.padding(bottom = 8.dp))
        Field(name, R.string.vd_utility_name)
        Field(expiryDate, R.string.vd_expiry_date)
        Field(notes, R.string.vd_notes)
        localError?.let { ErrorText(it) }
    }
}

/** The utility type keys the backend stores, with their labels; "other" needs a name. */
private val utilityTypes = listOf(
    "fire_extinguisher" to R.string.util_fire_extinguisher,
    "first_aid_kit" to R.string.util_first_aid_kit,
    "jack" to R.string.util_jack,
    "reflective_vest" to R.string.util_reflective_vest,
    "spare_wheel" to R.string.util_spare_wheel,
    "tool_kit" to R.string.util_tool_kit,
    "warning_triangle" to R.string.util_warning_triangle,
    "other" to R.string.common_other,
)

/** A document's or utility's state from its end date: expired before today, expiring within 30 days. */
@Composable
private fun expiryStatus(date: String): Pair<String, Color>? {
    // Keeps the first ten characters, which is the year-month-day part of a longer timestamp. The
    // comparisons below are plain string comparisons, so they order correctly only when both sides
    // use the same fixed-width year-month-day form. An end date exactly 30 days ahead still counts
    // as expiring.
    val day = date.take(10)
    return when {
        day.isBlank() -> null
        day < today() -> stringRes(R.string.vd_status_expired) to Brand.red
        day <= daysFromNow(30) -> stringRes(R.string.vd_status_expiring) to Brand.amber
        else -> stringRes(R.string.vd_status_active) to Brand.green
    }
}

/**
 * Remembered at each call site, so every field of a form keeps its own text across recompositions.
 */
@Composable
private fun text(initial: String = "") = remember { mutableStateOf(initial) }

@Composable
private fun Field(state: MutableState<String>, label: Int, number: Boolean = false, suffix: String? = null, hint: String? = null) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth().padding(bottom = 8.dp),
        label = { Text(stringRes(label)) }, singleLine = true,
        trailingIcon = suffix?.let { { Text(it, style = MaterialTheme.typography.labelSmall, color = Brand.muted) } },
        supportingText = hint?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
            focusedLabelColor = Brand.blue),
    )
}

@Composable
private fun ErrorText(message: String) =
    Text(message, color = Brand.red, style = MaterialTheme.typography.bodySmall)

@Composable
private fun SectionTitle(text: String) = Text(text, Modifier.padding(top = 16.dp, bottom = 8.dp),
    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Brand.ink)

/** The information card with the consumption figure under it. */
@Composable
private fun InfoCard(v: Vehicle, consumption: String?, unit: String) {
    // Rows whose value is blank are left out. A year or power of 0 and a missing purchase price or
    // value count as blank, so they never show as "0".
    SectionTitle(stringRes(R.string.vd_info))
    AppCard {
        listOf(
            R.string.vehicle_make to v.make,
            R.string.vehicle_model to v.model,
            R.string.vehicle_year to (if (v.year > 0) v.year.toString() else ""),
            R.string.vehicle_mileage to formatMileage(v.mileageKm, unit),
            R.string.vehicle_fuel_type to fuelTypeLabel(v.fuelType),
            R.string.vehicle_transmission to transmissionLabel(v.transmission),
            R.string.vehicle_power to (if (v.power > 0) stringRes(R.string.vd_power_value, v.power) else ""),
            R.string.vehicle_vin to v.vin,
            R.string.vehicle_reg_number to v.registrationNumber,
            R.string.vehicle_purchase_date to (if (v.purchaseDate.isBlank()) "" else formatDate(v.purchaseDate)),
            R.string.vehicle_purchase_price to (v.purchasePrice?.let { formatNumber(it) } ?: ""),
            R.string.vehicle_estimated_value to (v.estimatedValue?.let { formatNumber(it) } ?: ""),
            R.string.vehicle_notes to v.notes,
        ).filter { it.second.isNotBlank() }.forEach { (label, value) -> InfoRow(stringRes(label), value) }
    }
    Spacer(Modifier.height(10.dp))
    // A null or blank figure shows the empty text instead of a value.
    AppCard {
        Text(stringRes(R.string.vd_consumption), color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
        Text(
            if (consumption.isNullOrBlank()) stringRes(R.string.vd_consumption_empty)
            else stringRes(R.string.vd_consumption_value, consumption),
            color = Brand.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** A photo with its delete button, or, for null, the tile that adds one; [onClick] does either. */
@Composable
private fun PhotoTile(photo: VehiclePhoto?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The add tile returns early, so the image loading below runs only for real photos.
    if (photo == null) {
        Column(Modifier.size(96.dp).clip(shape).background(Brand.blueLight).border(1.dp, Brand.blue, shape).clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(Icons.Rounded.AddAPhoto, null, tint = Brand.blue)
            Text(stringRes(R.string.vd_add_photo), color = Brand.blue, style = MaterialTheme.typography.labelSmall)
        }
        return
    }
    val url = ApiConfig.resolveUrl(photo.filePath)
    // Keyed on the url, so a tile whose photo path changes fetches again. The value stays null,
    // showing the placeholder icon, until the fetch ends and if it fails.
    val image by produceState<ImageBitmap?>(null, url) { value = fetchImage(url) }
    val description = stringRes(R.string.vd_photo)
    Box(Modifier.size(96.dp).clip(shape).background(Brand.border)) {
        image?.let { Image(it, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Rounded.Image, description, Modifier.align(Alignment.Center), tint = Brand.muted)
        // The delete button calls the same `onClick` the caller gave for this photo, which here
        // asks for confirmation first.
        IconButton(onClick, Modifier.align(Alignment.TopEnd).size(32.dp)) {
            Icon(Icons.Rounded.Close, stringRes(R.string.common_delete), Modifier.background(Color.White, RoundedCornerShape(50)),
                tint = Brand.red)
        }
    }
}

/** Fetches and decodes one photo off the main thread; null when it cannot be had or decoded. */
private suspend fun fetchImage(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // Any failure, whether in the URL, the network or the read, becomes null. `decodeByteArray`
    // also gives null for bytes it cannot decode.
    runCatching {
        // The whole file is read into memory before decoding, and `use` closes the stream
        // afterwards.
        val bytes = URL(url).openStream().use { it.readBytes() }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}

@Composable
private fun <T> Records(items: List<T>, empty: Int, row: @Composable (T) -> Unit) {
    // Shows the tab's own empty text when there are no items; otherwise it draws one row per item,
    // in list order.
    if (items.isEmpty()) EmptyState(Icons.Rounded.Description, stringRes(empty)) else items.forEach { row(it) }
}

/** One list entry: a title, its details joined by dots, an optional badge, and delete. */
@Composable
private fun RecordRow(title: String, details: List<String>, badge: Pair<String, Color>? = null, onDelete: () -> Unit) {
    AppCard(Modifier.padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                // Only the parts given are joined, so missing details leave no empty separators.
                Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            }
            badge?.let { StatusBadge(it.first, it.second) }
            IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, stringRes(R.string.common_delete), tint = Brand.red) }
        }
    }
}

/*
 * Lists four detail tabs, each carrying the string resource ID used as its label.
 */
private enum class DetailTab(val labelRes: Int) {
    /**
     * Declaration order is both the order of the tabs and the index used by the tab row, so
     * reordering these entries moves the tabs and their selection together.
     */
    Maintenance(R.string.vd_tab_maintenance),
    Fuel(R.string.vd_tab_fuel),
    Documents(R.string.vd_tab_documents),
    Utilities(R.string.vd_tab_utilities)
}
