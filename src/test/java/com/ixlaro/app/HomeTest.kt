/*
 * The Home tab through MainActivity against the stub: the dashboard's counts and expiring list,
 * notifications with "mark all read", the quick fuel sheet and the service menu, as a miles user.
 */
package com.ixlaro.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.ui.components.daysFromNow
import com.ixlaro.app.ui.components.today
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    private lateinit var me: TestBackend.User
    /**
     * Id of the Fiat Egea added in prepare(); 0 until then.
     */
    private var fiat = 0

    /** A user with one vehicle and a document ending in 10 days: two unread notifications. */
    override fun prepare() {
        super.prepare()
        me = TestBackend.signIn(TestBackend.newUser("Home Driver", units = "miles"))
        fiat = addVehicle("Fiat", "Egea")
        TestBackend.asUser(me) {
            // Runs from today() to daysFromNow(10), so it counts as expiring on the dashboard and
            // adds an expiry notification beside the welcome one.
            ApiService.addDocument(fiat, "insurance", "Civil liability", today(), daysFromNow(10), "")
        }
    }

    /**
     * Adds through the API as [me] and returns the new id, looked up by make, so each vehicle of
     * one user needs its own make or first() may return the wrong one.
     */
    private fun addVehicle(make: String, model: String) = TestBackend.asUser(me) {
        // Year 2015 and 1000 km are fixed for every vehicle, which is why the fuel sheet rows read
        // "Make Model (2015)".
        ApiService.addVehicle(make, model, 2015, "1.4", 1000.0)
        ApiService.getVehicles().first { it.make == make }.id
    }

    private fun waitText(text: String) = waitFor(text)

    /** A stat tile: its label beside its count. */
    private fun tile(label: Int, value: String) = hasText(str(label)) and hasAnySibling(hasText(value))

    /** Clicks through the node's semantics: the sheets open half-expanded on Robolectric's small screen. */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun dashboardShowsCountsAndOpensExpiringVehicle() {
        waitText(str(R.string.dash_greeting, "Home Driver"))
        waitText("Civil liability")
        // Each tile matches a label with its count beside it: one vehicle, one expiring document,
        // no fuel logs yet.
        compose.onNode(tile(R.string.dash_vehicles, "1")).assertExists()
        compose.onNode(tile(R.string.dash_docs_expiring, "1")).assertExists()
        compose.onNode(tile(R.string.dash_fuel_logs, "0")).assertExists()
        compose.onNodeWithText("Civil liability").performScrollTo().performClick()
        // Clicking the expiring document's row pushes its vehicle's detail screen onto the back
        // stack.
        until { vm.backStack.last() == Screen.VehicleDetail(fiat) }
    }

    @Test fun notificationsListAndMarkAllRead() {
        // Waits for the unread count of 2 to show before opening the notifications.
        waitText("2")
        compose.onNodeWithContentDescription(str(R.string.nt_title)).performClick()
        waitText("Document expiring soon")
        compose.onNodeWithText("Welcome to", substring = true).assertExists()
        compose.onNodeWithText(str(R.string.nt_mark_all)).performClick()
        // Waits on the view model's count, then checks that no "2" is left anywhere on screen.
        until { vm.unread.value == 0 }
        compose.onAllNodesWithText("2").assertCountEquals(0)
    }

    @Test fun quickFuelEmptyThenPickAndSave() {
        // Deleted before the sheet opens, so the sheet has no vehicle to offer.
        TestBackend.asUser(me) { ApiService.deleteVehicle(fiat) }
        compose.onNodeWithText(str(R.string.qa_add_fuel)).performClick()
        waitText(str(R.string.qf_no_vehicles))
        // Closed through the view model so the next click opens the sheet again with the vehicles
        // added below.
        compose.runOnUiThread { vm.dismissQuickFuel() }
        val audi = addVehicle("Audi", "A4")
        val skoda = addVehicle("Skoda", "Fabia")
        compose.onNodeWithText(str(R.string.qa_add_fuel)).performClick()
        // Skoda, added last, already shows in the vehicle field before the picker is opened.
        waitText("Skoda Fabia (2015) · never fuelled")
        compose.onNodeWithText(str(R.string.qf_vehicle)).performClick()
        // Picks the Audi instead, so the log must land on the Audi and not on the Skoda.
        tap("Audi A4 (2015) · never fuelled")
        compose.onNodeWithText(str(R.string.qf_mileage)).performTextInput("10250")
        compose.onNodeWithText(str(R.string.qf_liters)).performTextInput("40")
        compose.onNodeWithText(str(R.string.qf_price)).performTextInput("2.5")
        tap(str(R.string.common_save))
        until { ShadowToast.getTextOfLatestToast() == str(R.string.common_success) }
        TestBackend.asUser(me) {
            // Typed in miles, stored in km.
            assertEquals(16495.8, ApiService.getVehicleDetail(audi).fuelLogs.single().mileageKm, 0.1)
            assertEquals(0, ApiService.getVehicleDetail(skoda).fuelLogs.size)
        }
        // The dashboard's fuel tile must reach 1 after the save.
        until {
            compose.onAllNodes(tile(R.string.dash_fuel_logs, "1")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun serviceMenuOpensDetailFormOrGarageAddForm() {
        // Added once the dashboard has loaded, so the sheet's row is the only "Dacia Logan".
        waitText("Fiat Egea")
        addVehicle("Dacia", "Logan")
        val service = compose.onNodeWithContentDescription(str(R.string.svc_title))
        service.performClick()
        compose.onNodeWithText(str(R.string.svc_maintenance)).performClick()
        // Waits for the service sheet's vehicle list to show the Dacia.
        until { compose.onAllNodesWithText("Dacia Logan").fetchSemanticsNodes().size == 1 }
        // Clicked through semantics, like tap(), since the sheet opens half-expanded.
        compose.onAllNodesWithText("Dacia Logan").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitText(str(R.string.vd_service_type))
        // Takes the first match, so the check passes however many nodes carry this text.
        compose.onAllNodesWithText(str(R.string.vd_add_maintenance))[0].assertExists()
        // Leaves the detail screen so the service menu is reachable again.
        compose.runOnUiThread { vm.popBack() }
        service.performClick()
        // The vehicle option leads to the Garage tab's add form instead of a vehicle's detail.
        tap(str(R.string.svc_vehicle))
        waitText(str(R.string.vehicle_save))
        assertEquals(AppTab.Garage, vm.currentTab)
    }
}
