/*
 * App updater: the start-up dialog downloads and installs a newer version, a failed download is
 * offered again on the next check, and Profile's manual check reports an up-to-date app or an
 * unreachable backend.
 */
package com.ixlaro.app

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.ui.components.UpdateCheck
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class UpdaterTest : AppTest() {
    /**
     * Stub settings that make up an update offer.
     */
    private val keys = listOf("update_version_code", "update_version_name", "update_notes", "update_apk")
    /**
     * Read when JUnit builds the test instance, before prepare() changes them, so restore() can
     * put back or remove each key.
     */
    private val saved = keys.associateWith { TestBackend.stub.settings[it] }
    /**
     * 20,000 bytes with a repeating pattern; the downloaded file must match it byte for byte.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(20_000) { it.toByte() }); deleteOnExit() }
    /**
     * Ordered outside AppTest's rules so prepare() can read the method name.
     */
    @get:Rule(order = -2) val name = TestName()

    override fun prepare() {
        super.prepare()
        // Tests named "newer…" set the offer before the app starts and stay logged out, so the
        // start-up check finds it; the others sign in and check from Profile.
        if (name.methodName.startsWith("newer"))
            keys.zip(listOf("24", "1.22", "Faster sync", apk.path)).forEach { (k, v) -> TestBackend.stub.settings[k] = v }
        else TestBackend.signIn(TestBackend.newUser())
    }

    @After fun restore() {
        saved.forEach { (k, v) -> if (v == null) TestBackend.stub.settings.remove(k) else TestBackend.stub.settings[k] = v }
        // UpdateCheck.manual is shared across tests in the JVM, so each test leaves it at 0.
        UpdateCheck.manual.value = 0
    }

    /** Taps "Check for updates" in Profile, with the backend unreachable when [offline]. */
    private fun checkInProfile(expected: Int, offline: Boolean = false) {
        waitFor("Profile")
        compose.onNodeWithText("Profile").performClick()
        // Scrolled into view while the backend is still reachable.
        val card = compose.onNodeWithText(str(R.string.pf_check_updates)).performScrollTo()
        // Nothing listens on port 1 of loopback, so the check cannot connect; finally restores the
        // stub's address.
        if (offline) System.setProperty("ixlaro.api.base", "http://127.0.0.1:1")
        try {
            card.performClick()
            until { ShadowToast.getTextOfLatestToast() == str(expected) }
        } finally { System.setProperty("ixlaro.api.base", "http://127.0.0.1:${TestBackend.stub.port}") }
    }

    @Test fun newerVersionDownloadsAndInstalls() {
        waitFor(str(R.string.upd_version, "1.22"))
        compose.onNodeWithText("Faster sync").assertExists()
        compose.onNodeWithText(str(R.string.upd_download)).performClick()
        waitFor(str(R.string.upd_install))
        // The download lands in cacheDir/updates; single() fails unless exactly one file is there.
        val file = File(compose.activity.cacheDir, "updates").listFiles()!!.single()
        assertArrayEquals(apk.readBytes(), file.readBytes())
        compose.onNodeWithText(str(R.string.upd_install)).performClick()
        // Robolectric records the started activity instead of launching the installer.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is handed out as a content URI through the app's FileProvider under the updates
        // path.
        assertEquals("content://com.ixlaro.app.fileprovider/updates/${file.name}", intent.data.toString())
    }

    @Test fun failedDownloadCanBeTriedAgain() {
        // Set after sign-in, so only the manual check sees the offer; the APK path points at no
        // file, so the download fails.
        keys.zip(listOf("24", "1.22", "", apk.path + ".missing")).forEach { (k, v) -> TestBackend.stub.settings[k] = v }
        waitFor("Profile")
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText(str(R.string.pf_check_updates)).performScrollTo().performClick()
        waitFor(str(R.string.upd_download))
        compose.onNodeWithText(str(R.string.upd_download)).performClick()
        until { ShadowToast.getTextOfLatestToast() == str(R.string.upd_failed) }
        // A second check offers the same version again with Download enabled.
        compose.onNodeWithText(str(R.string.pf_check_updates)).performScrollTo().performClick()
        waitFor(str(R.string.upd_version, "1.22"))
        compose.onNodeWithText(str(R.string.upd_download)).assertIsEnabled()
    }

    @Test fun manualCheckReportsUpToDate() = checkInProfile(R.string.upd_uptodate)

    @Test fun manualCheckReportsUnreachableBackend() = checkInProfile(R.string.upd_check_failed, offline = true)
}
