/*
 * The building blocks every screen shares: the white card, the primary button, gradient icon
 * tiles, label/value rows, badges, the loading, empty and error boxes, the add button, and the
 * action tile of the Home quick actions. restartGradientIcon and restartActionTile re-run
 * GradientIcon and ActionTile with a Composer handed in, for GradientIconRestart and
 * ActionTileRestart.
 */
package com.ixlaro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlaro.app.R
import com.ixlaro.app.ui.theme.Brand

/** The white rounded card; clickable when [onClick] is given. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier.fillMaxWidth().clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape, color = Color.White, shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** The full-width primary button; a small spinner replaces the label while [busy]. */
@Composable
fun BrandButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Brand.blue, contentColor = Color.White),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** A gradient square with a white icon in its middle. */
@Composable
fun IconTile(icon: ImageVector, brush: Brush, size: Dp = 44.dp, iconSize: Dp = size / 2) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(brush),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(iconSize), tint = Color.White)
    }
}

/** An icon painted with [brush] instead of a flat tint; [width] and [height] are in dp. */
@Composable
fun GradientIcon(vector: ImageVector, brush: Brush, width: Float, height: Float, modifier: Modifier = Modifier) {
    Icon(
        vector, null,
        modifier
            .size(width.dp, height.dp)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithCache { onDrawWithContent { drawContent(); drawRect(brush, blendMode = BlendMode.SrcAtop) } },
    )
}

/** A white tile with a gradient icon, a title and a subtitle; the whole tile is the tap target. */
@Composable
fun ActionTile(
    vector: ImageVector,
    brush: Brush,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    AppCard(modifier, onClick) {
        GradientIcon(vector, brush, 28f, 28f)
        Spacer(Modifier.height(10.dp))
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, color = Brand.ink)
        if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
    }
}

/** Re-runs GradientIcon with the Composer and flags handed in. */
internal fun restartGradientIcon(
    vector: ImageVector, brush: Brush, width: Float, height: Float, modifier: Modifier,
    changed: Int, defaultMask: Int, composer: Composer, changedFlags: Int,
) {
    val body: @Composable () -> Unit = { GradientIcon(vector, brush, width, height, modifier) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, changed or changedFlags or 1)
}

/** Re-runs ActionTile with the Composer and flags handed in. */
internal fun restartActionTile(
    vector: ImageVector, brush: Brush, title: String, subtitle: String, modifier: Modifier,
    onClick: () -> Unit, changed: Int, defaultMask: Int, composer: Composer, changedFlags: Int,
) {
    val body: @Composable () -> Unit = { ActionTile(vector, brush, title, subtitle, modifier, onClick) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, changed or changedFlags or 1)
}

/** A label on the left and its value on the right. */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = Brand.ink) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Brand.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(value, color = valueColor, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
    }
}

/** A small pill with [text] in [color] on a pale tint of it. */
@Composable
fun StatusBadge(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Brand.blue)
    }
}

@Composable
fun EmptyState(icon: ImageVector, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = Brand.border)
        Spacer(Modifier.height(10.dp))
        Text(text, color = Brand.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** The error text with a retry button. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Brand.red, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry) { Text(stringRes(R.string.common_retry), color = Brand.blue) }
    }
}

/** The round add button that floats over a list. */
@Composable
fun AddFab(onClick: () -> Unit, modifier: Modifier = Modifier) {
    FloatingActionButton(onClick = onClick, modifier = modifier, containerColor = Brand.blue, contentColor = Color.White) {
        Icon(Icons.Rounded.Add, stringRes(R.string.common_add))
    }
}
