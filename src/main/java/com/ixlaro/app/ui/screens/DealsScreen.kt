/*
 * Fetches the current promotions from ApiService in a coroutine and shows them as a scrollable
 * column of cards. DealsScreen keeps three remembered values: promotions, loading and error. The
 * load lambda writes to them, and the when block reads them to choose a loading, error, empty or
 * list view. The same lambda runs on first composition and is passed to ErrorBox as its retry
 * action. PromotionCard draws one Promotion and hides the description, date line and contact row
 * when their fields are blank.
 */
package com.ixlaro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlaro.app.R
import com.ixlaro.app.MainViewModel
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.Promotion
import com.ixlaro.app.ui.components.AppCard
import com.ixlaro.app.ui.components.EmptyState
import com.ixlaro.app.ui.components.ErrorBox
import com.ixlaro.app.ui.components.IconTile
import com.ixlaro.app.ui.components.InfoRow
import com.ixlaro.app.ui.components.LoadingBox
import com.ixlaro.app.ui.components.withBottomTabBar
import com.ixlaro.app.ui.components.formatDate
import com.ixlaro.app.ui.components.stringRes
import com.ixlaro.app.ui.theme.Brand

import kotlinx.coroutines.launch

/** Lists the current promotions, loaded once when the screen opens. */
@Composable
fun DealsScreen(vm: MainViewModel) {
    var promotions by remember { mutableStateOf<List<Promotion>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // remember(scope) keeps one lambda instance for as long as the scope is the same, so
    // LaunchedEffect and ErrorBox share a stable callback. Each call launches a new coroutine in
    // the composition's scope, and that coroutine is cancelled when the screen leaves composition.
    val load: () -> Unit = remember(scope) {
        {
            scope.launch {
                loading = true
                // The old error is cleared at the start so a retry shows the loading view again,
                // because the when checks loading before error.
                error = null
                try {
                    // If the fetch throws, promotions keeps its earlier value. An ApiException
                    // shows its own message, and any other exception shows a fixed text.
                    promotions = ApiService.getPromotions()
                } catch (e: ApiException) {
                    error = e.message
                } catch (e: Exception) {
                    error = "Network error"
                }
                loading = false
            }
        }
    }
    // The Unit key runs load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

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
            Text(stringRes(R.string.dl_title), style = MaterialTheme.typography.titleLarge,
                color = Brand.ink, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))

            // The branch order means the loading and error views only replace the list while it is
            // empty. For example, a reload with loading true and three promotions already held
            // falls to the else branch and keeps showing the three cards. error is a delegated var
            // and can't be smart-cast, hence the elvis.
            when {
                loading && promotions.isEmpty() -> LoadingBox()
                error != null && promotions.isEmpty() -> ErrorBox(error ?: "", load)
                promotions.isEmpty() -> EmptyState(Icons.Rounded.LocalOffer, stringRes(R.string.dl_empty))
                else -> promotions.forEach { PromotionCard(it) }
            }
            // This space sits below the last card or state view at the end of the scrolled column.
            Spacer(Modifier.height(120.dp))
        }
    }
}

@Composable
private fun PromotionCard(promotion: Promotion) {
    AppCard(Modifier.padding(bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Rounded.LocalOffer, Brand.grad2, size = 46.dp)
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the text column all the width left after the 46dp tile and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Text(promotion.businessName, style = MaterialTheme.typography.titleSmall,
                    color = Brand.ink, fontWeight = FontWeight.Bold)
                if (promotion.description.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(promotion.description, style = MaterialTheme.typography.bodyMedium,
                        color = Brand.ink)
                }
                // The date line appears when either date is present. A blank side is still passed
                // to formatDate. take(10) keeps at most the first ten characters of each value
                // before formatting.
                if (promotion.startDate.isNotBlank() || promotion.endDate.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(14.dp), tint = Brand.muted)
                        Spacer(Modifier.size(4.dp))
                        Text(
                            stringRes(R.string.dl_valid_from,
                                formatDate(promotion.startDate.take(10)),
                                formatDate(promotion.endDate.take(10))),
                            style = MaterialTheme.typography.labelSmall, color = Brand.muted
                        )
                    }
                }
                // The "Contact" label is a literal, while the other text on this screen comes from
                // string resources.
                if (promotion.contactInfo.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    InfoRow("Contact", promotion.contactInfo)
                }
            }
        }
    }
}
