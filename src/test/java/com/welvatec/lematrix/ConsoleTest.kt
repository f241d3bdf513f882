/*
 * Robolectric tests of the console screen: opening terminals from home cards, keeping a bounded
 * set of WebView sessions, load errors and timeouts, the file chooser, and downloads. Each test
 * seeds the terminal store, launches MainActivity and taps a card. It then calls the WebView's
 * client callbacks by hand and checks panels, toasts and shadow counters. Helpers advance the main
 * looper in simulated seconds and reach the current session's shadow WebView. tearDown closes any
 * StubDevice and resets the reflected WebView provider that the upload test installs.
 */
package com.welvatec.lematrix

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.StubDevice
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import com.welvatec.lematrix.MainActivity.Screen

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    private var dev: StubDevice? = null
    /**
     * Looked up by name because the class is hidden API. Its static provider field is the one the
     * upload test replaces.
     */
    private val wvf = Class.forName("android.webkit.WebViewFactory")
    @After fun tearDown() { dev?.close(); ReflectionHelpers.setStaticField(wvf, "sProviderInstance", null) }

    /**
     * Moves the main looper's clock forward by s seconds, running any posted tasks that fall due,
     * such as load timeouts.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Cards are picked by type from the home content tree, so i counts cards in display order and
     * ignores other views.
     */
    private fun tap(a: MainActivity, i: Int = 0) = views(a.pages.homeContent).filterIsInstance<DeviceCard>()[i].performClick()
    /**
     * A blank name with port 80 gives the key ip:80. The activity is launched and its first card
     * tapped, leaving the console open on that terminal.
     */
    private fun one(ip: String = "127.0.1.1"): MainActivity { store().add(TerminalInfo("", ip, 80)); return launch().also { tap(it) } }
    private fun wv(a: MainActivity) = shadowOf(a.currentSession!!.webView)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test fun openKeepsFewSessionsAndBackLeaves() {
        // Terminal 1 uses port 80 and the rest use 8080, so the expected URLs check that port 80
        // is left out of the address.
        val st = store(); (1..5).forEach { st.add(TerminalInfo("", "127.0.1.$it", if (it == 1) 80 else 8080)) }
        val a = launch()
        val keys = st.all().map { it.key }
        val webs = (0..4).map { i ->
            tap(a, i)
            assertEquals(Screen.CONSOLE, a.screen); assertEquals(keys[i], a.currentKey); assertEquals(keys[i], store().lastKey)
            assertEquals(a.currentSession!!.webView, a.pages.consoleHost.getChildAt(0))
            assertEquals(if (i == 0) "http://127.0.1.1/" else "http://127.0.1.${i + 1}:8080/", wv(a).lastLoadedUrl)
            a.currentSession!!.webView.also { a.onBackPressed(); assertEquals(Screen.HOME, a.screen) }
        }
        // After five opens only the last four keys remain, oldest first. The first session was
        // evicted and its WebView destroyed, while the second one's was kept.
        assertEquals(keys.drop(1), a.lruOrder); assertEquals(keys.drop(1).toSet(), a.sessions.keys)
        assertTrue(shadowOf(webs[0]).wasDestroyCalled()); assertFalse(shadowOf(webs[1]).wasDestroyCalled())
        // Every method of this proxy returns whether its own name is isForMainFrame, so the
        // request counts as a main-frame request.
        val main = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ -> m.name == "isForMainFrame" } as WebResourceRequest
        idle(16); tap(a, 2); wv(a).webViewClient.onReceivedError(webs[2], main, null)
        // A main-frame error keeps the error panel shown even after onPageFinished.
        wv(a).webViewClient.onPageFinished(webs[2], null); assertEquals(View.VISIBLE, a.pages.errorPanel.visibility); a.onBackPressed(); tap(a, 3)
        // The panel belongs to session 2: opening session 3 hides it, and session 3 has been
        // reloaded once.
        assertEquals(View.GONE, a.pages.errorPanel.visibility); assertEquals(1, wv(a).reloadInvocations); a.onBackPressed()
        // Session 1 finishes loading while it is in the background.
        shadowOf(webs[1]).webViewClient.onPageFinished(webs[1], null)
        tap(a, 4); wv(a).webChromeClient.onProgressChanged(webs[4], 50)
        assertEquals(View.VISIBLE, a.pages.progress.visibility)
        a.onBackPressed(); tap(a, 1)
        // The progress bar is per session: session 4 left it at 50%, but reopening session 1 hides
        // it.
        assertEquals(View.GONE, a.pages.progress.visibility)
        // Reopening an existing session reuses its WebView and moves its key to the end of the LRU
        // order.
        assertSame(webs[1], a.currentSession!!.webView); assertEquals(keys[1], a.lruOrder.last())
        assertEquals(a.terminalStore.byKey(keys[1])!!.title, a.b.toolbarTitle.text.toString())
        // When the page has history, Back goes back inside the WebView instead of leaving the
        // console.
        wv(a).setCanGoBack(true); a.onBackPressed()
        assertEquals(Screen.CONSOLE, a.screen); assertEquals(1, wv(a).goBackInvocations)
        wv(a).setCanGoBack(false)
        a.b.menuManage.performClick(); click(a.pages.manageList, a.getString(R.string.open_control))
        // Key 0 had been evicted, so opening it adds a new session and drops key 2 as the oldest.
        // The order [2, 3, 4, 1] becomes [3, 4, 1, 0].
        assertEquals(keys[0], a.currentKey); assertEquals(listOf(keys[3], keys[4], keys[1], keys[0]), a.lruOrder)
        // Back returns to the screen the console was opened from, here MANAGE.
        a.onBackPressed(); assertEquals(Screen.MANAGE, a.screen)
    }

    @Test fun loadTimeoutRetryAndOfflinePanel() {
        dev = StubDevice.start("127.0.0.2")
        val a = one("127.0.0.2"); val k = "127.0.0.2:80"; val w = wv(a); val p = a.pages
        assertEquals(View.VISIBLE, p.progress.visibility)
        // No onPageFinished arrives by itself under Robolectric, so after 16 simulated seconds the
        // load timeout shows the error panel.
        waitFor { a.onlineMap[k] == true }
        idle(16)
        assertEquals(View.VISIBLE, p.errorPanel.visibility); assertEquals(View.GONE, p.progress.visibility)
        assertEquals(a.getString(R.string.load_timeout), p.errorText.text.toString())
        p.btnRetry.performClick()
        // Retry and the toolbar refresh both reload the same WebView, so the counter goes to 1 and
        // then to 2.
        assertEquals(View.GONE, p.errorPanel.visibility); assertEquals(1, w.reloadInvocations)
        a.b.menuRefresh.performClick(); assertEquals(2, w.reloadInvocations)
        w.webViewClient.onPageFinished(null, null)
        assertEquals(View.GONE, p.progress.visibility)
        // Once the page has finished, the timeout no longer fires.
        idle(16); assertEquals(View.GONE, p.errorPanel.visibility)
        dev!!.close()
        // Closing the device lets the pinger report it offline, which shows the offline panel.
        // Restarting it brings the device back, with up to 25 seconds of real time allowed for
        // each change.
        waitFor(25000) { p.offlinePanel.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.terminal_offline_hint), p.offlineText.text.toString())
        dev = StubDevice.start("127.0.0.2")
        waitFor(25000) { p.offlinePanel.visibility == View.GONE }
        assertEquals(true, a.onlineMap[k])
    }

    @Test fun uploadAnswersTheChooserCallback() {
        val a = one(); val w = a.currentSession!!.webView
        // Robolectric has no WebView provider: this one parses a chooser result as the platform does
        val st = Class.forName("android.webkit.WebViewFactoryProvider\$Statics")
        val sp = Proxy.newProxyInstance(st.classLoader, arrayOf(st)) { _, m, x ->
            if (m.name == "parseFileChooserResult" && x[0] == Activity.RESULT_OK) (x[1] as Intent?)?.data?.let { arrayOf(it) } else null }
        val pc = Class.forName("android.webkit.WebViewFactoryProvider")
        // The factory proxy returns the statics proxy from every method. Only RESULT_OK with data
        // yields a one-element array; anything else yields null.
        ReflectionHelpers.setStaticField(wvf, "sProviderInstance", Proxy.newProxyInstance(pc.classLoader, arrayOf(pc)) { _, _, _ -> sp })
        val got = ArrayList<Array<Uri>?>()
        fun cb() = ValueCallback<Array<Uri>> { got.add(it) }
        val chrome = wv(a).webChromeClient
        assertTrue(chrome.onShowFileChooser(w, cb(), object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*", ".pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }))
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, i.action); assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*"), i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A second chooser opened while one is pending answers the first callback with null before
        // taking the new one.
        chrome.onShowFileChooser(w, cb(), null)
        assertEquals(1, got.size); assertNull(got[0])
        val f = Uri.parse("content://x/1")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(f))
        // The result goes to the pending callback, and the activity then clears filePathCallback.
        assertArrayEquals(arrayOf(f), got[1]); assertNull(a.filePathCallback)
        chrome.onShowFileChooser(w, cb(), null)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, got.size); assertNull(got[2]); assertNull(a.filePathCallback)
    }

    @Test fun downloadsSaveThroughBridgeOrDownloadManager() {
        val a = one(); val w = wv(a)
        // Fixing the next insert id makes the first MediaStore row land on the uri registered
        // below, whose stream captures the written bytes.
        val cr = shadowOf(a.contentResolver); cr.setNextDatabaseIdForInserts(0)
        val out = ByteArrayOutputStream()
        cr.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), out)
        val bridge = w.getJavascriptInterface("LeBridge")
        // getJavascriptInterface returns a plain object, so saveBase64 is called through
        // reflection, the same way the page's script reaches it.
        val save = bridge.javaClass.getMethod("saveBase64", String::class.java, String::class.java, String::class.java)
        // The space and the slash in a b/c.txt both become underscores, giving a_b_c.txt.
        save.invoke(bridge, "aGVsbG8=", "a b/c.txt", "text/plain")
        waitFor { toast() == a.getString(R.string.download_saved, "Downloads/LeControl/a_b_c.txt") }
        assertEquals("hello", out.toString())
        val ins = cr.insertStatements.single().contentValues
        assertEquals("a_b_c.txt", ins.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(0, cr.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        // Invalid base64 ends in the failure toast, with the name left unchanged.
        save.invoke(bridge, "@@bad", "x.bin", "")
        waitFor { toast() == a.getString(R.string.download_failed, "x.bin") }
        // A normal URL goes to DownloadManager, and the file name comes from Content-Disposition.
        w.downloadListener.onDownloadStart("http://127.0.1.1/f.bin", "", "attachment; filename=f.bin", "application/octet-stream", 3)
        assertEquals(a.getString(R.string.download_started, "f.bin"), toast())
        assertEquals(1, shadowOf(a.getSystemService(DownloadManager::class.java)).requestCount)
        // A blob: URL is not handed to DownloadManager. Instead, script is evaluated that passes
        // the data back through LeBridge.saveBase64.
        w.downloadListener.onDownloadStart("blob:http://127.0.1.1/u", "", null, "text/plain", 3)
        assertTrue(w.lastEvaluatedJavascript.contains("LeBridge.saveBase64"))
    }
}
