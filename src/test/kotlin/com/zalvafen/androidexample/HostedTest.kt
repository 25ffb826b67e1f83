package com.zalvafen.androidexample

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

/**
 * Base of the job tests: the stand-in services (backend replacement, GreenMail) run before the
 * application is created, so the app starts pointed at them, as in the start command.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostedTest {
    /** Open so that a class whose screens toast after a network call can take the v2 rule. */
    @get:Rule
    open val compose: ComposeTestRule = createEmptyComposeRule()

    val app: Application
        get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper, letting background work go on, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Waits for the next Activity that the app starts, checks its type and runs it. */
    fun <T : Activity> follow(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(type.name, intent!!.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startHost() {
            Host.start()
        }
    }
}
