/*
 * The two actions an admin can take on a user.
 */
package com.ixlaro.app.ui.screens

private enum class AdminUserAction { ToggleAdmin, Delete }
