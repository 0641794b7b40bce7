/*
 * Marks every notification read on the server, then updates the in-memory list and the view
 * model's unread count to match.
 */
package com.ixlaro.app.ui.screens

import com.ixlaro.app.MainViewModel
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.AppNotification

private suspend fun notificationsRead(
    vm: MainViewModel,
    notifications: androidx.compose.runtime.MutableState<List<AppNotification>>
) {
    // A failed request is ignored; the list is marked read locally either way
    runCatching { ApiService.markAllNotificationsRead() }
    notifications.value = notifications.value.map { it.copy(isRead = true) }
    // Runs after the local list update.
    vm.refreshUnread()
}
