/*
 * Maps stored fuel and transmission keys to localized strings through stringRes, and builds
 * key-label option lists for pickers; both use the same resources, so a stored key and its shown
 * label match.
 */
package com.ixlaro.app.ui.components

import androidx.compose.runtime.Composable
import com.ixlaro.app.R

/**
 * Keys must match exactly in lowercase; any other key, including the empty string, returns
 * fallback, which defaults to empty.
 */
@Composable
fun fuelTypeLabel(type: String, fallback: String = ""): String = when (type) {
    "petrol" -> stringRes(R.string.fuel_petrol)
    "diesel" -> stringRes(R.string.fuel_diesel)
    "electric" -> stringRes(R.string.fuel_electric)
    "hybrid" -> stringRes(R.string.fuel_hybrid)
    "plugin_hybrid" -> stringRes(R.string.fuel_plugin_hybrid)
    "lpg" -> stringRes(R.string.fuel_lpg)
    "cng" -> stringRes(R.string.fuel_cng)
    else -> fallback
}

/**
 * Uses the same lookup as fuelTypeLabel, so an unknown key yields fallback, never the raw key.
 */
@Composable
fun transmissionLabel(type: String, fallback: String = ""): String = when (type) {
    "manual" -> stringRes(R.string.trans_manual)
    "automatic" -> stringRes(R.string.trans_automatic)
    "semi_automatic" -> stringRes(R.string.trans_semi_automatic)
    "cvt" -> stringRes(R.string.trans_cvt)
    else -> fallback
}

/**
 * The first pair has an empty key, so picking it stores "", which fuelTypeLabel then maps to
 * fallback.
 */
@Composable
fun fuelTypeOptions(): List<Pair<String, String>> = listOf(
    "" to stringRes(R.string.vehicle_fuel_none),
    "petrol" to stringRes(R.string.fuel_petrol),
    "diesel" to stringRes(R.string.fuel_diesel),
    "electric" to stringRes(R.string.fuel_electric),
    "hybrid" to stringRes(R.string.fuel_hybrid),
    "plugin_hybrid" to stringRes(R.string.fuel_plugin_hybrid),
    "lpg" to stringRes(R.string.fuel_lpg),
    "cng" to stringRes(R.string.fuel_cng),
)

@Composable
fun transmissionOptions(): List<Pair<String, String>> = listOf(
    "" to stringRes(R.string.vehicle_trans_none),
    "manual" to stringRes(R.string.trans_manual),
    "automatic" to stringRes(R.string.trans_automatic),
    "semi_automatic" to stringRes(R.string.trans_semi_automatic),
    "cvt" to stringRes(R.string.trans_cvt),
)
