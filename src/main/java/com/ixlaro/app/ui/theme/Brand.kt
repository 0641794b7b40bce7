/*
 * The app's palette: flat colours for surfaces, text and states, and five gradient brushes for
 * the icon tiles. bg, ink and blue agree with res/values/colors.xml.
 */
package com.ixlaro.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {
    val bg = Color(0xFFF4F6FA)
    val blue = Color(0xFF1E63E9)
    val blueLight = Color(0xFFE3ECFD)
    val navy = Color(0xFF0B2A5B)
    val ink = Color(0xFF0F172A)
    val muted = Color(0xFF64748B)
    val border = Color(0xFFD9E0EA)
    val red = Color(0xFFDC2626)
    val green = Color(0xFF16A34A)
    val greenDark = Color(0xFF15803D)
    val amber = Color(0xFFD97706)

    val grad1 = Brush.linearGradient(listOf(Color(0xFF3B82F6), Color(0xFF1E40AF)))
    val grad2 = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFB45309)))
    val grad3 = Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF047857)))
    val grad4 = Brush.linearGradient(listOf(Color(0xFFEC4899), Color(0xFF9D174D)))
    val grad5 = Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF5B21B6)))
}
