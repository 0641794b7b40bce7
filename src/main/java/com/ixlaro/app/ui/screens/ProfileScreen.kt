/*
 * Shows the signed-in user's profile and lets them edit and save personal details, change their
 * password, check for updates and log out. The user comes from the view model's auth state and is
 * copied into local editable fields, which are filled on first composition and again whenever that
 * user changes. Saving sends every field through `ApiService.updateProfile`. On success it asks the
 * view model to refresh the user, shows a toast, and recreates the Activity if the language
 * differs from what `SessionStore` held before the save. The password change runs in its own
 * dialog and calls `ApiService` directly. Logout sits behind a confirmation dialog.
 */
package com.ixlaro.app.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlaro.app.AuthState
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.BrandButton
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.UpdateCheck
import com.ixlaro.app.ui.components.clickableNoRipple
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.theme.Brand
import kotlinx.coroutines.launch

// Profile screen — edit personal info, change password, logout.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(vm: MainViewModel) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED. `user`
    // is null for any state other than `LoggedIn`, so the fields below fall back to an empty
    // string, "km" or "en".
    val auth by vm.auth.collectAsStateWithLifecycle()
    val user = (auth as? AuthState.LoggedIn)?.user

    // The `remember` initialisers run only on the first composition. A user that arrives or
    // changes later reaches these fields only through the `LaunchedEffect` below.
    var name by remember { mutableStateOf(user?.name ?: "") }
    var email by remember { mutableStateOf(user?.email ?: "") }
    var phone by remember { mutableStateOf(user?.phone ?: "") }
    var country by remember { mutableStateOf(user?.country ?: "") }
    var city by remember { mutableStateOf(user?.city ?: "") }
    // Holds one of the segment codes ("km", "miles", "nmiles"). A stored value outside that list
    // leaves no segment selected, but it is still sent back unchanged on save.
    var unit by remember { mutableStateOf(user?.unitSystem ?: "km") }
    // Should match a code in `langOptions`. An unknown code makes the field display "English",
    // while the unknown code itself is what gets saved.
    var lang by remember { mutableStateOf(user?.language ?: "en") }
    // Blocks a second save while a request is in flight. It is set before the coroutine starts and
    // cleared after either outcome.
    var busy by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Restarts whenever `user` is no longer equal to the previous value, for example after
    // `refreshUser` publishes a new user. It then overwrites every field, including unsaved edits.
    // A null user leaves the fields as they are.
    LaunchedEffect(user) {
        user?.let {
            name = it.name
            email = it.email
            phone = it.phone
            country = it.country
            city = it.city
            unit = it.unitSystem
            lang = it.language
        }
    }

    // `statusBarsPadding` comes after `verticalScroll`, so the inset is applied inside the
    // scrolling content and scrolls away with it.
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

            Text(stringRes(R.string.pf_title), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge, color = Brand.ink)
            Spacer(Modifier.height(14.dp))

            // Avatar header
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Icons.Rounded.Person, Brand.grad4, 52.dp, 26.dp)
                    Spacer(Modifier.size(14.dp))
                    Column {
                        // `ifBlank` falls back to the stored value, so the header never goes
                        // empty. For example, clearing the name field still shows the saved name
                        // here.
                        Text(name.ifBlank { user?.name ?: "" }, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium)
                        Text(email.ifBlank { user?.email ?: "" }, color = Brand.muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The ID shown comes from the session, not from the auth user object.
                InfoRow("ID", vm.session.userId.toString())
            }
            Spacer(Modifier.height(16.dp))

            // Personal info
            Text("${stringRes(R.string.pf_title)} — ${stringRes(R.string.pf_edit)}",
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 4.dp))
            Spacer(Modifier.height(10.dp))

            AppCard {
                // Each field writes straight into local state. Nothing reaches the server until
                // the save button is pressed.
                ProfileField(stringRes(R.string.auth_name), name, { name = it })
                Spacer(Modifier.height(10.dp))
                ProfileField(stringRes(R.string.auth_email), email, { email = it })
                Spacer(Modifier.height(10.dp))
                ProfileField(stringRes(R.string.auth_phone), phone, { phone = it })
                Spacer(Modifier.height(10.dp))
                Row {
                    // Both fields get `weight(1f)`, so country and city split the row evenly.
                    // `ProfileField` adds `fillMaxWidth` after the caller's modifier, so the
                    // weight still applies.
                    ProfileField(stringRes(R.string.auth_country), country, { country = it }, Modifier.weight(1f))
                    Spacer(Modifier.size(10.dp))
                    ProfileField(stringRes(R.string.auth_city), city, { city = it }, Modifier.weight(1f))
                }
                Spacer(Modifier.height(16.dp))

                Text(stringRes(R.string.pf_unit), color = Brand.muted, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Pairs of saved code and visible label. Passing the index `i` and `opts.size`
                    // to `itemShape` rounds only the outer ends of the first and last segments.
                    val opts = listOf("km" to "Km", "miles" to "Miles", "nmiles" to "N.Miles")
                    opts.forEachIndexed { i, (code, lbl) ->
                        SegmentedButton(selected = unit == code, onClick = { unit = code },
                            shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                            label = { Text(lbl, style = MaterialTheme.typography.labelMedium) })
                    }
                }
                Spacer(Modifier.height(18.dp))

                Text(stringRes(R.string.pf_language), color = Brand.muted, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Pairs of language code and display label. The second label is written as Unicode
                // escapes.
                val langOptions = listOf("en" to "English", "bg" to "\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438")
                // The open/closed state is remembered here, so it resets only if this part of the
                // card leaves composition.
                val langExpanded = remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = langExpanded.value, onExpandedChange = { langExpanded.value = it }) {
                    // Shows the label for the current `lang`. Because the field is read-only and
                    // `onValueChange` does nothing, only a menu item can change `lang`.
                    // `menuAnchor` positions the popup against this field.
                    OutlinedTextField(
                        value = langOptions.firstOrNull { it.first == lang }?.second ?: "English",
                        onValueChange = {},
                        readOnly = true,
                        shape = RoundedCornerShape(12.dp),
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = langExpanded.value) },
                        modifier = Modifier.fillMaxWidth().menuAnchor()
                    )
                    ExposedDropdownMenu(expanded = langExpanded.value, onDismissRequest = { langExpanded.value = false }) {
                        langOptions.forEach { (code, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { lang = code; langExpanded.value = false })
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Both strings are resolved during composition, so the click handler and coroutine
                // only use text that is already resolved.
                val savedMsg = stringRes(R.string.pf_saved)
                val editLabel = stringRes(R.string.pf_edit)
                BrandButton(
                    text = editLabel,
                    busy = busy,
                    enabled = !busy && name.isNotBlank() && email.isNotBlank(),
                    onClick = {
                        busy = true
                        val oldLang = SessionStore.get().language
                        scope.launch {
                            // The request carries all seven fields, including the unit and
                            // language codes, in the order `ApiService.updateProfile` takes them.
                            runCatching {
                                ApiService.updateProfile(name, email, phone, country, city, unit, lang)
                            }
                                .onSuccess {
                                    // If the refresh publishes a new user object, the
                                    // `LaunchedEffect` above re-seeds the fields from it.
                                    vm.refreshUser()
                                    vm.showToast(savedMsg)
                                    // Recreate Activity if language changed.
                                    if (oldLang != lang) (ctx as? Activity)?.recreate()
                                }
                                .onFailure { vm.showToast(it.message ?: "") }
                            // Runs after either outcome, because `onSuccess` and `onFailure` only
                            // observe the result and do not throw. A failure toast uses the error
                            // message, or an empty string if there is none.
                            busy = false
                        }
                    }
                )
            }
            Spacer(Modifier.height(16.dp))

            // Change password
            AppCard {
                // The whole full-width title acts as the tap target that opens the password
                // dialog. There is no ripple.
                Text(stringRes(R.string.pf_change_password),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.fillMaxWidth().clickableNoRipple { showPasswordDialog = true }
                        .padding(vertical = 4.dp))
                // The admin entry appears only when the session reports admin rights. Tapping it
                // hands off to `vm.openAdmin`.
                if (vm.session.isAdmin) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        Modifier.fillMaxWidth().clickableNoRipple { vm.openAdmin() }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.Shield, null, Modifier.size(20.dp), tint = Brand.blue)
                        Spacer(Modifier.width(12.dp))
                        Text(stringRes(R.string.pf_admin), fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = Brand.muted)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Check for updates on demand.
            AppCard(onClick = { UpdateCheck.manual.value++ }) {
                // Tapping the card increments `UpdateCheck.manual`. Each tap produces a new value,
                // so anything observing that counter sees a change even on repeated taps.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(20.dp), tint = Brand.blue)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(stringRes(R.string.pf_check_updates), fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall)
                        Text(stringRes(R.string.pf_check_updates_sub), color = Brand.muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Logout
            Text(stringRes(R.string.pf_logout),
                modifier = Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .clickableNoRipple { showLogoutConfirm = true }
                    .padding(vertical = 14.dp),
                textAlign = TextAlign.Center, color = Brand.red,
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            // Leaves 120dp of scrollable space below the logout row at the end of the content.
            Spacer(Modifier.height(120.dp))
        }
    }

    // Change password dialog
    if (showPasswordDialog) {
        // Declared outside the scrolling `Column`, so the dialog is shown only while the flag is
        // true. `onDone` closes it first, then shows the toast.
        ChangePasswordDialog(
            onDismiss = { showPasswordDialog = false },
            onDone = { showPasswordDialog = false; vm.showToast("Password changed") }
        )
    }

    // Logout confirm
    if (showLogoutConfirm) {
        // Logout happens only through the confirm button. That button hides the dialog, then calls
        // `vm.logout`. Dismissing or pressing the other button only hides it.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = { Text(stringRes(R.string.auth_logout), fontWeight = FontWeight.Bold) },
            text = { Text(stringRes(R.string.auth_logout_confirm)) },
            confirmButton = {
                TextButton(onClick = { showLogoutConfirm = false; vm.logout() }) {
                    Text(stringRes(R.string.auth_yes), color = Brand.red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) { Text(stringRes(R.string.auth_no)) }
            },
            shape = RoundedCornerShape(20.dp), containerColor = Color.White
        )
    }
}

/**
 * A single-line outlined field with the brand border colours. The caller's modifier comes before
 * `fillMaxWidth`, so a `Row` weight passed in keeps its effect.
 */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        modifier = modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Brand.blue,
            unfocusedBorderColor = Brand.border,
            focusedLabelColor = Brand.blue
        )
    )
}

@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit, onDone: () -> Unit) {
    // The dialog owns its own state. It leaves composition when `showPasswordDialog` turns false,
    // so both fields start empty each time the dialog opens.
    val current = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // An outside tap or back press is ignored while a request is running, so the dialog stays open
    // until the result arrives.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringRes(R.string.pf_change_password), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(value = current.value, onValueChange = { current.value = it },
                    label = { Text(stringRes(R.string.pf_current_password)) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Brand.blue,
                        unfocusedBorderColor = Brand.border
                    ))
                Spacer(Modifier.height(10.dp))
                // The confirm button enables only when the current password is not blank and the
                // new one has at least 8 characters. For example, 7 characters keeps it disabled.
                OutlinedTextField(value = newPass.value, onValueChange = { newPass.value = it },
                    label = { Text(stringRes(R.string.pf_new_password)) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Brand.blue,
                        unfocusedBorderColor = Brand.border
                    ))
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && current.value.isNotBlank() && newPass.value.length >= 8,
                onClick = {
                    busy = true
                    scope.launch {
                        // On success, `onDone` closes the dialog and the caller shows the toast.
                        // On failure, the dialog stays open and the error message is toasted
                        // through the local `Context`, since no view model is passed in.
                        runCatching { ApiService.changePassword(current.value, newPass.value) }
                            .onSuccess { onDone() }
                            .onFailure { toast(ctx, it.message ?: "") }
                        busy = false
                    }
                }) {
                // A small spinner replaces the confirm label while the request runs.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Change", color = Brand.blue, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(stringRes(R.string.auth_no)) } },
        shape = RoundedCornerShape(20.dp), containerColor = Color.White
    )
}

/**
 * Shows a short `Toast` on the given context. The password dialog uses it because it has no view
 * model to route messages through.
 */
fun toast(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
