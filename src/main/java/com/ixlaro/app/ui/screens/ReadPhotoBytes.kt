/*
 * Reads a content URI fully into memory, returning null when the resolver opens no stream.
 */
package com.ixlaro.app.ui.screens

import android.content.Context
import android.net.Uri

fun readPhotoBytes(context: Context, uri: Uri): ByteArray? {
    val input = context.contentResolver.openInputStream(uri)
    return input?.use { it.readBytes() }
}
