/*
 * Uploads a picked photo for a vehicle: it reads the bytes off the main thread, adds a file name
 * and MIME type, sends them, then calls load to refresh, with every failure shown as a toast.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.ixlaro.app.MainViewModel
import com.ixlaro.app.api.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadVehiclePhoto(vm: MainViewModel, photoFailedMsg: String, context: Context, uri: Uri, vehicleId: Int, load: () -> Unit) {
    try {
        // Reading blocks, so it runs on the IO dispatcher, and the rest resumes in the caller's
        // context.
        val bytes = withContext(Dispatchers.IO) { readPhotoBytes(context, uri) }
        if (bytes == null || bytes.isEmpty()) {
            vm.showToast(photoFailedMsg)
            return
        }
        val fileName = photoFileName(context, uri)
        // Falls back to JPEG when the resolver reports no type for the URI.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        ApiService.addVehiclePhoto(vehicleId, fileName, bytes, mimeType)
        load()
    } catch (e: Exception) {
        vm.showToast(e.message ?: photoFailedMsg)
    }
}

/** The picked file's display name from the content resolver, or "photo.jpg" when it has none. */
private fun photoFileName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        ?.takeIf { it.isNotBlank() } ?: "photo.jpg"
