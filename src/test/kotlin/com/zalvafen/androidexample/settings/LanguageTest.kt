/*
 * Switches the app language to Simplified Chinese from Settings. It checks that the language-row
 * label differs between the two languages and that the screen then shows the new one.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LanguageTest : HostedTest() {
    @Test
    fun chosenLanguageShowsAfterTheScreenComesBack() {
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        // Read before the switch; comparing it with the value read after proves LanguageManager
        // changed language.
        val english = LanguageManager.text("settings.language_row")
        click("settings.language_row")
        click("settings.language.simplified_chinese")
        val chinese = LanguageManager.text("settings.language_row")
        assertNotEquals(english, chinese)
        waitFor { has(chinese) }
    }
}
