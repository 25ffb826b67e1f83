package com.zalvafen.androidexample.settings

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.signIn
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.presentation.activity.MainActivity
import org.robolectric.Robolectric

/** Logs in as the login flow does (one account: login, account list, mail session, confirm). */
fun loginAs(email: String, password: String) {
    signIn(email, password)
    ScheduledMailSignalRManager.connectCurrentSession()
}

/** Opens the main screen and its Settings tab. */
fun HostedTest.openSettings(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    click("tab.me")
    return activity
}

fun HostedTest.click(key: String) = clickText(LanguageManager.text(key))

/** Clicks the control showing [text] (through its click action, so also when scrolled out of view). */
fun HostedTest.clickText(text: String) {
    val clickable = compose.onAllNodes(androidx.compose.ui.test.hasText(text) and androidx.compose.ui.test.hasClickAction())
    if (clickable.fetchSemanticsNodes().isNotEmpty()) {
        clickable[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
    } else {
        compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    }
    compose.waitForIdle()
}

/** Shows the text of [key] (a language key) somewhere on screen. */
fun HostedTest.shows(key: String) {
    compose.onNodeWithText(LanguageManager.text(key)).assertExists()
}

fun HostedTest.has(text: String, substring: Boolean = true): Boolean =
    compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

/** Stores [config] through the app's own ConfigLocalStore, as a fetched config would be. */
fun storeConfig(config: com.zalvafen.androidexample.domain.model.RemoteAppConfig) {
    val field = com.zalvafen.androidexample.data.repository.ConfigRepository::class.java.getDeclaredField("configLocalStore")
    field.isAccessible = true
    (field.get(com.zalvafen.androidexample.data.config.ConfigComponent.repository)
        as com.zalvafen.androidexample.data.config.ConfigLocalStore).saveConfig(config)
}

/** Types [texts] into the screen's text fields, in order. */
fun HostedTest.type(vararg texts: String) {
    val fields = compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())
    waitFor { fields.fetchSemanticsNodes().size >= texts.size }
    texts.forEachIndexed { index, text -> fields[index].performTextReplacement(text) }
    compose.waitForIdle()
}

fun HostedTest.toastIs(key: String) = waitFor {
    compose.waitForIdle() // runs the screen's pending effects (the v2 rule queues them)
    org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == LanguageManager.text(key)
}

/** waitUntil that tells the latest toast and the screen when [done] is not reached. */
fun HostedTest.waitFor(done: () -> Boolean) = try {
    waitUntil(done = done)
} catch (e: IllegalStateException) {
    throw AssertionError("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" +
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE), e)
}

/** No file of the app's databases holds [secret] in clear. */
fun HostedTest.storedEncrypted(secret: String): Boolean =
    app.getDatabasePath("x").parentFile!!.walk().filter { it.isFile }
        .none { it.readText(Charsets.ISO_8859_1).contains(secret) }
