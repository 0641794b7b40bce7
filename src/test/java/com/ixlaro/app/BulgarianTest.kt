/*
 * Bulgarian strings: a user whose saved language is bg sees the tabs and the Profile title in
 * Bulgarian.
 */
package com.ixlaro.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Signs the user in before MainActivity starts, so the app opens logged in with the saved language
 * bg.
 */
@RunWith(AndroidJUnit4::class)
class BulgarianTest : AppTest() {
    override fun prepare() {
        super.prepare()
        TestBackend.signIn(TestBackend.newUser("Ivan Petrov", language = "bg"))
    }

    @Test fun bulgarianUserSeesBulgarianTabsAndProfileTitle() {
        // Checks the resolved resource first, so a failure here points at the locale rather than
        // at the UI.
        assertEquals("Профил", str(R.string.tab_profile))
        waitFor(str(R.string.tab_profile))
        for (id in listOf(R.string.tab_home, R.string.tab_garage)) tab(str(id)).assertExists()
        tab(str(R.string.tab_profile)).performClick()
        // Passes once exactly two nodes carry the Profile title string; until() keeps running the
        // main looper while it waits.
        until { compose.onAllNodesWithText(str(R.string.pf_title)).fetchSemanticsNodes().size == 2 }
    }
}
