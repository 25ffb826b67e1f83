/*
 * Shows one mail in a WebView and offers reply, forward, delete and back actions for it. Once the
 * view exists, it looks up the views, configures the WebView, binds the buttons and starts
 * observing MailDetailViewModel before asking it to load the selected mail. Every UI change then
 * flows through render, which also keeps the current message uid for the reply and forward
 * buttons. Deletion events either finish the host activity or hand the uid to MailDetailActivity.
 * The WebView is torn down and dropped in onDestroyView.
 */
package com.zalvafen.androidexample.presentation.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.databinding.FragmentMailDetailBinding
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.adapter.MailWebViewResourceLoader
import com.zalvafen.androidexample.presentation.base.BaseFragment
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode

class MailDetailFragment : BaseFragment<FragmentMailDetailBinding>() {
    private lateinit var viewModel: MailDetailViewModel
    /**
     * Nullable so that onDestroyView can drop it; render and showError use safe calls and do
     * nothing once it is gone.
     */
    private var webView: WebView? = null
    private lateinit var replyButton: ImageView
    private lateinit var forwardButton: ImageView
    private lateinit var deleteButton: ImageView
    private lateinit var backButton: ImageView
    /**
     * Copied from the latest rendered state; it stays null until the view model emits one, and
     * openComposePage depends on it.
     */
    private var selectedMessageUid: Long? = null

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentMailDetailBinding {
        return FragmentMailDetailBinding.inflate(inflater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = binding.root
        viewModel = ViewModelProvider(this).get(MailDetailViewModel::class.java)
        webView = root.findViewById(R.id.mail_detail)
        replyButton = root.findViewById(R.id.iv_reply)!!
        forwardButton = root.findViewById(R.id.iv_forward)!!
        deleteButton = root.findViewById(R.id.iv_delete)!!
        backButton = root.findViewById(R.id.iv_back)!!
        root.findViewById<TextView>(R.id.tv_folder_name)!!.text = LanguageManager.text("mail.list.folder.inbox")
        configureWebView(webView!!)

        bindActions()
        // Tied to the view lifecycle, so render is not called after the view is destroyed.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { render(it) })
        viewModel.loadSelectedMail()
    }

    private fun bindActions() {
        backButton.setOnClickListener { activity?.finish() }
        replyButton.setOnClickListener { openComposePage(MailReplyForwardMode.REPLY) }
        forwardButton.setOnClickListener { openComposePage(MailReplyForwardMode.FORWARD) }
        deleteButton.setOnClickListener { confirmDelete() }
    }

    /**
     * With no uid yet, for example before the first state arrives, only a toast is shown and no
     * activity starts.
     */
    private fun openComposePage(mode: MailReplyForwardMode) {
        val uid = selectedMessageUid
        if (uid != null) {
            startActivity(MailSendActivity.createReplyForwardIntent(requireContext(), mode, uid))
        } else {
            Toast.makeText(requireContext(), LanguageManager.text("mail.detail.no_selection"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each field of the state is handled on its own. The read error and the deletion are reported
     * back to the view model after being acted on, so it can treat them as consumed.
     */
    fun render(state: MailDetailUiState) {
        selectedMessageUid = state.selectedMessageUid
        deleteButton.isEnabled = !state.isDeleting
        // A null document leaves the page that is already shown unchanged.
        state.documentHtml?.let { html ->
            webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
        // The view model is not told about this one, so the error is shown again on every render
        // while it stays set.
        state.errorMessage?.let { showError(it) }
        state.readErrorMessage?.let {
            Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            viewModel.onReadErrorHandled()
        }
        state.deletedMessageUid?.let {
            val activity = activity
            // Only MailDetailActivity receives the deleted uid; any other host just finishes.
            if (activity is MailDetailActivity) {
                activity.finishAfterMessageDeleted(it)
            } else {
                activity?.finish()
            }
            viewModel.onDeletionHandled()
        }
    }

    private fun confirmDelete() {
        val state = viewModel.uiState.value
        // The dialog appears only when isInTrash is true. With false, or with no state yet, the
        // mail is deleted without asking.
        if (state?.isInTrash == true) {
            AlertDialog.Builder(requireContext())
                .setTitle(LanguageManager.text("mail.detail.permanent_delete"))
                .setMessage(LanguageManager.text("mail.detail.permanent_delete_confirm"))
                .setNegativeButton(LanguageManager.text("common.cancel"), null)
                .setPositiveButton(LanguageManager.text("mail.detail.permanent_delete")) { _, _ ->
                    viewModel.deleteSelectedMail()
                }
                .show()
        } else {
            viewModel.deleteSelectedMail()
        }
    }

    /**
     * JavaScript, file access and content access are off. Pinch zoom works without on-screen zoom
     * buttons.
     */
    private fun configureWebView(webView: WebView) {
        webView.setBackgroundColor(Color.WHITE)
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptEnabled = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Every resource request passes through the loader; a null result lets the WebView
                // load that resource itself.
                return MailWebViewResourceLoader.intercept(request)
            }

            // Links in the mail body open in an external app instead of the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Sub-frame navigations stay inside the WebView. Main-frame ones return true,
                // which cancels them in the WebView after the external intent is sent.
                if (!request.isForMainFrame) return false
                // A failure to start the activity, such as no app handling the URL, is swallowed.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                }
                return true
            }
        }
    }

    /**
     * The message is shown as a toast and also replaces the mail content as escaped text; for
     * example, "a<b" is shown in the page as "a&lt;b".
     */
    private fun showError(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        // "&" must be replaced first. Otherwise the "&" inside "&lt;" would be escaped again, so
        // "<" would become "&amp;lt;" instead of "&lt;".
        val escaped = message
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        webView?.loadDataWithBaseURL(
            null,
            "<p>$escaped</p>",
            "text/html",
            "UTF-8",
            null
        )
    }

    override fun onDestroyView() {
        // The WebView is stopped, blanked and destroyed before the reference is cleared and super
        // runs.
        webView?.apply {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
        webView = null
        super.onDestroyView()
    }
}
