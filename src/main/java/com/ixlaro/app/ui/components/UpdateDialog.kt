/*
 * Shows an update prompt when a remote check finds a newer version, then takes the user through
 * three steps: the notice, a download with a progress bar, and the install. The check runs in a
 * LaunchedEffect keyed on UpdateCheck.manual, so each change to that value runs it again. When
 * such a check finds nothing to offer, a toast reports the result, but only for manual checks. The
 * dialog is shown only while update is non-null, and clearing it hides the dialog. The download
 * runs in the composition's coroutine scope and writes progress into state that the bar reads.
 */
package com.ixlaro.app.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixlaro.app.R
import com.ixlaro.app.ui.theme.Brand
import com.ixlaro.app.updater.AppUpdater
import java.io.File
import kotlinx.coroutines.launch

/** Busca una versión nueva al abrir y, si la hay, la descarga y la instala. */
@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<AppUpdater.UpdateInfo?>(null) }
    var state by remember { mutableStateOf(0) } // 0 aviso · 1 descargando · 2 listo para instalar
    var progress by remember { mutableStateOf(0f) }
    var downloaded by remember { mutableStateOf<File?>(null) }
    // This value is passed as an effect key, so a new value cancels any check in flight and starts
    // a fresh one.
    val manual = UpdateCheck.manual.value
    LaunchedEffect(Unit, manual) {
        val info = AppUpdater.fetchInfo()
        when {
            // The dialog opens only when all three conditions hold. For example, a fetched info
            // with a newer version but a blank apkUrl falls through, and a manual check then shows
            // the up-to-date toast because info is non-null.
            info != null && AppUpdater.hasUpdate(info) && info.apkUrl.isNotBlank() -> update = info
            UpdateCheck.manual.value > 0 -> Toast.makeText(
                context,
                if (info == null) context.getString(R.string.upd_check_failed)
                else context.getString(R.string.upd_uptodate),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    // With no update, the function returns here and composes nothing.
    val info = update ?: return
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the coroutine below.
    val failMsg = stringResource(R.string.upd_failed)
    // Back presses and outside taps are ignored while a download is running, so the download keeps
    // its dialog.
    AlertDialog(
        onDismissRequest = { if (state != 1) update = null },
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
        title = { Text(stringResource(R.string.upd_title)) },
        text = {
            Column {
                Text(stringResource(R.string.upd_message))
                if (info.versionName.isNotBlank()) {
                    Text(stringResource(R.string.upd_version, info.versionName),
                        modifier = Modifier.padding(top = 6.dp), color = Brand.muted,
                        style = MaterialTheme.typography.bodyMedium)
                }
                if (info.notes.isNotBlank()) {
                    Text(info.notes, modifier = Modifier.padding(top = 6.dp), color = Brand.muted,
                        style = MaterialTheme.typography.bodySmall)
                }
                if (state == 1) {
                    LinearProgressIndicator(
                        progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        color = Brand.blue
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when (state) {
                        0 -> {
                            state = 1
                            scope.launch {
                                // Each progress callback writes Compose state, which recomposes
                                // the LinearProgressIndicator.
                                val apk = AppUpdater.downloadApk(context, info.apkUrl) { progress = it }
                                // If the download fails, a toast is shown and the dialog is hidden
                                // rather than left waiting, back at the notice for a later check.
                                if (apk != null) { downloaded = apk; state = 2 }
                                else { Toast.makeText(context, failMsg, Toast.LENGTH_SHORT).show(); state = 0; update = null }
                            }
                        }
                        // The dialog is cleared before install is called, and install runs only if
                        // a file was recorded.
                        2 -> { update = null; downloaded?.let { AppUpdater.install(context, it) } }
                    }
                },
                enabled = state != 1
            ) {
                Text(when (state) {
                    1 -> stringResource(R.string.upd_downloading)
                    2 -> stringResource(R.string.upd_install)
                    else -> stringResource(R.string.upd_download)
                })
            }
        },
        dismissButton = {
            if (state != 1) TextButton(onClick = { update = null }) { Text(stringResource(R.string.upd_later)) }
        }
    )
}
