/*
 * Handles one console session's WebView browser events: it shows the shared progress bar while
 * loading, grants only camera and microphone capture, and routes file-input choosers through the
 * activity's launcher. The pending chooser callback is stored on the activity, so only one chooser
 * is outstanding at a time.
 */
package com.welvatec.lematrix

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class MainActivityConsoleWebChromeClient(private val session: MainActivity.ConsoleSession, private val activity: MainActivity) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The spinner shows only while progress is under 100, this session has not failed, it
            // is the session on screen, and neither the error nor the offline panel is visible.
            if (newProgress < 100 && !session.loadFailed && activity.screen == MainActivity.Screen.CONSOLE
                && activity.currentKey == session.key
                && activity.pages.errorPanel.visibility != View.VISIBLE
                && activity.pages.offlinePanel.visibility != View.VISIBLE) activity.pages.progress.visibility = View.VISIBLE
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            request ?: return
            // A request that asks for neither video nor audio capture ends in deny.
            val granted = request.resources.filter {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }.toTypedArray()
            if (granted.isNotEmpty()) request.grant(granted) else request.deny()
        }

        // ===== File upload (<input type="file">): hand the chooser to the WebView via GET_CONTENT =====
        override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            activity.filePathCallback?.onReceiveValue(null) // cancel any previous pending chooser
            activity.filePathCallback = callback
            return try {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                    if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    val accepts = fileChooserParams?.acceptTypes?.filter { it.contains("/") && it.isNotBlank() }?.toTypedArray()
                    if (!accepts.isNullOrEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, accepts)
                }
                // Returning true tells the WebView the callback will be answered; if launching
                // throws, the stored callback is cleared and false is returned.
                activity.fileChooserLauncher.launch(intent); true
            } catch (e: Exception) { activity.filePathCallback = null; false }
        }
    }
