/*
 * Test support: starts the stub backend once per JVM on a free loopback port and points the app at
 * it, makes users through the app's own ApiService, and gives every app test a known session
 * before MainActivity starts.
 */
package com.ixlaro.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import com.ixlaro.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor

object TestBackend {
    val stub: StubServer by lazy {
        StubServer().start(0).also { System.setProperty("ixlaro.api.base", "http://127.0.0.1:${it.port}") }
    }
    private val seq = AtomicInteger()

    data class User(val id: Int, val name: String, val email: String, val password: String, val token: String)

    /** Registers a new user and logs in through ApiService; the session is left untouched. */
    fun newUser(name: String = "Test Driver", language: String = "en", units: String = "km"): User = runBlocking {
        stub
        val email = "driver${System.nanoTime()}-${seq.incrementAndGet()}@ixlaro.test"
        ApiService.register(name, email, "secret123", "888123456", "BG", "Sofia", units, language, true)
        val (token, u) = ApiService.login(email, "secret123")
        User(u.id, u.name, email, "secret123", token)
    }

    /** The seeded admin account, logged in (not saved in the session). */
    fun admin(): User = runBlocking {
        stub
        val (token, u) = ApiService.login("admin@ixlaro.test", "admin12345")
        User(u.id, u.name, u.email, "admin12345", token)
    }

    /** Saves [user]'s token and profile as MainViewModel.login does, so the app starts logged in. */
    fun signIn(user: User): User {
        SessionStore.get().clear()
        SessionStore.get().saveLogin(user.token, JSONObject().put("id", user.id).put("name", user.name)
            .put("email", user.email).put("is_admin", if (user.email == "admin@ixlaro.test") 1 else 0))
        val me = runBlocking { ApiService.me() }
        SessionStore.get().saveProfile(JSONObject().put("name", me.name).put("email", me.email)
            .put("unit_system", me.unitSystem).put("language", me.language))
        return user
    }

    /** Runs [block] with [user]'s token as the session's, then puts the previous session back. */
    fun <T> asUser(user: User, block: suspend () -> T): T {
        val s = SessionStore.get()
        val before = s.token?.let { it to JSONObject().put("id", s.userId).put("name", s.userName)
            .put("email", s.userEmail).put("phone", s.userPhone).put("country", s.userCountry)
            .put("city", s.userCity).put("is_admin", if (s.isAdmin) 1 else 0)
            .put("unit_system", s.unitSystem).put("language", s.language) }
        if (before?.first != user.token) signIn(user)
        try {
            return runBlocking { block() }
        } finally {
            if (before == null) s.clear() else if (before.first != user.token) s.saveLogin(before.first, before.second)
        }
    }
}

/**
 * Base of the tests that drive the app: [prepare] runs after the stub is up and before
 * MainActivity starts; by default the app starts logged out.
 */
abstract class AppTest {
    // Effects run on the main thread as on a device; by default the test rule resumes them on
    // whatever thread a reply came back on.
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    open fun prepare() { TestBackend.stub; SessionStore.get().clear() }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() { override fun evaluate() { restartUiDispatcher(); prepare(); base.evaluate() } }
    }).around(compose)

    /**
     * Robolectric drops the main looper's queue after each test. If that dropped a callback of
     * Compose's UI dispatcher, the dispatcher waits for it forever: global snapshot changes are no
     * longer applied and no later test gets idle. Running the callback once frees it.
     */
    private fun restartUiDispatcher() =
        ReflectionHelpers.getField<Runnable>(AndroidUiDispatcher.Main[ContinuationInterceptor], "dispatchCallback").run()

    /** Waits until [text] shows (or, with [desc], a node with that content description). */
    fun waitFor(text: String, desc: Boolean = false, timeout: Long = 10_000) = until(timeout) {
        (if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for [condition], running the main looper (and its clock, for delays) between checks:
     * coroutines resume there when a reply arrives, which compose's own waitUntil does not run.
     */
    fun until(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** The bottom bar's tab with [label]. */
    fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    val vm: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
}
