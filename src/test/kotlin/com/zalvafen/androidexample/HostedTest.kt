package com.zalvafen.androidexample

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.data.network.ApiResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    open fun composeRule(): ComposeTestRule = createEmptyComposeRule()

    @get:Rule
    val compose = composeRule()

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

    /** waitUntil that lets Compose run its frames and effects between looks. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) = waitUntil(timeoutMs) { compose.waitForIdle(); done() }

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

/**
 * Signs in as LoginViewModel's password flow does (login, account list, mail session, confirm)
 * and gives the account list.
 */
fun signIn(email: String, password: String): List<WMailAccountListItem> = runBlocking {
    val login = BusinessComponent.loginRepository
    assertTrue(login.loginByEmailPassword(email, password) is ApiResult.Success)
    val accounts = login.getAccountList()
    assertTrue("$accounts", accounts is ApiResult.Success)
    val session = BusinessComponent.mailGateRepository.initializeMailSession(email)
    assertTrue("mail session: $session", session is ApiResult.Success)
    assertTrue(BusinessComponent.sessionStore.confirmCurrentSession())
    (accounts as ApiResult.Success).data
}
