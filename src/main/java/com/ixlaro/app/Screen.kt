/*
 * Names each navigable screen; VehicleDetail carries the id of the vehicle to show.
 */
package com.ixlaro.app

sealed class Screen {
    data object Login : Screen()
    data object Main : Screen()
    data object Admin : Screen()
    data class VehicleDetail(val vehicleId: Int) : Screen()
}
