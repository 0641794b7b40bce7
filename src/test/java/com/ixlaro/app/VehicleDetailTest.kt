/*
 * The vehicle detail screen, used through MainActivity against the stub backend: maintenance add
 * (from the service menu's pending form) and delete, fuel consumption, document status, the
 * "other" utility's name rule, and photo upload and delete. Nodes below the fold are scrolled to.
 */
package com.ixlaro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.ui.components.daysFromNow
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new backend user with one Skoda Octavia, made in prepare() through ApiService.
 * Each test then opens that vehicle's detail screen with open(), fills forms with type() and
 * tap(), and waits for the texts or descriptions the screen should show. The helpers build on one
 * another: tap(), tapDesc() and deleteOne() all scroll to a node and then run its click action.
 * save() clicks the save text and then waits until no save text is left.
 */
@RunWith(AndroidJUnit4::class)
class VehicleDetailTest : AppTest() {
    /**
     * Set in prepare(), so it is only valid once prepare() has run.
     */
    private lateinit var user: TestBackend.User
    /**
     * Zero until prepare() stores the id of the vehicle it created; open() and the direct backend
     * calls use it.
     */
    private var vehicleId = 0

    override fun prepare() {
        super.prepare()
        user = TestBackend.signIn(TestBackend.newUser())
        // The block's last expression is its result: the id of the first vehicle the user has,
        // which is the one just added. first() throws on an empty list.
        vehicleId = TestBackend.asUser(user) {
            ApiService.addVehicle("Skoda", "Octavia", 2019, "", 50000.0)
            ApiService.getVehicles().first().id
        }
    }

    /** Opens the vehicle from the Garage, or as the service menu does with a form to [add]. */
    private fun open(add: String? = null) {
        // With a form name, the Garage is skipped and the vehicle opens the way the service menu
        // opens it, on the UI thread.
        if (add != null) compose.runOnUiThread { vm.openVehicleWithAdd(vehicleId, add) } else {
            waitFor(str(R.string.tab_garage))
            // More than one node carries the Garage text, and onNodeWithText fails when several
            // match, so the last one is clicked.
            compose.onAllNodesWithText(str(R.string.tab_garage)).onLast().performClick()
            waitFor("Skoda Octavia")
            click("Skoda Octavia")
        }
        // Both paths end here: the info text shows that the detail screen has loaded.
        waitFor(str(R.string.vd_info))
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    // Touches miss nodes in a nested scroller once the page has scrolled (Robolectric), so these
    // scroll to the node and run its click action.
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = tap(compose.onNodeWithText(text))
    private fun tapDesc(id: Int) = tap(compose.onNodeWithContentDescription(str(id)))
    /**
     * Matches only nodes that accept text and whose text includes the label, so a plain label with
     * the same words is not picked.
     */
    private fun type(label: Int, value: String) =
        compose.onNode(hasSetTextAction() and hasText(str(label))).performTextInput(value)

    /** Saves the open form and waits until it closes. */
    private fun save() {
        click(str(R.string.common_save))
        // The next step would otherwise act on the form while it is still open.
        until { compose.onAllNodesWithText(str(R.string.common_save)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The first tap hits the delete icon by its description. The second click confirms with a
     * button showing the same text.
     */
    private fun deleteOne() { tapDesc(R.string.common_delete); click(str(R.string.common_delete)) }

    @Test fun maintenanceFormOpensFromServiceMenuAndRecordIsAddedThenDeleted() {
        open("maintenance")
        // The service menu's pending form is already open, so no add button is tapped.
        waitFor(str(R.string.vd_add_maintenance))
        type(R.string.vd_service_type, "Oil change")
        type(R.string.vd_hours, "120")
        save()
        waitFor("Oil change")
        // substring, because the hours text is part of a longer line.
        compose.onNodeWithText(str(R.string.vd_hours_at, "120"), substring = true).assertExists()
        deleteOne()
        waitFor(str(R.string.vd_empty_maintenance))
    }

    @Test fun twoFullTanksShowTheConsumption() {
        open()
        tap(str(R.string.vd_tab_fuel))
        // 35 L over the 500 km between the two fills gives 7.00 per 100 km. The first fill's 40 L
        // only marks the starting point and is not counted.
        for ((km, liters) in listOf("1000" to "40", "1500" to "35")) {
            tapDesc(R.string.common_add)
            type(R.string.vd_km, km)
            type(R.string.vd_liters, liters)
            // Without the full-tank flag the fills give no consumption.
            tap(str(R.string.fuel_full_tank))
            save()
        }
        waitFor(str(R.string.vd_consumption_value, "7.00"))
    }

    @Test fun documentStatusFollowsItsEndDate() {
        TestBackend.asUser(user) {
            // One end date is already past and one is 60 days away. The form adds one 10 days
            // away, so one of each status should appear.
            ApiService.addDocument(vehicleId, "", "Old permit", "", daysFromNow(-1), "")
            ApiService.addDocument(vehicleId, "", "Licence", "", daysFromNow(60), "")
        }
        open()
        tap(str(R.string.vd_tab_documents))
        tapDesc(R.string.common_add)
        type(R.string.vd_doc_title, "Insurance")
        type(R.string.vd_end_date, daysFromNow(10))
        save()
        waitFor(str(R.string.vd_status_expiring))
        waitFor(str(R.string.vd_status_expired))
        waitFor(str(R.string.vd_status_active))
    }

    @Test fun otherUtilityNeedsAName() {
        open()
        tap(str(R.string.vd_tab_utilities))
        tapDesc(R.string.common_add)
        click(str(R.string.vd_utility_type))
        // The "other" entry can sit below the fold of the type list, so the list is scrolled to it
        // first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(str(R.string.common_other)))
        tap(str(R.string.common_other))
        // A plain click rather than save(), because the form must stay open and show the name
        // error.
        click(str(R.string.common_save))
        waitFor(str(R.string.vd_utility_other_required))
        type(R.string.vd_utility_name, "Snow chains")
        save()
        waitFor("Snow chains")
    }

    @Test fun pickedPhotoIsUploadedAndDeleted() {
        open()
        tap(str(R.string.vd_add_photo))
        val activity = shadowOf(compose.activity)
        // The add-photo tap starts a picker for a result; the Robolectric shadow records it
        // instead of running it.
        val started = activity.nextStartedActivityForResult
        // 64 bytes written to the cache folder stand in as the picked image.
        val file = File(compose.activity.cacheDir, "car.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The recorded request is answered with the file's URI, as a picker would answer.
        compose.runOnUiThread { activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // desc = true: the uploaded photo is found by its content description, not by a text.
        waitFor(str(R.string.vd_photo), desc = true)
        deleteOne()
        waitFor(str(R.string.vd_no_photos))
    }
}
