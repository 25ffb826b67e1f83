/*
 * Adds a Gmail mailbox from Settings. The device sign-in choice must fail with the Play Services
 * toast, and the browser choice must start AppAuth's authorization activity. The test reads the
 * AuthorizationRequest from that intent and posts the sign-in form to the authorization server
 * itself through signIn. It then feeds the redirect back as the activity result. The account must
 * then be stored, become the active mail session and show the inbox message GreenMail received for
 * it.
 */
package com.zalvafen.androidexample.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.EmailProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.Host

class OAuthMailboxTest : HostedTest() {
    /** The user signs in on the stand-in's page; returns the redirect it answers with. */
    private fun signIn(request: AuthorizationRequest, email: String, password: String): Uri {
        // A GET on the authorize URL must answer 200, so the sign-in page is served before the
        // form is posted.
        val authorize = request.toUri()
        assertEquals(200, (URL(authorize.toString()).openConnection() as HttpURLConnection).responseCode)
        // The form is posted to the same path without its query. Every original query parameter is
        // resent in the body along with the email and password.
        val post = URL(authorize.buildUpon().clearQuery().build().toString()).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        // Redirects are not followed, so the 302 and its Location header can be read as sent.
        post.instanceFollowRedirects = false
        val form = authorize.queryParameterNames.joinToString("&") { "$it=${URLEncoder.encode(authorize.getQueryParameter(it), "UTF-8")}" } +
            "&email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        post.outputStream.use { it.write(form.toByteArray()) }
        assertEquals(302, post.responseCode)
        return Uri.parse(post.getHeaderField("Location"))
    }

    @Test
    fun gmailOnDeviceNeedsPlayServicesAndBrowserSignInListsTheInbox() {
        // Puts a message in the Gmail address's mailbox on GreenMail before login, so the inbox
        // check at the end has something to find.
        GreenMailUtil.sendTextEmail("dana.stub@gmail.com", "frank@partner.example", "Hello Dana", "Hi", Host.mail.greenMail().smtp.serverSetup)
        loginAs("bob@mail.wmail.example", "Bob@2024")
        Device.installBrowser(app)
        val activity = openSettings()
        click("settings.account_management")
        click("settings.add_third_party")
        click("provider.gmail")
        click("login.gmail_method.device_oauth")
        toastIs("login.error.google_play_services_unavailable")

        // Device sign-in has failed, so the provider is picked again to reach the method choice.
        click("provider.gmail")
        click("login.gmail_method.browser_oauth")
        // The intent AppAuth started for a result; its authRequest extra holds the serialized
        // AuthorizationRequest.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!)
        val redirect = signIn(request, "dana.stub@gmail.com", "Dana@2024")
        // The browser hands the redirect to AppAuth's receiver, which the manifest declares.
        assertEquals(RedirectUriReceiverActivity::class.java.name,
            app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, redirect), 0)!!.activityInfo.name)
        // Builds the result AppAuth returns from the redirect and delivers it as RESULT_OK to the
        // started request.
        val result = AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)

        // Storing follows the token exchange and may finish later, so this polls; the row must
        // carry provider key GMAIL.
        waitUntil { MailAccountStore.allAccounts(app).any { it.mail == "dana.stub@gmail.com" && it.providerKey == "GMAIL" } }
        // The new account must also become MailSessionManager's active provider and current
        // account.
        assertEquals(EmailProvider.GMAIL, MailSessionManager.getInstance().activeProvider)
        assertEquals("dana.stub@gmail.com", MailSessionManager.getInstance().currentAccountEmail)
        // The mail tab lists the Gmail inbox, read over IMAP with the OAuth token.
        waitFor { compose.waitForIdle(); has("Hello Dana") }
    }
}
