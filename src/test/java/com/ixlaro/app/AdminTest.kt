/*
 * The admin panel, reached as the seeded admin through Profile → Admin panel: each action on data a
 * fresh user made, its server message as a toast; and no Admin panel entry for other users.
 */
package com.ixlaro.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AdminTest : AppTest() {
    private val tag = System.nanoTime().toString()
    private lateinit var owner: TestBackend.User

    override fun prepare() {
        super.prepare()
        owner = TestBackend.newUser("Owner $tag")
        TestBackend.asUser(owner) {
            ApiService.addVehicle("Make$tag", "Golf", 2010, "1.6", 1000.0)
            ApiService.addListing("Listing $tag", "", 1500.0, null)
            ApiService.addBusiness("repair_shop", "Shop $tag", "", "", "", "", "")
        }
        TestBackend.signIn(TestBackend.admin())
    }

    private fun open(section: Int) {
        waitFor("Profile")
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText(str(R.string.pf_admin)).performScrollTo().performClick()
        compose.onNodeWithText(str(section)).performClick()
    }

    /** Waits for [text], then clicks the node [m] in the card that shows it. */
    private fun clickIn(text: String, m: SemanticsMatcher) {
        waitFor(text)
        compose.onNode(m and hasAnySibling(hasText(text))).performScrollTo().performClick()
    }

    private fun waitNode(m: SemanticsMatcher) = until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun toast(message: String) { compose.waitForIdle(); assertEquals(message, ShadowToast.getTextOfLatestToast()) }

    @Test fun searchUserAndMakeAdmin() {
        open(R.string.ad_users)
        waitFor("admin@ixlaro.test")
        compose.onNodeWithText(str(R.string.ad_search)).performTextInput("Owner $tag")
        gone("admin@ixlaro.test")
        clickIn(owner.email, hasText(str(R.string.ad_make_admin)))
        waitFor(str(R.string.ad_admin_badge))
        toast("User is now an administrator")
    }

    @Test fun deleteVehicle() {
        open(R.string.ad_vehicles)
        clickIn("Make$tag Golf 2010", hasContentDescription(str(R.string.common_delete)))
        compose.onNodeWithText(str(R.string.common_delete)).performClick()
        gone("Make$tag Golf 2010")
        toast("Vehicle deleted")
    }

    @Test fun markListingSold() {
        open(R.string.ad_listings)
        val sold = hasText(str(R.string.ad_status_sold)) and hasAnySibling(hasText("Listing $tag"))
        clickIn("Listing $tag", sold)
        waitNode(sold and isSelected())
        toast("Listing status updated")
    }

    @Test fun verifyBusinessAddAndDeletePromotion() {
        open(R.string.ad_businesses)
        clickIn("Shop $tag", hasText(str(R.string.ad_verify)))
        waitNode(hasText(str(R.string.ad_verified)) and hasAnySibling(hasText("Shop $tag")))
        toast("Business verified")

        compose.onNodeWithText(str(R.string.ad_add_promotion)).performScrollTo().performClick()
        compose.onNodeWithText(str(R.string.ad_business_name)).performTextInput("Promo $tag")
        compose.onNodeWithText(str(R.string.ad_description)).performTextInput("Ten percent off")
        compose.onNodeWithText(str(R.string.common_save)).performClick()
        clickIn("Promo $tag", hasContentDescription(str(R.string.common_delete)))
        toast("Promotion added")
        compose.onNodeWithText(str(R.string.common_delete)).performClick()
        gone("Promo $tag")
        toast("Promotion deleted")
    }
}

@RunWith(AndroidJUnit4::class)
class AdminHiddenTest : AppTest() {
    override fun prepare() { super.prepare(); TestBackend.signIn(TestBackend.newUser()) }

    @Test fun noAdminEntryForOtherUsers() {
        waitFor("Profile")
        compose.onNodeWithText("Profile").performClick()
        waitFor(str(R.string.pf_change_password))
        compose.onNodeWithText(str(R.string.pf_admin)).assertDoesNotExist()
    }
}
