/*
 * Tracks the load outcome of one console session's WebView. A page start clears the failure flag,
 * a main-frame error marks the session FAILED and shows the error panel, and a finish without an
 * error marks it OK and stops the session's watchdog. The loadFailed flag carries a failure from
 * onReceivedError to onPageFinished, which is also called for failed loads.
 */
package com.welvatec.lematrix

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/* Per-session WebViewClient: the callbacks update this session's own state and only touch the
   shared UI when this session is the one currently shown. */
internal class MainActivityConsoleWebViewClient(private val session: MainActivity.ConsoleSession, private val activity: MainActivity) : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            session.loadFailed = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // A failed main-frame load still ends here; it keeps its FAILED state and error panel.
            if (session.loadFailed) return
            session.loadState = MainActivity.LoadState.OK
            session.watchdogRunnable?.let { activity.watchdog.removeCallbacks(it) }
            // Offline retries are tied to the session on screen, so they are cancelled even when
            // another screen is showing.
            if (activity.currentKey == session.key) activity.offlineRetry.removeCallbacksAndMessages(null)
            if (activity.screen == MainActivity.Screen.CONSOLE && activity.currentKey == session.key) {
                activity.pages.progress.visibility = View.GONE; activity.pages.errorPanel.visibility = View.GONE
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Failures of subresources such as a missing image are ignored; only the main document
            // sets the session state.
            if (request?.isForMainFrame == true) {
                session.loadFailed = true
                session.loadState = MainActivity.LoadState.FAILED
                session.watchdogRunnable?.let { activity.watchdog.removeCallbacks(it) }
                if (activity.screen == MainActivity.Screen.CONSOLE && activity.currentKey == session.key) {
                    activity.pages.progress.visibility = View.GONE
                    // The offline panel takes precedence, so the error panel is not raised over
                    // it.
                    if (activity.pages.offlinePanel.visibility != View.VISIBLE) {
                        activity.pages.errorText.text = activity.getString(R.string.connect_failed, session.key)
                        activity.pages.errorPanel.visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel() } // never proceed on SSL error
    }
