/*
 * The host's part of a start, not the app: starts the stand-in backend (StubServer), points the app
 * at it with the system property ixlaro.api.base, and runs the app under Robolectric as Android
 * would start it: the manifest's application, then the activity that answers MAIN/LAUNCHER. Once
 * the first screen has settled it prints every text of the Compose semantics tree, one per line,
 * stops the stub and exits with 0 (1 when the app could not start or showed no text).
 */
@file:JvmName("AppLauncher")

package com.ixlaro.stub

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val stub = StubServer().start()
    System.setProperty("ixlaro.api.base", "http://127.0.0.1:${stub.port}")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = try { JUnitCore.runClasses(LaunchedApp::class.java) } finally { stub.stop() }
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Launches the app and prints its first screen's texts; run by [main], never by surefire. */
@RunWith(RobolectricTestRunner::class)
class LaunchedApp {
    @Test
    fun launch() {
        val roots = mutableListOf<ViewRootForTest>()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(activity, intent).setup()
        // Settled: the same non-empty texts for one second in a row, within 30 seconds.
        var texts = emptyList<String>()
        var stable = 0
        val end = System.currentTimeMillis() + 30_000
        while (stable < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = roots.filter { it.view.isAttachedToWindow }
                .flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
            stable = if (now == texts && now.isNotEmpty()) stable + 1 else 0
            texts = now
        }
        check(texts.isNotEmpty()) { "the app showed no text" }
        texts.forEach(::println)
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text).filter { it.isNotBlank() } +
            node.children.flatMap { texts(it) }
}
