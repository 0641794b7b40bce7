/*
 * Provides two inline dropdown composables for picking one string from a list, plus the
 * accent-insensitive and case-insensitive folding used to filter that list. SearchableDropdown
 * keeps expanded and query as local state. Gaining focus opens the list and turns the text field
 * into a search box. Each keystroke refilters the options through foldForSearch, and tapping a row
 * closes the list, drops focus and passes the choice to onSelect. ValueDropdown follows the same
 * open, pick and close path without a query. Neither holds the selection itself: the caller owns
 * value and must update it from onSelect for the field to change.
 */
package com.ixlaro.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlaro.app.R
import com.ixlaro.app.ui.theme.Brand

import java.text.Normalizer

import kotlinx.coroutines.delay

/**
 * Decomposes with NFD so accented letters become a base letter plus combining marks, then strips
 * the nonspacing marks (\p{Mn}) and lowercases. For example, "Peñón" folds to "penon", and since
 * both option and query are folded, the query "PENON" matches it.
 */
fun foldForSearch(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase()

/**
 * Shared by both dropdowns so their borders look the same when focused and unfocused.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Brand.blue,
    unfocusedBorderColor = Brand.border
)

/** Dropdown con buscador. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SearchableDropdown(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false
) {
    // Drives both whether the list is shown and what the text field displays; it is local to this
    // call site and starts false again if the composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Search text; it is only read while expanded and is emptied whenever the list opens or
    // closes.
    var query by remember { mutableStateOf("") }
    // Lets the open effect move focus into the field when the list is opened from the arrow icon
    // rather than by tapping the field.
    val focusRequester = remember { FocusRequester() }
    // Used by rows to drop focus after a pick, so that a later tap on the field gains focus again
    // and reopens the list.
    val focusManager = LocalFocusManager.current
    // Trae la lista desplegada a la vista: queda inline bajo el campo y podría
    // quedar fuera de la pantalla.
    val bringIntoView = remember { BringIntoViewRequester() }

    // Al abrir pone el foco en el buscador; al cerrar limpia la búsqueda.
    LaunchedEffect(expanded) {
        // On first composition expanded is false, so this only clears an already empty query.
        if (expanded) focusRequester.requestFocus() else query = ""
    }

    // Siempre incluye la opción actual en la lista, aunque no esté entre las opciones.
    val allOptions = if (value.isNotBlank() && options.none { it == value }) listOf(value) + options else options
    // Whitespace-only queries count as blank and show every option. With value "Otro" and options
    // ["A", "B"], allOptions is ["Otro", "A", "B"], and the query "ot" shows only "Otro".
    val shown = if (query.isBlank()) allOptions
        else allOptions.filter { foldForSearch(it).contains(foldForSearch(query)) }

    Column(modifier = modifier) {
        // Because readOnly follows !expanded, text can only be typed while the list is open, and
        // it goes into query; value is never edited here.
        OutlinedTextField(
            // Con el dropdown abierto el campo es el buscador; cerrado muestra la opción elegida.
            value = if (expanded) query else value,
            onValueChange = { query = it },
            singleLine = true,
            readOnly = !expanded,
            enabled = enabled,
            label = { Text(label) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                IconButton(onClick = { expanded = !expanded }, enabled = enabled) {
                    // The button toggles expanded directly; opening this way relies on the
                    // expanded effect above to focus the field.
                    Icon(
                        if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                        contentDescription = null
                    )
                }
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                // Al tocarlo abre y limpia el buscador: el usuario ya ve todas las
                // opciones y solo teclea para filtrar, sin tener que borrar nada.
                .onFocusChanged {
                    // Losing focus, for example by moving to another field, closes the list; the
                    // expanded check avoids writing state when it is already closed.
                    if (it.isFocused) { expanded = true; query = "" }
                    else if (expanded) expanded = false
                }
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )
        // Lista inline bajo el campo.
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            // Trae la lista desplegada a la vista durante varios fotogramas, también
            // cuando cambia su tamaño o el estado de carga.
            LaunchedEffect(shown.size, loading) {
                // Each of the 4 passes waits for the next frame so the list has been laid out,
                // scrolls it into view, then waits 50 ms, covering about 200 ms of layout changes.
                // The effect is cancelled as soon as the list leaves composition on close.
                repeat(4) { withFrameNanos {}; bringIntoView.bringIntoView(); delay(50) }
            }
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Brand.border),
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(bringIntoView)
            ) {
                // Loading takes precedence, so no options are listed while loading is true, even
                // if some match.
                when {
                    loading -> Text(
                        stringRes(R.string.common_loading),
                        modifier = Modifier.padding(14.dp), color = Brand.muted
                    )
                    // Reached when the query filters everything out, or when value is blank and
                    // options is empty; it then shows the current value, which is blank in the
                    // second case.
                    shown.isEmpty() -> Text(
                        value, modifier = Modifier.padding(14.dp), color = Brand.muted
                    )
                    else -> LazyColumn(
                        modifier = Modifier.heightIn(max = 232.dp)
                    ) {
                        // Muestra como mucho 60 opciones.
                        val rows = shown.take(60)
                        // Rows past the 60th are not rendered at all, so the user narrows the
                        // query to reach them; the rendered ones scroll within the 232 dp height
                        // cap.
                        items(rows) { opt ->
                            val isSelected = opt == value
                            // Closes first, then clears focus, then reports: since expanded is
                            // already false, the focus loss changes nothing, and onSelect runs
                            // with the list closed. Matching is by exact string, so duplicate
                            // options are all highlighted.
                            Surface(
                                onClick = {
                                    expanded = false
                                    focusManager.clearFocus(); onSelect(opt)
                                },
                                color = if (isSelected) Brand.blueLight else Color.White
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        opt,
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp).weight(1f),
                                        color = Brand.navy,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                    )
                                    // The check icon appears only on rows equal to value.
                                    if (isSelected) Icon(Icons.Filled.Check, contentDescription = null,
                                        tint = Brand.blue, modifier = Modifier.padding(end = 14.dp).size(18.dp))
                                }
                            }
                            // Added after every row, including the last.
                            HorizontalDivider(color = Brand.border)
                        }
                    }
                }
            }
        }
    }
}

/** Dropdown simple sin buscador. */
@Composable
fun ValueDropdown(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Only expanded is local; there is no query or focus requester, so opening from the arrow does
    // not move focus into the field.
    var expanded by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    Column(modifier = modifier) {
        // onValueChange ignores input and readOnly is always true, so the field only ever displays
        // the caller's value.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            singleLine = true,
            readOnly = true,
            enabled = enabled,
            label = { Text(label) },
            trailingIcon = {
                IconButton(onClick = { expanded = !expanded }, enabled = enabled) {
                    Icon(
                        if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                        contentDescription = null
                    )
                }
            },
            modifier = Modifier
                .onFocusChanged { if (it.isFocused) expanded = true else if (expanded) expanded = false }
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )
        // Unlike the searchable version, this list is not brought into view and every option is
        // rendered, scrolling within 232 dp.
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Brand.border),
                modifier = Modifier.fillMaxWidth()
            ) {
                LazyColumn(modifier = Modifier.heightIn(max = 232.dp)) {
                    items(options) { opt ->
                        val isSelected = opt == value
                        // Uses the same order as SearchableDropdown: close the list, clear focus
                        // so a later tap reopens it, then call onSelect.
                        Surface(
                            onClick = {
                                expanded = false
                                focusManager.clearFocus()
                                onSelect(opt)
                            },
                            color = if (isSelected) Brand.blueLight else Color.White
                        ) {
                            Text(
                                opt,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                                color = Brand.navy,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                        HorizontalDivider(color = Brand.border)
                    }
                }
            }
        }
    }
}
