/*
 * Shows the list of businesses and a dialog for adding a new one. BusinessesScreen keeps the list,
 * a loading flag and an error text in remembered state. It fills them through loadBusinesses,
 * which gets one setter for each. A single load lambda handles the first fetch, retry and the
 * refresh after a save. AddBusinessDialog keeps its own form fields and busy flag and passes them
 * to saveBusiness on confirm. It then calls onSaved, so the screen closes the dialog, reloads and
 * shows a toast. BusinessCard, BusinessTypeChip and BusinessField hold no state and draw only from
 * their arguments.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Business
import com.ixlaro.app.ui.components.AddFab
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.launch

@Composable
fun BusinessesScreen(vm: MainViewModel) {
    var businesses by remember { mutableStateOf<List<Business>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The dialog's visibility lives here, so closing it removes AddBusinessDialog from composition
    // and throws away its remembered field values; the next opening starts with an empty form.
    var showAdd by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The text is resolved once during composition, so the onSaved lambda, which runs later
    // outside composition, can pass it to showToast.
    val savedMsg = stringRes(R.string.bs_saved)

    // The lambda is remembered with scope as its key, so retry and onSaved get the same instance
    // on every recomposition. Each call starts a new coroutine in the screen's scope, and that
    // scope is cancelled when the screen leaves composition.
    val load: () -> Unit = remember(scope) { { scope.launch { loadBusinesses(
        { loading = it }, { error = it }, { businesses = it },
    ) } } }
    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Box(modifier = Modifier.fillMaxSize()) {
        // statusBarsPadding comes after verticalScroll, so the top inset is part of the scrolled
        // content and scrolls away with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brand.bg)
                .withBottomTabBar()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding(),
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(16.dp))
                Text(stringRes(R.string.bs_title), color = Brand.ink, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(stringRes(R.string.bs_subtitle), color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))

                // Loading and error only replace the content while the list is empty. Once cards
                // are shown, a reload that sets loading or error leaves the existing cards on
                // screen.
                when {
                    loading && businesses.isEmpty() -> LoadingBox()
                    // error is a delegated var, so the compiler can't smart-cast it to non-null
                    // after the check; the elvis gives ErrorBox a String.
                    error != null && businesses.isEmpty() -> ErrorBox(error ?: "", onRetry = load)
                    businesses.isEmpty() -> EmptyState(Icons.Rounded.Business, stringRes(R.string.bs_empty))
                    else -> businesses.forEach { BusinessCard(it) }
                }
                // The spacer leaves room so the last card can scroll clear of the floating add
                // button, which sits 90 dp above the bottom edge.
                Spacer(Modifier.height(120.dp))
            }
        }
        // The button is a child of the outer Box rather than the scrolling Column, so it stays
        // fixed while the list scrolls.
        AddFab(onClick = { showAdd = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 90.dp))
    }

    if (showAdd) {
        AddBusinessDialog(
            onDismiss = { showAdd = false },
            onSaved = { showAdd = false; load(); vm.showToast(savedMsg) },
        )
    }
}

@Composable
private fun BusinessCard(business: Business) {
    AppCard(modifier = Modifier.padding(bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The gradient is chosen by type key. Any key other than paint_shop or
            // insurance_company, including repair_shop and unknown values, gets grad1.
            IconTile(icon = Icons.Rounded.Business, brush = when (business.businessType) {
                "paint_shop" -> Brand.grad4
                "insurance_company" -> Brand.grad3
                else -> Brand.grad1
            }, size = 46.dp)
            Spacer(Modifier.size(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name all the width left in the row, so the verified
                    // icon stays at the right edge even for long names.
                    Text(business.name, modifier = Modifier.weight(1f),
                        color = Brand.ink, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall)
                    if (business.isVerified) {
                        Spacer(Modifier.size(6.dp))
                        Icon(
                            Icons.Rounded.CheckCircle,
                            contentDescription = stringRes(R.string.bs_verified),
                            tint = Brand.green, modifier = Modifier.size(16.dp),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    StatusBadge(businessTypeLabel(business.businessType), Brand.blue)
                    if (business.isVerified) StatusBadge(stringRes(R.string.bs_verified), Brand.green)
                    // A rating of zero or less hides the badge. Otherwise it is formatted with one
                    // decimal in the default locale; for example, 3.96 becomes "4.0".
                    if (business.rating > 0) StatusBadge(stringRes(R.string.bs_rating, "%.1f".format(business.rating)), Brand.amber)
                }
                // Each optional field is drawn only when it is not blank, so text made only of
                // whitespace is hidden too.
                if (business.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(business.description, color = Brand.ink, style = MaterialTheme.typography.bodyMedium)
                }
                if (business.address.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    InfoRow(stringRes(R.string.bs_address), business.address)
                }
                // Phone, email and website follow the address with no spacer above them, so they
                // stack tightly as one contact block.
                if (business.phone.isNotBlank()) InfoRow(stringRes(R.string.bs_phone), business.phone)
                if (business.email.isNotBlank()) InfoRow(stringRes(R.string.bs_email), business.email)
                if (business.website.isNotBlank()) InfoRow(stringRes(R.string.bs_website), business.website)
            }
        }
    }
}

/**
 * Matches the same keys as the card's gradient. Every unmatched key, not only repair_shop, is
 * labelled as a repair shop.
 */
@Composable
private fun businessTypeLabel(type: String): String = when (type) {
    "paint_shop" -> stringRes(R.string.bs_type_paint)
    "insurance_company" -> stringRes(R.string.bs_type_insurance)
    else -> stringRes(R.string.bs_type_repair)
}

@Composable
private fun AddBusinessDialog(onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The form starts on repair_shop, so a type is always selected and chips can only switch
    // between the three fixed keys.
    var businessType by remember { mutableStateOf("repair_shop") }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var website by remember { mutableStateOf("") }
    // While busy is true, the save and cancel buttons are disabled and outside taps do not dismiss
    // the dialog. saveBusiness receives a setter so it can change the flag.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The context is read during composition because LocalContext can't be read inside the
    // launched coroutine that saveBusiness runs in.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                stringRes(R.string.bs_add_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Brand.ink,
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringRes(R.string.bs_type), color = Brand.muted,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                // FlowRow wraps the three chips onto extra lines when their labels don't fit in
                // one row.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip writes one of the raw keys that BusinessCard and businessTypeLabel
                    // match on, so the stored type and its label stay consistent.
                    BusinessTypeChip("repair_shop", R.string.bs_type_repair, businessType) { businessType = it }
                    BusinessTypeChip("paint_shop", R.string.bs_type_paint, businessType) { businessType = it }
                    BusinessTypeChip("insurance_company", R.string.bs_type_insurance, businessType) { businessType = it }
                }
                Spacer(Modifier.height(10.dp))
                BusinessField(name, { name = it }, R.string.bs_name)
                Spacer(Modifier.height(10.dp))
                BusinessField(description, { description = it }, R.string.bs_description, minLines = 2)
                Spacer(Modifier.height(10.dp))
                BusinessField(address, { address = it }, R.string.bs_address)
                Spacer(Modifier.height(10.dp))
                BusinessField(phone, { phone = it }, R.string.bs_phone)
                Spacer(Modifier.height(10.dp))
                BusinessField(email, { email = it }, R.string.bs_email)
                Spacer(Modifier.height(10.dp))
                BusinessField(website, { website = it }, R.string.bs_website)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // busy was set before launch, so the buttons disable on the next
                        // recomposition without waiting for the coroutine to run. All fields are
                        // passed as they are, so blank optional fields go to saveBusiness as empty
                        // or whitespace strings.
                        saveBusiness(
                            onSaved, context, businessType, name, description,
                            address, phone, email, website, { busy = it },
                        )
                    }
                },
                enabled = !busy && name.isNotBlank(),
            ) { Text(stringRes(R.string.cta_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringRes(R.string.cta_cancel)) }
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(20.dp),
    )
}

@Composable
private fun BusinessTypeChip(value: String, labelRes: Int, selected: String, onSelect: (String) -> Unit) {
    FilterChip(
        selected = selected == value, onClick = { onSelect(value) },
        label = { Text(stringRes(labelRes)) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White, labelColor = Brand.muted,
            selectedContainerColor = Brand.blue, selectedLabelColor = Color.White,
        ),
    )
}

@Composable
private fun BusinessField(value: String, onChange: (String) -> Unit, labelRes: Int, minLines: Int = 1) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(stringRes(labelRes)) }, singleLine = minLines == 1, minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border,
            focusedLabelColor = Brand.blue,
        ),
    )
}

/*
 * Renders three business-type choices that all read and write one shared type state.
 */
@Composable
private fun FlowRowScope.BusinessTypeChipRow(type: MutableState<String>) {
    // Each chip gets its key, its label resource and the current type, and its lambda writes the
    // given key back to type.
    BusinessTypeChip("repair_shop", R.string.bs_type_repair, type.value) { type.value = it }
    BusinessTypeChip("paint_shop", R.string.bs_type_paint, type.value) { type.value = it }
    BusinessTypeChip("insurance_company", R.string.bs_type_insurance, type.value) { type.value = it }
}

/*
 * Fetches businesses into shared state and sets the loading and error flags, which callers read to
 * show a spinner, the list or a message.
 */
private suspend fun loadBusinesses(
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    businesses: (List<Business>) -> Unit,
) {
    loading(true)
    // Clears any earlier error so that a retry starts clean.
    error(null)
    try {
        businesses(
            ApiService.getBusinesses())
    } catch (e: ApiException) {
        error(e.message)
    } catch (_: Exception) {
        // Failures that are not ApiException get a fixed message in place of their own
        // text.
        error("Network error")
    }
    loading(false)
}

/*
 * Submits a new business built from form state: every text field except the type is trimmed,
 * ApiService.addBusiness is called, and on success control passes to onSaved. On failure it resets
 * busy and shows the error in a toast.
 */
private suspend fun saveBusiness(
    onSaved: () -> Unit,
    context: Context,
    type: String,
    name: String,
    description: String,
    address: String,
    phone: String,
    email: String,
    website: String,
    busy: (Boolean) -> Unit,
) {
    try {
        ApiService.addBusiness(
            businessType = type,
            name = name.trim(),
            description = description.trim(),
            address = address.trim(),
            phone = phone.trim(),
            email = email.trim(),
            website = website.trim(),
        )
        // busy is left unchanged on success, so onSaved decides what follows.
        onSaved()
    } catch (e: Exception) {
        busy(false)
        // Shows "Error" when the exception carries no message.
        Toast.makeText(context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
    }
}
