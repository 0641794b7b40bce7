/*
 * The tab host and the given tab screens, driven through MainActivity against the stub: feature
 * flags hide tabs, back leaves deeper screens, Bazaar, Deals, Shops and Profile.
 */
package com.ixlaro.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class TabScreensTest : AppTest() {
    private lateinit var me: TestBackend.User

    override fun prepare() {
        super.prepare()
        me = TestBackend.signIn(TestBackend.newUser("Tab Tester"))
    }

    /**
     * "Profile" in the tab bar means the main screen is up.
     */
    private fun start() = waitFor("Profile")

    @Test fun flagsHideTabsAndTabsSwitchScreens() {
        // Changed on the stub, then read again by loadFeatureFlags; finally sets it back so other
        // tests keep the Bazaar tab.
        TestBackend.stub.settings["marketplace_enabled"] = "false"
        try {
            // Bazaar still shows with the flags loaded at start-up.
            waitFor("Bazaar")
            // Taken once on the test thread and then used inside runOnUiThread.
            val model = vm
            compose.runOnUiThread { model.loadFeatureFlags() }
            until { compose.onAllNodesWithText("Bazaar").fetchSemanticsNodes().isEmpty() }
            tab("Shops").assertExists()
            tab("Deals").performClick()
            // Waits for a second node with "Deals" besides the tab itself.
            until { compose.onAllNodesWithText("Deals").fetchSemanticsNodes().size == 2 }
        } finally {
            TestBackend.stub.settings["marketplace_enabled"] = "true"
        }
    }

    @Test fun backLeavesDeeperScreens() {
        start()
        val model = vm
        // Once the admin screen is open, no "Home" text is left on screen.
        compose.runOnUiThread { model.openAdmin() }
        until { compose.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty() }
        // Back goes through the activity's dispatcher, as the device's back key would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tab("Home").assertIsDisplayed()
        // Back from the admin screen leaves only Main on the stack.
        assertEquals(listOf(Screen.Main), model.backStack.toList())
    }

    @Test fun bazaarPublishMarkSoldDelete() {
        val seller = TestBackend.newUser("Other Seller")
        // Another user's listing: it shows under all listings but not under "Mine".
        TestBackend.asUser(seller) { ApiService.addListing("Old bike", "Runs", 300.0, null) }
        start()
        tab("Bazaar").performClick()
        waitFor("Old bike")
        compose.onNodeWithText("Mine").performClick()
        // "Mine" starts empty.
        waitFor(str(R.string.bz_empty))
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText(str(R.string.bz_title_field)).performTextInput("My car")
        compose.onNodeWithText(str(R.string.bz_price)).performTextInput("4500")
        compose.onNodeWithText(str(R.string.action_save)).performClick()
        waitFor("My car")
        compose.onNodeWithText("My car").performClick()
        compose.onNodeWithText(str(R.string.bz_mark_sold)).performClick()
        // Marking sold shows "sold" on the listing.
        until { compose.onAllNodesWithText("sold").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("My car").performClick()
        compose.onNodeWithText(str(R.string.bz_delete)).performClick()
        // The confirmation's Delete is the last node with that text.
        compose.onAllNodesWithText(str(R.string.action_delete)).onLast().performClick()
        waitFor(str(R.string.bz_empty))
        // getListings(true) read back as [me] returns nothing after the delete.
        assertEquals(emptyList<Any>(), TestBackend.asUser(me) { ApiService.getListings(true) })
    }

    @Test fun dealsAndShops() {
        // Promotions are added as the seeded admin, whose session asUser puts back afterwards.
        TestBackend.asUser(TestBackend.admin()) { ApiService.adminAddPromotion("Tyre Town", "Winter tyres -20%", "tyres@town.test") }
        start()
        tab("Deals").performClick()
        waitFor("Tyre Town")
        compose.onNodeWithText("Winter tyres -20%").assertExists()
        tab("Shops").performClick()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText(str(R.string.bs_type_paint)).performClick()
        compose.onNodeWithText(str(R.string.bs_name)).performTextInput("Shiny Paints")
        compose.onNodeWithText(str(R.string.cta_save)).performClick()
        waitFor("Shiny Paints")
        // waitFor above has already run the looper until the shop showed, so the toast can be read
        // at once.
        assertEquals(str(R.string.bs_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test fun profileChangesPassword() {
        start()
        tab("Profile").performClick()
        compose.onNodeWithText(str(R.string.pf_change_password)).performScrollTo().performClick()
        compose.onNodeWithText(str(R.string.pf_current_password)).performTextInput("wrong-pass")
        compose.onNodeWithText(str(R.string.pf_new_password)).performTextInput("newsecret99")
        compose.onNodeWithText("Change").performClick()
        // The wrong current password is refused with the stub's message.
        until { ShadowToast.getTextOfLatestToast() == "Current password is incorrect" }
        compose.onNodeWithText(str(R.string.pf_current_password)).performTextClearance()
        // Clearing first, since performTextInput adds to the text already in the field.
        compose.onNodeWithText(str(R.string.pf_current_password)).performTextInput(me.password)
        compose.onNodeWithText("Change").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Password changed" }
        // The new password must now work for login through the API.
        runBlocking { ApiService.login(me.email, "newsecret99") }
    }

    @Test fun profileSavesUnitsAndLanguage() {
        start()
        tab("Profile").performClick()
        // Picks miles, then opens the language choice by its current value.
        compose.onNodeWithText("Miles").performScrollTo().performClick()
        compose.onNodeWithText("English").performScrollTo().performClick()
        // Chosen by its own label, which is not a resource string.
        compose.onNodeWithText("\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438").performClick()
        compose.onNodeWithText(str(R.string.pf_edit)).performScrollTo().performClick()
        // The session takes the new language once the save has returned.
        until { SessionStore.get().language == "bg" }
        assertEquals("miles", SessionStore.get().unitSystem)
        // The activity's locale follows the session's language.
        until { compose.activity.resources.configuration.locales[0].language == "bg" }
        val saved = TestBackend.asUser(me) { ApiService.me() }
        // The backend stored both values, not only the session.
        assertEquals("miles" to "bg", saved.unitSystem to saved.language)
    }
}
