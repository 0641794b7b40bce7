/*
 * Test support: starts the stub backend once per JVM on a free loopback port and points the app at
 * it, makes users through the app's own ApiService, and gives every app test a known session
 * before MainActivity starts.
 */
package com.ixlaro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import com.ixlaro.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicInteger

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

    /** Runs [block] with [user]'s token as the session's, for making data through ApiService. */
    fun <T> asUser(user: User, block: suspend () -> T): T {
        val prefs = SessionStore.get()
        val saved = prefs.token
        if (saved != user.token) signIn(user)
        return runBlocking { block() }
    }
}

/**
 * Base of the tests that drive the app: [prepare] runs after the stub is up and before
 * MainActivity starts; by default the app starts logged out.
 */
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    open fun prepare() { TestBackend.stub; SessionStore.get().clear() }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() { override fun evaluate() { prepare(); base.evaluate() } }
    }).around(compose)

    /** Waits until [text] shows (or, with [desc], a node with that content description). */
    fun waitFor(text: String, desc: Boolean = false, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        (if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
}
