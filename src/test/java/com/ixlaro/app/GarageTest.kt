/*
 * Garage tab, as a miles user with one Ford Focus at 10000 mi: add a vehicle picked from the
 * stub's catalogue, edit the mileage, delete after the confirm dialog, and the add form opened
 * by requestAddVehicle until it closes, where a save without a make shows the server's message.
 */
package com.ixlaro.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class GarageTest : AppTest() {
    /**
     * Set in prepare(); vehicles() reads the garage back through the API as this user.
     */
    private lateinit var user: TestBackend.User

    override fun prepare() {
        super.prepare()
        // Units are miles, so the garage shows distances in miles while the API takes and returns
        // km.
        user = TestBackend.signIn(TestBackend.newUser(units = "miles"))
        // 16093.44 km is 10000 mi (10000 × 1.609344), which openGarage and
        // editMileageShowsNewValue expect to see as "10000 mi".
        TestBackend.asUser(user) { ApiService.addVehicle("Ford", "Focus", 2018, "", 16093.44) }
    }

    private fun openGarage() {
        waitFor(str(R.string.tab_garage))
        // Several nodes may carry the Garage label; onLast clicks the last of them.
        compose.onAllNodesWithText(str(R.string.tab_garage)).onLast().performClick()
        // The seeded Ford Focus appearing means the garage list has loaded from the stub.
        waitFor("Ford Focus")
    }

    /**
     * Opens the dropdown labelled by [field], waits for [option] to arrive from the stub's
     * catalogue and chooses it.
     */
    private fun pick(field: Int, option: String) {
        compose.onNodeWithText(str(field)).performClick()
        waitFor(option)
        compose.onNodeWithText(option).performClick()
    }

    private fun save() = compose.onNodeWithText(str(R.string.vehicle_save)).performClick()

    /**
     * Swaps the session to [user] only for the call and puts the previous one back, so it can run
     * while the app is logged in.
     */
    private fun vehicles() = TestBackend.asUser(user) { ApiService.getVehicles() }

    @Test fun addFromCatalogueIsListed() {
        openGarage()
        compose.onNodeWithContentDescription(str(R.string.common_add)).performClick()
        pick(R.string.vehicle_make, "Toyota")
        pick(R.string.vehicle_model, "Corolla")
        pick(R.string.vehicle_engine, "1.8 Hybrid 122hp")
        compose.onNodeWithText(str(R.string.vehicle_mileage)).performTextInput("12000")
        save()
        waitFor("Toyota Corolla")
        // The engine filled the year and fuel type; miles are stored as km.
        compose.onNodeWithText("2019 · " + str(R.string.vehicle_type_car)).assertExists()
        compose.onNodeWithText("12000 mi").assertExists()
        val v = vehicles().single { it.make == "Toyota" }
        assertEquals("1.8 Hybrid 122hp", v.engine)
        assertEquals("hybrid", v.fuelType)
        // 12000 mi typed becomes 12000 × 1.609344 = 19312.128 km stored, checked to within 0.1.
        assertEquals(19312.1, v.mileageKm, 0.1)
    }

    @Test fun editMileageShowsNewValue() {
        openGarage()
        compose.onNodeWithText("10000 mi").assertExists()
        compose.onNodeWithContentDescription(str(R.string.vehicle_edit)).performClick()
        compose.onNodeWithText(str(R.string.vehicle_mileage)).performTextReplacement("12500")
        save()
        waitFor("12500 mi")
        compose.onNodeWithText("10000 mi").assertDoesNotExist()
    }

    @Test fun deleteAfterConfirm() {
        openGarage()
        compose.onNodeWithContentDescription(str(R.string.vehicle_delete)).performClick()
        waitFor(str(R.string.vehicle_delete_confirm))
        compose.onNodeWithText(str(R.string.common_delete)).performClick()
        waitFor(str(R.string.garage_empty))
        assertTrue(vehicles().isEmpty())
    }

    @Test fun pendingAddOpensFormOnceAndRefusedSaveKeepsIt() {
        waitFor(str(R.string.tab_home))
        // Same ViewModelProvider and activity as the screens use, so this is the instance they
        // observe.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // The request is made on the UI thread from the Home tab, without opening Garage first.
        compose.runOnUiThread { vm.requestAddVehicle() }
        waitFor(str(R.string.vehicle_make))
        save()
        // Make is left empty; the toast carries the text of the stub's refusal.
        until { ShadowToast.getTextOfLatestToast() == "Make is required" }
        compose.onNodeWithText(str(R.string.vehicle_make)).assertExists()
        // The refused save added nothing: only the Ford Focus from prepare() is stored.
        assertEquals(1, vehicles().size)
        // Closing the form consumes the request.
        compose.onNodeWithText(str(R.string.common_cancel)).performClick()
        until { !vm.pendingAddVehicle }
    }
}
