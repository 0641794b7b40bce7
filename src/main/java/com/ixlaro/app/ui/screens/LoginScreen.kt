/*
 * The logged-out screen: sign in with email and password, or the two-step sign-up (account, then
 * phone, country, city, units, language and terms). Each step checks its own fields before it
 * moves on; the requests go through MainViewModel.login and register, whose server message
 * (vm.authError) shows under the form until the user types again.
 */
package com.ixlaro.app.ui.screens

import android.util.Patterns
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.R
import com.ixlaro.app.api.CountryRef
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.BrandButton
import com.ixlaro.app.ui.components.SearchableDropdown
import com.ixlaro.app.ui.components.StatusBadge
import com.ixlaro.app.ui.components.clickableNoRipple
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.theme.Brand

/**
 * Draws whichever of the three steps `step` names, with one shared message line under the form and
 * a link under the card. The link swaps between sign-in and the first sign-up step. Every field
 * lives here, so values typed on one step are still there when the user goes back to it.
 */
@Composable
fun LoginScreen(vm: MainViewModel) {
    // Holds the server's text from the last login or register attempt. It is cleared through
    // `vm.onAuthErrorChanged(null)` rather than locally.
    val authError by vm.authError.collectAsStateWithLifecycle()
    // The next three flows feed only the last step: the country list, the cities of the picked
    // country and whether those cities are still loading.
    val countries by vm.countries.collectAsStateWithLifecycle()
    val cities by vm.cities.collectAsStateWithLifecycle()
    val citiesLoading by vm.citiesLoading.collectAsStateWithLifecycle()

    // 0 is sign in, 1 and 2 are the sign-up steps.
    var step by remember { mutableStateOf(0) }
    // The name, email and password fields are shared by sign-in and the first sign-up step, so an
    // email typed on one shows on the other.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var country by remember { mutableStateOf<CountryRef?>(null) }
    var city by remember { mutableStateOf("") }
    // Starts on "km", the code of the first segment in the units choice, so one segment is always
    // selected.
    var unit by remember { mutableStateOf("km") }
    // Seeded from the session's language; if that value is neither "en" nor "bg", no language
    // segment shows as selected until the user picks one.
    var lang by remember { mutableStateOf(vm.session.language) }
    var terms by remember { mutableStateOf(false) }
    // True from the moment a request is sent until the view model calls back. It changes the
    // sign-in label and blocks a second tap.
    var busy by remember { mutableStateOf(false) }
    // A check that failed on this screen, shown in place of the server's message.
    var fieldError by remember { mutableStateOf<Int?>(null) }

    // Keyed on `step`, so the countries are requested again each time the user enters the last
    // step, including after going back and forward.
    LaunchedEffect(step) { if (step == 2) vm.loadCountries() }

    // Every edit and every move between steps drops the message of the last attempt.
    fun edited() { fieldError = null; if (authError != null) vm.onAuthErrorChanged(null) }
    // Clears both messages before the step changes, so an error from one step never shows on
    // another.
    fun goTo(s: Int) { edited(); step = s }
    // Returns true when the checks pass, otherwise shows the first failing one's text.
    fun check(vararg rules: Pair<Boolean, Int>): Boolean {
        // Runs even when every rule passes, so a fresh attempt never starts under an old server
        // message.
        edited()
        fieldError = rules.firstOrNull { !it.first }?.second
        return fieldError == null
    }
    // Trims before matching, and both requests send the trimmed email, so stray spaces around it
    // are accepted and dropped.
    val emailOk = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    Column(
        Modifier.fillMaxSize().background(Brand.bg).verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(20.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Text(stringRes(R.string.app_name), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge, color = Brand.navy)
        Text(stringRes(R.string.app_tagline), color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        AppCard {
            Text(stringRes(if (step == 0) R.string.auth_welcome else R.string.auth_register_title),
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, color = Brand.ink)
            Text(stringRes(if (step == 0) R.string.auth_subtitle else R.string.auth_register_subtitle),
                color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            if (step > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusBadge(stringRes(if (step == 1) R.string.auth_step1 else R.string.auth_step2), Brand.blue)
                    Spacer(Modifier.width(8.dp))
                    Text(stringRes(if (step == 1) R.string.auth_step1_desc else R.string.auth_step2_desc),
                        color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
            }

            when (step) {
                0 -> {
                    // Each keystroke also clears the message, which is how a server error goes
                    // away once the user types.
                    AuthField(R.string.auth_email, email, { email = it; edited() }, KeyboardType.Email)
                    AuthField(R.string.auth_password, password, { password = it; edited() }, KeyboardType.Password)
                    Spacer(Modifier.height(8.dp))
                    // Empty fields keep the button off, so no request goes out without them.
                    BrandButton(
                        stringRes(if (busy) R.string.auth_logging_in else R.string.auth_login),
                        onClick = {
                            if (check(emailOk to R.string.auth_error_email)) {
                                // Set before the call and reset only in the callback that `login`
                                // is handed, so the button stays off while the request is in
                                // flight.
                                busy = true
                                vm.login(email.trim(), password) { busy = false }
                            }
                        },
                        enabled = !busy && email.isNotBlank() && password.isNotEmpty()
                    )
                }
                1 -> {
                    // Nothing here is sent; this step only gathers and checks these fields before
                    // moving on to the last step.
                    AuthField(R.string.auth_name, name, { name = it; edited() })
                    AuthField(R.string.auth_email, email, { email = it; edited() }, KeyboardType.Email)
                    AuthField(R.string.auth_password, password, { password = it; edited() }, KeyboardType.Password,
                        R.string.auth_pass_hint)
                    AuthField(R.string.auth_password_repeat, repeat, { repeat = it; edited() }, KeyboardType.Password)
                    Spacer(Modifier.height(8.dp))
                    // The password is checked untrimmed and must be at least 8 characters. For
                    // example, "abc1234" has 7 and fails with the short-password text before the
                    // repeat match is looked at.
                    BrandButton(stringRes(R.string.auth_continue), onClick = {
                        if (check(name.isNotBlank() to R.string.auth_error_name, emailOk to R.string.auth_error_email,
                                (password.length >= 8) to R.string.auth_error_pass_short,
                                (repeat == password) to R.string.auth_error_pass_match)) goTo(2)
                    })
                }
                else -> {
                    // The pick is matched back by name, so `country` is the first entry with that
                    // name. If none matches, `country` becomes null and cities are requested with
                    // an empty code.
                    SearchableDropdown(stringRes(R.string.auth_country), country?.name ?: "", countries.map { it.name }, { picked ->
                        country = countries.firstOrNull { it.name == picked }
                        // A city from the previous country would not belong to the new one, so it
                        // is emptied before the new list loads.
                        city = ""
                        vm.loadCities(country?.code ?: "")
                    })
                    Spacer(Modifier.height(10.dp))
                    // Off until a country is set, since the city list is only requested once one
                    // is picked.
                    SearchableDropdown(stringRes(R.string.auth_city), city, cities, { city = it },
                        enabled = country != null, loading = citiesLoading)
                    if (country == null) Text(stringRes(R.string.auth_city_hint), color = Brand.muted,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
                    Spacer(Modifier.height(10.dp))
                    Row {
                        // Shows the picked country's dial code and ignores edits, because the code
                        // always comes from the country.
                        OutlinedTextField(country?.dial ?: "", {}, readOnly = true, singleLine = true,
                            label = { Text(stringRes(R.string.auth_phone_code)) }, modifier = Modifier.width(96.dp),
                            shape = RoundedCornerShape(12.dp), colors = fieldColors())
                        Spacer(Modifier.width(10.dp))
                        AuthField(R.string.auth_phone, phone, { phone = it; edited() }, KeyboardType.Phone)
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(stringRes(R.string.auth_prefs), fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall, color = Brand.ink)
                    Spacer(Modifier.height(8.dp))
                    // The first value of each pair is what gets stored and sent, and the second is
                    // only the label.
                    Choice(R.string.auth_units, unit, listOf("km" to stringRes(R.string.auth_unit_km),
                        "miles" to stringRes(R.string.auth_unit_miles))) { unit = it }
                    Text(stringRes(R.string.auth_units_hint), color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    Choice(R.string.auth_language, lang,
                        listOf("en" to "English", "bg" to "\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438")) { lang = it }
                    Spacer(Modifier.height(12.dp))
                    // The whole row ticks the box; the two links are styled text only.
                    Row(
                        Modifier.fillMaxWidth().toggleable(terms, role = Role.Checkbox) { terms = it; edited() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(terms, null, colors = CheckboxDefaults.colors(checkedColor = Brand.blue))
                        Spacer(Modifier.width(8.dp))
                        val link = SpanStyle(color = Brand.blue, fontWeight = FontWeight.SemiBold)
                        Text(buildAnnotatedString {
                            append(stringRes(R.string.auth_terms_prefix))
                            withStyle(link) { append(stringRes(R.string.auth_terms_link)) }
                            append(stringRes(R.string.auth_terms_middle))
                            withStyle(link) { append(stringRes(R.string.auth_privacy_link)) }
                            append(stringRes(R.string.auth_terms_suffix))
                        }, style = MaterialTheme.typography.bodySmall, color = Brand.ink)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Only the phone and the terms are checked here; the fields of the first step
                    // were checked by its continue button before this step could open.
                    BrandButton(stringRes(R.string.auth_create), busy = busy, onClick = {
                        if (check(phone.isNotBlank() to R.string.auth_error_phone, terms to R.string.auth_error_terms)) {
                            busy = true
                            // Joins the dial code and the trimmed number with a space and leaves
                            // out either part that is empty. For example, "+1" and " 555 " give
                            // "+1 555", and with no country it is just "555".
                            val fullPhone = listOf(country?.dial ?: "", phone.trim()).filter { it.isNotEmpty() }.joinToString(" ")
                            // The country code goes out empty when none is picked, and `city` may
                            // be empty too; only the phone and terms were required on this step.
                            vm.register(name.trim(), email.trim(), password, fullPhone, country?.code ?: "", city,
                                unit, lang) { busy = false }
                        }
                    })
                    // Goes back without clearing anything, so the first step's fields show what
                    // was typed before.
                    TextButton(onClick = { goTo(1) }, Modifier.fillMaxWidth()) {
                        Text(stringRes(R.string.auth_back), color = Brand.muted)
                    }
                }
            }

            // A failed local check takes the place of the server's message; the server's text
            // shows only while `fieldError` is null.
            val message = fieldError?.let { stringRes(it) } ?: authError
            if (message != null) {
                Spacer(Modifier.height(10.dp))
                Text(message, color = Brand.red, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        // From either sign-up step this leads to sign-in, and from sign-in it leads to the first
        // sign-up step.
        Text(stringRes(if (step == 0) R.string.auth_no_account else R.string.auth_have_account),
            color = Brand.blue, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.align(Alignment.CenterHorizontally).clickableNoRipple { goTo(if (step == 0) 1 else 0) }
                .padding(8.dp))
    }
}

/**
 * Shared by `AuthField` and the read-only dial-code field, so both are drawn with the same border
 * and label colours.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Brand.blue, unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.blue
)

/** A rounded single-line field like the profile's; password keyboards hide what is typed. */
@Composable
private fun AuthField(
    @StringRes label: Int, value: String, onValueChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text, @StringRes hint: Int? = null
) {
    // The password keyboard type also decides masking: any field given `KeyboardType.Password`
    // shows dots instead of its text.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        label = { Text(stringRes(label)) },
        supportingText = hint?.let { { Text(stringRes(it)) } },
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(12.dp), colors = fieldColors(),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
    )
}

/** A titled row of segments, one per (code, label) pair, with [value]'s segment selected. */
@Composable
private fun Choice(@StringRes title: Int, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    Text(stringRes(title), color = Brand.muted, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // `itemShape(i, size)` rounds only the outer ends of the first and last segments, so the
        // segments read as one bar.
        options.forEachIndexed { i, (code, label) ->
            SegmentedButton(selected = value == code, onClick = { onPick(code) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size), label = { Text(label) })
        }
    }
}
