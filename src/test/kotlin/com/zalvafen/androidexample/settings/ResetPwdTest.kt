/*
 * Opens the reset-password screen on its own and checks that its description text is shown. It
 * then clicks the first clickable node and expects the activity to finish.
 */
package com.zalvafen.androidexample.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.presentation.activity.ResetPwdActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ResetPwdTest : HostedTest() {
    @Test
    fun resetPasswordScreenOpensAndBackClosesIt() {
        val activity = Robolectric.buildActivity(ResetPwdActivity::class.java).setup().get()
        shows("reset_password.description")
        // The first clickable node is taken to be the back control; if another control comes first
        // in the tree, this clicks that one instead.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        assertTrue(activity.isFinishing)
    }
}
