/*
 * ApiClient's envelope and error rules through ApiService: against the stub backend, and against a
 * tiny local server for the reply shapes the stub never sends; and which failures MainViewModel
 * takes for a dead session.
 */
package com.ixlaro.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.data.SessionStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(AndroidJUnit4::class)
class ApiClientTest {

    /** Runs [block] with the app pointed at a server that answers every request with [status] and [body]. */
    private fun <T> withReply(status: Int, body: String, block: () -> T): T {
        TestBackend.stub
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("ixlaro.api.base", "http://127.0.0.1:${server.address.port}")
        try {
            return block()
        } finally {
            System.setProperty("ixlaro.api.base", "http://127.0.0.1:${TestBackend.stub.port}")
            server.stop(0)
        }
    }

    private fun failure(call: suspend () -> Any): ApiException =
        try { runBlocking { call() }; throw AssertionError("no ApiException") } catch (e: ApiException) { e }

    /** A new MainViewModel's auth state once its start-up check of the saved session has answered. */
    private fun startedAuth(): AuthState {
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        val end = System.currentTimeMillis() + 10_000
        while (vm.auth.value == AuthState.Loading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return vm.auth.value
    }

    @Test
    fun errorRepliesCarryTheServerMessageElseTheStatus() {
        TestBackend.stub
        val wrong = failure { ApiService.login("admin@ixlaro.test", "not-the-password") }
        assertEquals(401, wrong.code)
        assertEquals("Invalid email or password", wrong.message)
        val bare = withReply(503, "") { failure { ApiService.siteInfo() } }
        assertEquals(503, bare.code)
        assertEquals("HTTP 503", bare.message)
        assertEquals("HTTP 404", withReply(404, """{"success":false}""") { failure { ApiService.siteInfo() } }.message)
    }

    @Test
    fun successRepliesMustBeJsonButMayLackData() {
        val bad = withReply(200, "<html>Fatal error</html>") { failure { ApiService.siteInfo() } }
        assertEquals(200, bad.code)
        assertEquals("Malformed server response", bad.message)
        assertEquals(0, withReply(200, """{"success":true}""") { runBlocking { ApiService.getVehicles() } }.size)
        assertEquals("", withReply(200, """{"success":false,"message":"No such user"}""") { runBlocking { ApiService.adminDeleteUser(1) } })
    }

    @Test
    fun onlyARejectedTokenEndsTheSession() {
        val user = TestBackend.signIn(TestBackend.newUser("Cached Driver"))
        val cached = withReply(500, "") { startedAuth() } as AuthState.LoggedIn
        assertEquals(user.id, cached.user.id)
        assertEquals("Cached Driver", cached.user.name)
        assertNotNull(SessionStore.get().token)

        runBlocking { ApiService.logout() }
        assertEquals(AuthState.LoggedOut, startedAuth())
        assertNull(SessionStore.get().token)
    }
}
