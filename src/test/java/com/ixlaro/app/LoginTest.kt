/*
 * The Login screen, used through MainActivity against the stub: the start with no and with a
 * valid saved token, and with a saved token while the backend is unreachable; sign in; the
 * two-step sign-up with its language switch; log out.
 */
package com.ixlaro.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    // Outside AppTest's rules, so prepare() knows which start the test wants.
    @get:Rule(order = -2) val test = TestName()
    private lateinit var user: TestBackend.User

    override fun prepare() {
        super.prepare()
        user = TestBackend.newUser("Login Driver")
        // The test name picks the start: names beginning "savedToken" start logged in, all others
        // start logged out as AppTest.prepare() left them.
        if (test.methodName.startsWith("savedToken")) TestBackend.signIn(user)
        // Set after signIn above, which still needs the stub for ApiService.me(); nothing listens
        // on port 1 of loopback, and the test itself restores the stub's address.
        if (test.methodName.endsWith("Offline")) System.setProperty("ixlaro.api.base", "http://127.0.0.1:1")
    }

    private fun type(label: Int, text: String) = compose.onNodeWithText(str(label)).performTextInput(text)
    /**
     * Scrolls the node into view before clicking, for parts of the form below the visible screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A tab counts only once it is selected, not merely present in the bar.
     */
    private fun waitForTab(tab: String) = until {
        compose.onAllNodes(hasText(tab) and isSelected()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun noTokenShowsLoginAndSignsIn() {
        compose.onNodeWithText(str(R.string.auth_welcome)).assertExists()
        val signIn = compose.onNodeWithText(str(R.string.auth_login))
        // Sign in stays disabled while both fields are empty.
        signIn.assertIsNotEnabled()
        type(R.string.auth_email, "not-an-email")
        type(R.string.auth_password, "wrongpass")
        signIn.performScrollTo().performClick()
        // The malformed email shows the form's email error.
        compose.onNodeWithText(str(R.string.auth_error_email)).assertExists()

        compose.onNodeWithText("not-an-email").performTextReplacement(user.email)
        signIn.performScrollTo().performClick()
        // Valid format but a wrong password: the stub's message shows and the session stays
        // without a token.
        waitFor("Invalid email or password")
        assertNull(SessionStore.get().token)

        compose.onNodeWithText(str(R.string.auth_password)).performTextReplacement(user.password)
        signIn.performScrollTo().performClick()
        waitForTab("Home")
        // The right password signs in, lands on the selected Home tab and saves a token.
        assertNotNull(SessionStore.get().token)
    }

    @Test fun savedTokenShowsMainAndLogsOutFromProfile() {
        waitFor("Profile")
        compose.onNodeWithText("Profile").performClick()
        waitFor(user.email)
        click(str(R.string.pf_logout))
        // Matches the dialog's clickable Yes, not any other node with that text.
        compose.onNode(hasText(str(R.string.auth_yes)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor(str(R.string.auth_welcome))
        assertNull(SessionStore.get().token)
    }

    @Test fun savedTokenKeepsCachedProfileOffline() {
        // The email shows from the profile saved before the backend became unreachable; finally
        // puts the stub's address back for later tests.
        try {
            waitFor("Profile")
            compose.onNodeWithText("Profile").performClick()
            waitFor(user.email)
        } finally { System.setProperty("ixlaro.api.base", "http://127.0.0.1:${TestBackend.stub.port}") }
    }

    @Test fun signUpPicksCountryAndCityAndSwitchesLanguage() {
        click(str(R.string.auth_no_account))
        // Continue with every field empty shows the name error.
        click(str(R.string.auth_continue))
        compose.onNodeWithText(str(R.string.auth_error_name)).assertExists()
        type(R.string.auth_name, "New Driver")
        // nanoTime keeps the email unique among users registered with this JVM's stub.
        type(R.string.auth_email, "new${System.nanoTime()}@ixlaro.test")
        type(R.string.auth_password, "secret123")
        // Differs from the password by one character, so Continue shows the mismatch error.
        type(R.string.auth_password_repeat, "secret124")
        click(str(R.string.auth_continue))
        compose.onNodeWithText(str(R.string.auth_error_pass_match)).assertExists()
        compose.onNodeWithText(str(R.string.auth_password_repeat)).performTextReplacement("secret123")
        click(str(R.string.auth_continue))

        click(str(R.string.auth_country))
        waitFor("Bulgaria")
        click("Bulgaria")
        // Picking the country fills its phone prefix.
        compose.onNodeWithText("+359").assertExists()
        click(str(R.string.auth_city))
        waitFor("Varna")
        click("Varna")
        type(R.string.auth_phone, "888123456")
        click(str(R.string.auth_unit_miles))
        // Chosen by its own label, which is not a resource string and so does not depend on the
        // locale.
        click("\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438")
        click(str(R.string.auth_create))
        // Create without the terms accepted shows the terms error; the click on the terms link
        // text lets the next Create go through.
        compose.onNodeWithText(str(R.string.auth_error_terms)).assertExists()
        compose.onNodeWithText(str(R.string.auth_terms_link), substring = true).performClick()
        click(str(R.string.auth_create))

        // Matched in English, since the locale switch may not have landed yet.
        waitForTab("Garage")
        until { compose.activity.resources.configuration.locales[0].language == "bg" }
        assertEquals("bg", SessionStore.get().language)
        // The app's own session is now the new user's, so me() reads the stored country, city and
        // units back from the stub.
        runBlocking { ApiService.me() }.let { assertEquals("BG Varna miles", "${it.country} ${it.city} ${it.unitSystem}") }
        // str() now resolves through the bg locale, so this waits for the Garage tab under its new
        // label.
        waitForTab(str(R.string.tab_garage))
        // The add-vehicle form that sign-up opened is still open after the switch.
        waitFor(str(R.string.vehicle_save))
    }
}
