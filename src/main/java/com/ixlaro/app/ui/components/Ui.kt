/*
 * Provides shared helpers for screens: layout modifiers, string lookup, and formatting of mileage,
 * numbers and dates. The modifiers and stringRes need a composition, while the formatters are
 * plain functions. Dates travel as yyyy-MM-dd strings in Locale.US, which today and daysFromNow
 * produce and formatDate parses back for display.
 */
package com.ixlaro.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pads content so it clears the bottom tab bar. */
fun Modifier.withBottomTabBar(): Modifier = this.navigationBarsPadding().padding(bottom = 80.dp)

/** A clickable with no ripple indication. */
@Composable
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions instead of creating a new
    // one each time.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

/** Short alias so screens read `stringRes(R.string.x)`. */
@Composable fun stringRes(@StringRes id: Int): String = stringResource(id)

/** Composable-scope string lookup with format arguments. */
@Composable fun stringRes(@StringRes id: Int, vararg args: Any): String = stringResource(id, *args)

/** Formats a km-based mileage value according to the user's unit preference. */
fun formatMileage(km: Double, unit: String): String {
    // Any unit other than "miles" is treated as kilometres.
    val value = distanceIn(km, unit)
    // For example, 100 km with "miles" gives 62.1371, shown as "62.14 mi", while 10.0 km gives "10
    // km".
    return "${formatNumber(value)} ${unitSuffix(unit)}"
}

/** [km] in the user's [unit], the value formatMileage shows. */
fun distanceIn(km: Double, unit: String): Double = if (unit == "miles") km * 0.621371 else km

/** A distance typed in the user's [unit] as the kilometres the backend stores. */
fun kmOf(value: Double, unit: String): Double = if (unit == "miles") value / 0.621371 else value

/** The short unit for [unit], as formatMileage writes it. */
fun unitSuffix(unit: String): String = if (unit == "miles") "mi" else "km"

/** Whole numbers without decimals, others with up to two decimals and no trailing zeros. */
fun formatNumber(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString()
    else "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.')

/** Formats an ISO date (yyyy-MM-dd…) as "d MMM yyyy", or empty-state dash. */
fun formatDate(date: String): String {
    if (date.isBlank()) return "—"
    return try {
        // Uses a new formatter on each call, since SimpleDateFormat keeps state and is not
        // thread-safe.
        val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // take(10) drops any time part after the date, and a null parse returns the input
        // unchanged, as does any exception.
        val parsed: Date = input.parse(date.take(10)) ?: return date
        // Month names follow the device locale, though parsing above always uses Locale.US.
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(parsed)
    } catch (e: Exception) { date }
}

/** Today's date as yyyy-MM-dd. */
fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The date [days] days from now, as yyyy-MM-dd. */
fun daysFromNow(days: Int): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + days * 86_400_000L))
