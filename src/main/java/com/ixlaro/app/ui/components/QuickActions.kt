/*
 * Provides two bottom sheets for quick entries: a fuel-entry form and a service menu that routes
 * to other screens. QuickFuelSheet fetches vehicles once, turns them into unique display labels
 * with vehicleOptionList, and maps the chosen label back to a vehicle id when saving through
 * ApiService.addFuelLog. Results are reported through vm.showToast. ServiceSheet starts as a tile
 * grid. The fuel and vehicle tiles close the sheet and hand off to the view model. The other tiles
 * set pendingType, which loads vehicles and switches the same sheet to a vehicle list whose rows
 * call vm.openVehicleWithAdd.
 */
package com.ixlaro.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Vehicle
import com.ixlaro.app.data.SessionStore
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * Builds the dropdown labels paired with vehicle ids. The label doubles as the selection key, so
 * each one is made unique. Example: make "Fiat", model "Egea", year 2019 and no fuel date gives
 * "Fiat Egea (2019) · " followed by neverText. A second vehicle producing the same text, with id
 * 12, gets " #12" appended.
 */
private fun vehicleOptionList(
    vehicles: List<Vehicle>,
    lastFormat: String,
    neverText: String,
): List<Pair<String, Int>> {
    // Holds the labels already emitted. Only later entries are checked against it, so the first
    // occurrence keeps its plain label.
    val seen = mutableSetOf<String>()
    return vehicles.map { v ->
        var label = buildString {
            // Blank make or model parts are dropped so no stray spaces appear. If both are blank,
            // the name falls back to "#" plus the id.
            val mm = listOf(v.make, v.model).filter { it.isNotBlank() }.joinToString(" ")
            append(mm.ifBlank { "#${v.id}" })
            // The year is appended only when it is positive, so a year of 0 leaves no empty
            // parentheses.
            if (v.year > 0) append(" (${v.year})")
        }
        // The positional placeholder in lastFormat is replaced textually with the formatted date.
        // Any other text in the resource stays untouched.
        val last = if (v.lastFuelDate.isNullOrBlank()) neverText
                   else lastFormat.replace("%1\$s", formatDate(v.lastFuelDate))
        label = "$label · $last"
        // The id suffix keeps labels distinct. This matters because the sheet resolves a selection
        // by finding the first option whose label equals it.
        if (label in seen) label = "$label #${v.id}"
        seen += label
        label to v.id
    }
}

/** İşlem tipi seçim karosu — renkli ikon + etiket. */
@Composable
private fun ServiceTypeTile(
    icon: ImageVector,
    grad: Brush,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip is applied before clickable so the ripple stays inside the rounded corners. The
    // fixed 96dp height and single-line label keep tiles in a row the same size.
    Surface(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconTile(icon, grad, size = 40.dp, iconSize = 20.dp)
            Spacer(Modifier.height(8.dp))
            Text(label, style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * Hızlı yakıt ekleme sayfası.
 *   • Araç listesi (dropdown)
 *   • Tarih + KM + Litre + Fiyat alanları ve tam depo işareti
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickFuelSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    // The vehicle list starts empty and loading starts true. This shows the loader rather than the
    // empty state before the first fetch finishes.
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds the chosen display label, not an id. vehicleIdOf converts it back when saving.
    var selectedLabel by remember { mutableStateOf<String?>(null) }
    // The form fields are kept as the raw strings the user typed. They are parsed only when saving,
    // without validation here.
    var date by remember { mutableStateOf(today()) }
    var mileage by remember { mutableStateOf("") }
    var liters by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var fullTank by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The unit system is read from the session on each recomposition. It sets the mileage field's
    // suffix, and the mileage typed in it is converted to km when saving.
    val unit = SessionStore.get().unitSystem

    // These strings are resolved during composition. That lets them serve as remember keys, and
    // lets savedMsg be captured for use inside the save coroutine.
    val lastFormat = stringRes(R.string.qf_last)
    val neverText = stringRes(R.string.qf_never)
    val savedMsg = stringRes(R.string.common_success)

    // Labels are rebuilt only when the vehicle list or the two format strings change, not on every
    // keystroke.
    val options = remember(vehicles, lastFormat, neverText) {
        vehicleOptionList(vehicles, lastFormat, neverText)
    }

    // Runs once when the sheet enters composition. A failed fetch leaves the list empty, and
    // loading is cleared on both paths, so the empty state appears instead of an endless loader.
    LaunchedEffect(Unit) {
        try { vehicles = ApiService.recentFuelVehicles() }
        catch (e: Exception) { /* boş liste */ }
        loading = false
    }
    // Seçim boşsa listedeki ilk aracı seç.
    LaunchedEffect(selectedLabel, options) {
        // Fills in a default only while nothing is chosen. When the fetched options arrive, the
        // first label is selected, and a later user choice is never overwritten.
        if (selectedLabel == null && options.isNotEmpty()) selectedLabel = options.first().first
    }

    // Seçili etiketin araç kimliği; bulunamazsa ilk araç, liste boşsa -1.
    fun vehicleIdOf(): Int =
        options.firstOrNull { it.first == selectedLabel }?.second
            ?: options.firstOrNull()?.second ?: -1

    // Dismissal is ignored while saving. Leaving composition would cancel the remembered scope
    // that runs the save request.
    ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Text(stringRes(R.string.qf_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold, color = Brand.ink)
            Spacer(Modifier.height(14.dp))

            // Three states: loader while fetching, empty state when no vehicles came back,
            // otherwise the form.
            if (loading) LoadingBox()
            else if (options.isEmpty()) EmptyState(Icons.Rounded.DirectionsCar, stringRes(R.string.qf_no_vehicles))
            else {
                // "Araç" değer-dropdown'u.
                // The dropdown works on labels only. Before the default-selection effect runs, an
                // empty string is shown.
                ValueDropdown(
                    label = stringRes(R.string.qf_vehicle),
                    value = selectedLabel ?: "",
                    options = options.map { it.first },
                    onSelect = { selectedLabel = it },
                )
                Spacer(Modifier.height(12.dp))

                // The date is free text prefilled with today(). No format is enforced by this
                // field.
                OutlinedTextField(
                    value = date, onValueChange = { date = it },
                    label = { Text(stringRes(R.string.qf_date)) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
                        focusedLabelColor = Brand.blue,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // The number keyboard type only hints which keyboard to show, so any text can
                // still reach mileage.
                OutlinedTextField(
                    value = mileage, onValueChange = { mileage = it },
                    label = { Text(stringRes(R.string.qf_mileage)) }, singleLine = true,
                    trailingIcon = { Text(unitSuffix(unit), style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold, color = Brand.muted) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
                        focusedLabelColor = Brand.blue,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // Both fields use weight(1f), so liters and price split the row evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = liters, onValueChange = { liters = it },
                        label = { Text(stringRes(R.string.qf_liters)) }, singleLine = true,
                        trailingIcon = { Text("L", style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold, color = Brand.muted) },
                        modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
                            focusedLabelColor = Brand.blue,
                        ),
                    )
                    // The currency suffix is fixed, unlike the mileage suffix, which follows the
                    // unit system.
                    OutlinedTextField(
                        value = price, onValueChange = { price = it },
                        label = { Text(stringRes(R.string.qf_price)) }, singleLine = true,
                        trailingIcon = { Text("₺", style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold, color = Brand.muted) },
                        modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
                            focusedLabelColor = Brand.blue,
                        ),
                    )
                }

                // The whole row toggles the flag, but its click is disabled while a save is
                // running.
                Spacer(Modifier.height(4.dp))
                // Tam depo — etiketine dokununca da işaretlenir.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = !busy) { fullTank = !fullTank }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = fullTank, onCheckedChange = { fullTank = it })
                    Column {
                        Text(stringRes(R.string.fuel_full_tank),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold, color = Brand.ink)
                        Text(stringRes(R.string.fuel_full_tank_hint),
                            style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Saving needs a positive vehicle id. vehicleIdOf returns -1 when there are no
                // options, in which case the click does nothing.
                BrandButton(
                    text = stringRes(R.string.common_save),
                    onClick = {
                        val selId = vehicleIdOf()
                        if (selId > 0) {
                            // Set before launching so the button shows progress and the sheet
                            // refuses dismissal for the whole request.
                            busy = true
                            scope.launch {
                                try {
                                    // Numbers that do not parse are sent as 0.
                                    ApiService.addFuelLog(
                                        selId, date, kmOf(mileage.toDoubleOrNull() ?: 0.0, unit),
                                        liters.toDoubleOrNull() ?: 0.0, price.toDoubleOrNull() ?: 0.0, fullTank,
                                    )
                                    // On success the saved message is shown and the sheet closes.
                                    // On an exception, the failure message is shown and the sheet
                                    // stays open with the input intact.
                                    vm.showToast(savedMsg); onDismiss()
                                } catch (e: Exception) {
                                    vm.showToast(ctx.getString(R.string.qf_save_failed))
                                }
                                // Reached after both outcomes, so the button and dismissal are
                                // unlocked again whenever the sheet is still shown.
                                busy = false
                            }
                        }
                    },
                    busy = busy,
                )
            }
        }
    }
}

/**
 * Servis menüsü — renkli karo ikonlarıyla:
 * ⛽ Yakıt · 🔧 Bakım · 📄 Belge · ⚕️ Hizmet · ➕ Araç.
 * "Bakım/Belge/Hizmet" önce araç seçtirip sonra o ekranı
 * "ekle" modunda açar (vm.openVehicleWithAdd).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    // İşlem tipi seçilince araç listesi sorulur → tıklanınca araç detayı açılır.
    var pendingType by remember { mutableStateOf<String?>(null) }
    // Vehicles are fetched only after a type that needs a vehicle is chosen, so the tile grid
    // opens without a network call.
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    // Starts false because nothing is fetched until pendingType changes.
    var loading by remember { mutableStateOf(false) }

    // Keyed on pendingType so each change re-runs the check. The guard excludes "fuel" and
    // "vehicle"; those tiles dismiss and delegate instead of setting a type.
    LaunchedEffect(pendingType) {
        if (pendingType != null && pendingType != "fuel" && pendingType != "vehicle") {
            loading = true
            // A failed fetch becomes an empty list, which shows the empty state rather than an
            // error.
            vehicles = try { ApiService.recentFuelVehicles() } catch (e: Exception) { emptyList() }
            loading = false
        }
    }

    // Unlike the fuel sheet, dismissal is always allowed because nothing here runs a save.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            // A null pendingType shows the type grid. Any other value switches the same sheet to
            // the vehicle picker.
            if (pendingType == null) {
                Text(stringRes(R.string.svc_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = Brand.ink)
                Text(stringRes(R.string.svc_subtitle),
                    style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                Spacer(Modifier.height(16.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Closes this sheet first, then asks the view model to open the quick fuel
                    // sheet.
                    ServiceTypeTile(Icons.Rounded.LocalGasStation, Brand.grad3,
                        stringRes(R.string.svc_fuel), { onDismiss(); vm.openQuickFuel() },
                        Modifier.weight(1f))
                    ServiceTypeTile(Icons.Rounded.Build, Brand.grad2,
                        stringRes(R.string.svc_maintenance), { pendingType = "maintenance" },
                        Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    ServiceTypeTile(Icons.Rounded.Description, Brand.grad5,
                        stringRes(R.string.svc_document), { pendingType = "document" },
                        Modifier.weight(1f))
                    ServiceTypeTile(Icons.Rounded.MedicalServices, Brand.grad4,
                        stringRes(R.string.svc_utility), { pendingType = "utility" },
                        Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // The last row has one tile plus a weighted spacer, so the tile keeps half the
                    // width like the tiles above.
                    ServiceTypeTile(Icons.Rounded.Add, Brand.grad1,
                        stringRes(R.string.svc_vehicle), { onDismiss(); vm.requestAddVehicle() },
                        Modifier.weight(1f))
                    Spacer(Modifier.weight(1f))
                }
            } else {
                Text(stringRes(R.string.svc_pick_vehicle),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = Brand.ink)
                Spacer(Modifier.height(6.dp))
                // Captures a non-null copy of the type for the click lambdas below.
                val kind = pendingType ?: ""
                if (loading) LoadingBox()
                else if (vehicles.isEmpty()) {
                    EmptyState(Icons.Rounded.DirectionsCar, stringRes(R.string.qf_no_vehicles))
                } else {
                    // A plain loop, so every vehicle is composed at once rather than lazily.
                    for (v in vehicles) {
                        // Built like vehicleOptionList's name part but without year or fuel date.
                        // Duplicates need no suffix because each row's click carries v.id
                        // directly.
                        val label = listOf(v.make, v.model).filter { !it.isBlank() }
                            .joinToString(" ").ifBlank { "#${v.id}" }
                        // A click closes the sheet and opens that vehicle in add mode for the
                        // chosen kind.
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .clickable { onDismiss(); vm.openVehicleWithAdd(v.id, kind) },
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White, shadowElevation = 1.dp,
                        ) {
                            Text(label, style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold, color = Brand.ink,
                                modifier = Modifier.padding(14.dp))
                        }
                    }
                }
            }
        }
    }
}
