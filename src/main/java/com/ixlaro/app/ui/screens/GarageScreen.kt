/*
 * The Garage tab: the user's vehicles from ApiService.getVehicles as cards (make, model, year,
 * type, mileage in the user's unit and badges for due service and expiring documents and kit),
 * each opening its detail, with edit and delete buttons. One dialog adds or edits a vehicle: type
 * chips, make / model / engine picked from the server's catalogue (or typed through the "other"
 * choice), year, mileage, fuel type, transmission and the optional details under "More details".
 * vm.pendingAddVehicle opens the add form until it closes.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.rounded.AirportShuttle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Vehicle
import com.ixlaro.app.api.VehicleEngineRef
import com.ixlaro.app.api.VehicleModelRef
import com.ixlaro.app.data.SessionStore
import com.ixlaro.app.ui.components.AddFab
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.SearchableDropdown
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.ValueDropdown
import com.ixlaro.app.ui.components.formatMileage
import com.ixlaro.app.ui.components.formatNumber
import com.ixlaro.app.ui.components.fuelTypeOptions
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.transmissionOptions
import com.ixlaro.app.ui.components.unitSuffix
import com.ixlaro.app.ui.components.distanceIn
import com.ixlaro.app.ui.components.kmOf
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.theme.Brand

import kotlinx.coroutines.launch

/** The vehicle type keys the server stores, with their labels. */
private val vehicleTypes = listOf(
    "car" to R.string.vehicle_type_car, "suv" to R.string.vehicle_type_suv,
    "truck" to R.string.vehicle_type_truck, "van" to R.string.vehicle_type_van,
    "motorcycle" to R.string.vehicle_type_motorcycle, "atv" to R.string.vehicle_type_atv,
)

/**
 * Holds all of the tab's state locally. load fetches the list once on entry, again after a save,
 * after a delete and on the error box's retry. The form and the delete dialog are driven by plain
 * state: showForm with editing chooses between add and edit, and a non-null deleting shows the
 * confirmation.
 */
@Composable
fun GarageScreen(vm: MainViewModel) {
    // Replaced only when a fetch succeeds, so a failed reload keeps the previous list on screen.
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The form is shown while showForm is true; editing is null for a new vehicle.
    var showForm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Vehicle?>(null) }
    // Set by a card's delete button. It is cleared as soon as the user confirms, so the dialog
    // closes while the request is still running.
    var deleting by remember { mutableStateOf<Vehicle?>(null) }
    // Coroutines started from this scope (loads and deletes) are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The same unit string is passed to the cards for display and to the form, which uses it to
    // turn typed mileage back into km.
    val unit = SessionStore.get().unitSystem

    // Keyed on scope, so the same lambda survives recomposition and can be handed to ErrorBox as
    // its retry. Each call starts its own coroutine. An ApiException shows the server's message as
    // it is, and any other exception becomes the fixed "Network error". loading is reset on both
    // paths.
    val load: () -> Unit = remember(scope) {
        {
            scope.launch {
                loading = true
                error = null
                // error is cleared before the request, so a successful retry removes the error
                // box.
                try {
                    vehicles = ApiService.getVehicles()
                } catch (e: ApiException) {
                    error = e.message
                } catch (e: Exception) {
                    error = "Network error"
                }
                loading = false
            }
        }
    }
    // The Unit key runs this only once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }
    // After sign-up or from the service menu: open the add form. The request is consumed when the
    // form closes, so a recreate (the sign-up's language switch) opens it again.
    LaunchedEffect(vm.pendingAddVehicle) {
        // This only opens the form and never closes it. Closing happens through the dialog's
        // onDismiss or onSaved, which also consume the request.
        if (vm.pendingAddVehicle) { editing = null; showForm = true }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Brand.bg)
                .withBottomTabBar()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
        ) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(16.dp))
                Text(stringRes(R.string.garage_title), style = MaterialTheme.typography.titleLarge,
                    color = Brand.ink, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                // Branch order matters. While reloading, or after a failed reload, an already
                // loaded list is still drawn, and the spinner and error box appear only when there
                // is nothing to show.
                when {
                    loading && vehicles.isEmpty() -> LoadingBox()
                    // error is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check, and the elvis is needed to pass a String.
                    error != null && vehicles.isEmpty() -> ErrorBox(error ?: "", load)
                    vehicles.isEmpty() -> EmptyState(Icons.Rounded.DirectionsCar, stringRes(R.string.garage_empty))
                    else -> vehicles.forEach { v ->
                        VehicleCard(v, unit, onClick = { vm.openVehicle(v.id) },
                            onEdit = { editing = v; showForm = true }, onDelete = { deleting = v })
                    }
                }
                // Room for the last card to scroll clear of the add button.
                Spacer(Modifier.height(120.dp))
            }
        }
        // A null editing puts the form in add mode.
        AddFab(onClick = { editing = null; showForm = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 90.dp))
    }

    // The dialog's remembered fields are created each time it enters composition, so every opening
    // starts from the current editing value. onError only shows a toast and leaves showForm true,
    // so the typed values survive a refused save.
    if (showForm) {
        VehicleFormDialog(
            vehicle = editing, unit = unit,
            onDismiss = { showForm = false; vm.consumePendingAddVehicle() },
            onSaved = { message -> showForm = false; vm.consumePendingAddVehicle(); load(); if (message.isNotBlank()) vm.showToast(message) },
            onError = { vm.showToast(it) },
        )
    }
    // Captures the vehicle as v, so the coroutine still knows which id to delete after deleting
    // has been cleared.
    deleting?.let { v ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton(onClick = {
                deleting = null
                scope.launch {
                    // A refused delete shows the server's message; the list reloads either way.
                    try { vm.showToast(ApiService.deleteVehicle(v.id)) } catch (e: Exception) { vm.showToast(e.message ?: "") }
                    // Runs after the toast whether the delete succeeded or threw, so the list
                    // always reflects the server.
                    load()
                }
            }) { Text(stringRes(R.string.common_delete), color = Brand.red) } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringRes(R.string.common_cancel)) } },
            title = { Text(stringRes(R.string.vehicle_delete)) },
            text = { Text(stringRes(R.string.vehicle_delete_confirm)) },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }
}

/**
 * Chooses the card icon from the type key. "car", "suv" and any unknown key fall back to the car
 * icon, and "atv" shares the motorcycle icon.
 */
private fun typeIcon(type: String): ImageVector = when (type) {
    "truck" -> Icons.Rounded.LocalShipping
    "van" -> Icons.Rounded.AirportShuttle
    "motorcycle", "atv" -> Icons.Rounded.TwoWheeler
    else -> Icons.Rounded.DirectionsCar
}

/**
 * One list entry. Tapping the card opens the detail, while the edit and delete icons have their
 * own handlers.
 */
@Composable
private fun VehicleCard(v: Vehicle, unit: String, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    AppCard(Modifier.padding(bottom = 12.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(typeIcon(v.type), Brand.grad1, size = 46.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                // trim removes the stray space when make or model is empty, e.g. make "" with
                // model "Golf" gives "Golf".
                Text("${v.make} ${v.model}".trim(), style = MaterialTheme.typography.titleSmall,
                    color = Brand.ink, fontWeight = FontWeight.Bold)
                // Year (when known) and type, e.g. "2019 · Car".
                val type = vehicleTypes.find { it.first == v.type }?.let { stringRes(it.second) } ?: v.type
                // A year of 0 is dropped by takeIf, leaving only the type, e.g. year 2019 gives
                // "2019 · Car" and year 0 gives "Car".
                Text(listOfNotNull(v.year.takeIf { it > 0 }?.toString(), type).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                // Mileage is stored in km and formatted in the user's unit.
                Text(formatMileage(v.mileageKm, unit), style = MaterialTheme.typography.bodySmall, color = Brand.ink)
            }
            IconButton(onClick = onEdit) { Icon(Icons.Rounded.Edit, stringRes(R.string.vehicle_edit), tint = Brand.muted) }
            IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, stringRes(R.string.vehicle_delete), tint = Brand.red) }
        }
        // The badge row and its spacer are drawn only when at least one count is positive. Each
        // badge then appears on its own condition.
        if (v.upcomingMaintenance > 0 || v.upcomingDocExpiration > 0 || v.upcomingUtilityExpiration > 0) {
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (v.upcomingMaintenance > 0) StatusBadge(stringRes(R.string.vehicle_maint_due, v.upcomingMaintenance), Brand.amber)
                if (v.upcomingDocExpiration > 0) StatusBadge(stringRes(R.string.vehicle_docs_expiring, v.upcomingDocExpiration), Brand.red)
                if (v.upcomingUtilityExpiration > 0) StatusBadge(stringRes(R.string.vehicle_utils_expiring, v.upcomingUtilityExpiration), Brand.blue)
            }
        }
    }
}

/**
 * The add / edit form. Mileage is typed in the user's unit and sent in km. onSaved gets the
 * server's message; a refused save goes to onError and the form stays open.
 */
@Composable
private fun VehicleFormDialog(
    vehicle: Vehicle?, unit: String, onDismiss: () -> Unit, onSaved: (String) -> Unit, onError: (String) -> Unit,
) {
    // Every field starts from the edited vehicle, or from blanks (and type "car") when adding. The
    // values are read only when the dialog enters composition.
    var type by remember { mutableStateOf(vehicle?.type ?: "car") }
    var make by remember { mutableStateOf(vehicle?.make.orEmpty()) }
    var model by remember { mutableStateOf(vehicle?.model.orEmpty()) }
    var engine by remember { mutableStateOf(vehicle?.engine.orEmpty()) }
    // A stored year of 0 starts as an empty field rather than "0".
    var year by remember { mutableStateOf(vehicle?.year?.takeIf { it > 0 }?.toString().orEmpty()) }
    // Converted from km into the user's unit for editing, and converted back with kmOf on save.
    var mileage by remember { mutableStateOf(vehicle?.let { formatNumber(distanceIn(it.mileageKm, unit)) }.orEmpty()) }
    var fuelType by remember { mutableStateOf(vehicle?.fuelType.orEmpty()) }
    var transmission by remember { mutableStateOf(vehicle?.transmission.orEmpty()) }
    var more by remember { mutableStateOf(false) }
    // A power of 0 starts as an empty field, like the year.
    var power by remember { mutableStateOf(vehicle?.power?.takeIf { it > 0 }?.toString().orEmpty()) }
    var vin by remember { mutableStateOf(vehicle?.vin.orEmpty()) }
    var registration by remember { mutableStateOf(vehicle?.registrationNumber.orEmpty()) }
    var purchaseDate by remember { mutableStateOf(vehicle?.purchaseDate.orEmpty()) }
    var purchasePrice by remember { mutableStateOf(vehicle?.purchasePrice?.let { formatNumber(it) }.orEmpty()) }
    var estimatedValue by remember { mutableStateOf(vehicle?.estimatedValue?.let { formatNumber(it) }.orEmpty()) }
    var notes by remember { mutableStateOf(vehicle?.notes.orEmpty()) }
    // True while the save request runs. It disables both buttons and blocks dismissal by tapping
    // outside.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Fallback toast text for an exception that has no message.
    val errorText = stringRes(R.string.common_error)

    // The catalogue lists; null while loading. A failed fetch leaves the list empty, so only the
    // "other" choice remains.
    var makes by remember { mutableStateOf<List<String>?>(null) }
    // Like makes, null means the request is in flight, which the dropdown shows as loading.
    var models by remember { mutableStateOf<List<VehicleModelRef>?>(null) }
    var engines by remember { mutableStateOf<List<VehicleEngineRef>?>(null) }
    // Refetched whenever the type chip changes. Setting null first makes the dropdown show loading
    // instead of the previous type's makes. The chosen make itself is not cleared.
    LaunchedEffect(type) {
        makes = null
        makes = runCatching { ApiService.vehicleMakes(type) }.getOrDefault(emptyList())
    }
    // A blank make yields an empty list without a request, which leaves only the "other" choice.
    LaunchedEffect(make, type) {
        models = null
        models = if (make.isBlank()) emptyList() else runCatching { ApiService.vehicleModels(make, type) }.getOrDefault(emptyList())
    }
    // Keyed on make and model only. Changing the type does not refetch engines unless it also
    // changes those two values.
    LaunchedEffect(make, model) {
        engines = null
        engines = if (make.isBlank() || model.isBlank()) emptyList()
            else runCatching { ApiService.vehicleEngines(make, model) }.getOrDefault(emptyList())
    }
    // Pairs of (stored key, shown label), as used by the dropdowns below.
    val fuels = fuelTypeOptions()
    val transmissions = transmissionOptions()
    // Label of the choice that switches a catalogue field to free text.
    val other = stringRes(R.string.common_other)

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(stringRes(if (vehicle == null) R.string.garage_add_vehicle else R.string.vehicle_edit),
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Brand.ink)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Type chips. Picking one re-runs the makes fetch through the type key above.
                Text(stringRes(R.string.vehicle_type), color = Brand.muted, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    vehicleTypes.forEach { (key, label) ->
                        FilterChip(
                            selected = type == key, onClick = { type = key },
                            label = { Text(stringRes(label)) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.White, labelColor = Brand.muted,
                                selectedContainerColor = Brand.blue, selectedLabelColor = Color.White,
                            ),
                        )
                    }
                }
                // Picking or typing a make both blank the model and engine, so a model from the
                // old make is never kept.
                Spacer(Modifier.height(10.dp))
                // A new make clears the model and engine; a new model clears the engine.
                CatalogField(stringRes(R.string.vehicle_make), make, makes, other,
                    onPick = { make = it; model = ""; engine = "" }, onType = { make = it; model = ""; engine = "" })
                Spacer(Modifier.height(10.dp))
                // Models show their display text and store their name.
                CatalogField(stringRes(R.string.vehicle_model), models?.find { it.name == model }?.display ?: model,
                    models?.map { it.display }, other,
                    onPick = { d -> model = models?.find { it.display == d }?.name ?: d; engine = "" },
                    onType = { model = it; engine = "" })
                Spacer(Modifier.height(10.dp))
                // A catalogue engine fills the year and fuel type when they are still empty.
                CatalogField(stringRes(R.string.vehicle_engine), engine, engines?.map { it.label },
                    stringRes(R.string.vehicle_engine_none),
                    onPick = { label ->
                        engine = label
                        engines?.find { it.label == label }?.let {
                            // Filled only when the field is blank and the engine has a year, so a
                            // year the user typed is never overwritten.
                            if (year.isBlank() && it.year > 0) year = it.year.toString()
                            // Fills the fuel type only while it is empty, for the same reason.
                            if (fuelType.isBlank()) fuelType = it.fuelType
                        }
                    }, onType = { engine = it })
                Spacer(Modifier.height(10.dp))
                // Nothing is validated here. Text that does not parse as a number is saved as 0.
                VehicleField(year, { year = it }, stringRes(R.string.vehicle_year), KeyboardType.Number)
                Spacer(Modifier.height(10.dp))
                // Typed in the user's unit, which is shown as the suffix.
                VehicleField(mileage, { mileage = it }, stringRes(R.string.vehicle_mileage), KeyboardType.Decimal, unitSuffix(unit))
                Spacer(Modifier.height(10.dp))
                // Shows the label for the stored key, or the raw key if it has none. The selected
                // label comes from the same list, so first always finds its key.
                ValueDropdown(stringRes(R.string.vehicle_fuel_type), fuels.find { it.first == fuelType }?.second ?: fuelType,
                    fuels.map { it.second }, { l -> fuelType = fuels.first { it.second == l }.first })
                Spacer(Modifier.height(10.dp))
                // Works the same way as the fuel dropdown, mapping label to key.
                ValueDropdown(stringRes(R.string.vehicle_transmission),
                    transmissions.find { it.first == transmission }?.second ?: transmission,
                    transmissions.map { it.second }, { l -> transmission = transmissions.first { it.second == l }.first })
                Spacer(Modifier.height(6.dp))
                // Only hides or shows the extra fields. Their values are kept and still sent on
                // save while collapsed.
                TextButton(onClick = { more = !more }) {
                    Text(stringRes(R.string.vehicle_more), color = Brand.blue, fontWeight = FontWeight.SemiBold)
                    Icon(if (more) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, tint = Brand.blue)
                }
                if (more) {
                    VehicleField(power, { power = it }, stringRes(R.string.vehicle_power), KeyboardType.Number)
                    Spacer(Modifier.height(10.dp))
                    VehicleField(vin, { vin = it }, stringRes(R.string.vehicle_vin))
                    Spacer(Modifier.height(10.dp))
                    VehicleField(registration, { registration = it }, stringRes(R.string.vehicle_reg_number))
                    Spacer(Modifier.height(10.dp))
                    VehicleField(purchaseDate, { purchaseDate = it }, stringRes(R.string.vehicle_purchase_date))
                    Spacer(Modifier.height(10.dp))
                    VehicleField(purchasePrice, { purchasePrice = it }, stringRes(R.string.vehicle_purchase_price), KeyboardType.Decimal)
                    Spacer(Modifier.height(10.dp))
                    VehicleField(estimatedValue, { estimatedValue = it }, stringRes(R.string.vehicle_estimated_value), KeyboardType.Decimal)
                    Spacer(Modifier.height(10.dp))
                    VehicleField(notes, { notes = it }, stringRes(R.string.vehicle_notes), minLines = 2)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                busy = true
                scope.launch {
                    // Blank or unparsable mileage becomes 0.0 before conversion, so a cleared
                    // field saves a mileage of 0.
                    val km = kmOf(mileage.trim().toDoubleOrNull() ?: 0.0, unit)
                    // Blank or unparsable year becomes 0, which the cards and this form treat as
                    // "unknown".
                    val y = year.trim().toIntOrNull() ?: 0
                    // Blank prices are sent empty, which clears them on the server.
                    val extra = mapOf(
                        "fuel_type" to fuelType, "transmission" to transmission,
                        "power" to (power.trim().toIntOrNull() ?: 0), "vin" to vin.trim(),
                        "registration_number" to registration.trim(), "purchase_date" to purchaseDate.trim(),
                        "purchase_price" to purchasePrice.trim(), "estimated_value" to estimatedValue.trim(),
                        "notes" to notes.trim(),
                    )
                    // onSaved receives the server's message and runs only on success. busy stays
                    // true in that case because the dialog is closed by the caller.
                    try {
                        onSaved(if (vehicle == null) ApiService.addVehicle(make.trim(), model.trim(), y, engine.trim(), km, type, extra)
                            else ApiService.updateVehicle(vehicle.id, make.trim(), model.trim(), y, engine.trim(), km, type, extra))
                    } catch (e: Exception) {
                        // Reset only on failure, so the user can correct the fields and save
                        // again.
                        busy = false
                        onError(e.message ?: errorText)
                    }
                }
            }, enabled = !busy) { FormDialogButtonContent(busy, stringRes(R.string.vehicle_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(stringRes(R.string.common_cancel)) } },
        containerColor = Color.White,
        shape = RoundedCornerShape(20.dp),
    )
}

/**
 * A catalogue picker with [otherLabel] as its last choice; picking that turns it into a text field
 * for a value the catalogue lacks. [options] is null while loading.
 */
@Composable
private fun CatalogField(
    label: String, value: String, options: List<String>?, otherLabel: String,
    onPick: (String) -> Unit, onType: (String) -> Unit,
) {
    // Remembered per field. Once switched to free text, this field stays a text field until the
    // dialog closes.
    var free by remember { mutableStateOf(false) }
    // In free-text mode each keystroke goes through onType. For the make, that clears the model
    // and engine on every change.
    if (free) VehicleField(value, onType, label)
    else SearchableDropdown(label, value, options.orEmpty() + otherLabel,
        { if (it == otherLabel) { free = true; onType("") } else onPick(it) }, loading = options == null)
}

/**
 * Shared text field. It is single-line unless minLines is above 1, and the suffix is drawn only
 * when one is given.
 */
@Composable
private fun VehicleField(
    value: String, onChange: (String) -> Unit, label: String,
    keyboard: KeyboardType = KeyboardType.Text, suffix: String? = null, minLines: Int = 1,
) {
    // The keyboard type only chooses the on-screen keyboard and does not restrict what can be
    // typed.
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = minLines == 1, minLines = minLines,
        suffix = suffix?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.blue,
        ),
    )
}
