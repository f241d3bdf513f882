/*
 * Robolectric tests of navigation: the bottom bar at the default size, the side rail under a
 * w800dp qualifier, the category pages, and the settings menu. settings(i) opens the menu and
 * picks list item i; the tests use 0 for language, 1 for the control modes, 2 for info, 3 for
 * about and 4 for exit. Where a test needs terminals, seed() adds them before launch() so the rail
 * and the category pages list them from the start. The language test builds the activity with its
 * own controller and checks the saved preference as well as the rebuilt text.
 */
package com.welvatec.lematrix

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welvatec.lematrix.DeviceCategory.*
import com.welvatec.lematrix.MainActivity.Screen
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavTest {
    private fun seed() = store().run {
        add(TerminalInfo("M1", "127.0.0.5", 80, MATRIX)); add(TerminalInfo("S1", "127.0.0.6", 80, SPLICE)); add(TerminalInfo("M2", "127.0.0.7", 8080, MATRIX))
    }
    /**
     * Clicks item i in the latest dialog's list, which must be a list dialog, and then idles the
     * main looper.
     */
    private fun pick(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }
    /**
     * Throws if the latest dialog has no message view.
     */
    private fun msg() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun MainActivity.settings(i: Int) { b.menuSettings.performClick(); idle(); pick(i) }
    private fun MainActivity.vis(id: Int) = b.bottomNav!!.menu.findItem(id).isVisible

    @Test fun bottomNavSwitchesScreens() {
        val a = launch(); val n = a.b.bottomNav!!
        // At the default size there is no rail, and the app starts on Home.
        assertNull(a.b.rail); assertEquals(R.id.nav_home, n.selectedItemId)
        val p = a.pages
        // Selecting each item shows its page, sets the screen and keeps that item selected.
        for ((id, s, v) in listOf(Triple(R.id.nav_cat_matrix, Screen.CATEGORY, p.categoryScreen), Triple(R.id.nav_local, Screen.LOCAL, p.localScreen), Triple(R.id.nav_home, Screen.HOME, p.homeScreen))) {
            n.selectedItemId = id; idle()
            assertEquals(s, a.screen); assertEquals(id, n.selectedItemId); assertEquals(View.VISIBLE, v.visibility)
        }
        // Back from Local control returns to Home and reselects the Home item.
        n.selectedItemId = R.id.nav_local; idle(); a.onBackPressed(); idle()
        assertEquals(Screen.HOME, a.screen); assertEquals(R.id.nav_home, n.selectedItemId)
    }

    /**
     * At w800dp the layout has the rail and no bottom bar.
     */
    @Config(qualifiers = "w800dp-h600dp")
    @Test fun railListsTerminalsAndFolds() {
        seed()
        val a = launch(); val r = a.b.railTerminals!!
        assertNotNull(a.b.rail); assertNull(a.b.bottomNav)
        fun rows() = (0 until r.childCount).map { r.getChildAt(it) as LinearLayout }
        // A row's label is its second child; the value is null when that child is not a TextView.
        fun labels() = rows().map { (it.getChildAt(1) as? TextView)?.text?.toString() }
        // Home, one row per category with its count (2 matrix, 1 splicer), the terminals in store
        // order, then Manage and Local control.
        assertEquals(listOf("Home", "Matrix (2)", "Splicer (1)", "M1", "S1", "M2", "Manage terminals", "Local control"), labels())
        // Row 5 is M2.
        rows()[5].performClick(); idle()
        assertEquals(Screen.CONSOLE, a.screen); assertEquals("127.0.0.7:8080", a.currentKey)
        // The row of the current terminal (M2, row 5) gets the active background, while M1 (row 3)
        // keeps the plain one.
        assertEquals(listOf(R.drawable.terminal_tab_bg, R.drawable.terminal_tab_bg_active), listOf(3, 5).map { shadowOf(rows()[it].background).createdFromResId })
        // Row 2 is the splicer category.
        rows()[2].performClick(); idle()
        assertEquals(Screen.CATEGORY, a.screen); assertEquals("Splicer devices", a.pages.catTitle.text.toString())
        a.b.railToggle!!.performClick(); idle()
        // Folded, the rail is 56 dp wide.
        assertEquals(a.dp(56), a.b.rail!!.layoutParams.width)
        // Folded, no text in any row is longer than one character.
        assertTrue(rows().all { row -> (0 until row.childCount).none { (row.getChildAt(it) as? TextView)?.text?.length ?: 0 > 1 } })
        a.b.railToggle!!.performClick(); idle()
        // Unfolded, the rail is 180 dp wide and the full labels return.
        assertEquals(a.dp(180), a.b.rail!!.layoutParams.width); assertEquals("M1", labels()[3])
    }

    @Test fun categoryPageListsOnlyItsCategory() {
        seed()
        val a = launch()
        a.b.bottomNav!!.selectedItemId = R.id.nav_cat_matrix; idle()
        assertEquals("Matrix devices", a.pages.catTitle.text.toString())
        // Two matrix terminals, and none counted online.
        assertEquals("2 devices, 0 online", a.pages.catSummary.text.toString())
        val cards = views(a.pages.catContent).filterIsInstance<DeviceCard>()
        assertEquals(listOf("M1", "M2"), cards.map { it.terminal.name })
        // cards[1] is M2, so the console opens on its key.
        cards[1].performClick(); idle()
        assertEquals(Screen.CONSOLE, a.screen); assertEquals("127.0.0.7:8080", a.currentKey)
    }

    @Config(qualifiers = "zh")
    @Test fun languageSwitchChangesStrings() {
        // The controller is kept and c.get() is read again after the change.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The Chinese summary text for zero devices.
        assertEquals("共 0 台，在线 0 台", c.get().pages.tvSummary.text.toString())
        // Settings item 0 (language), then option 2, which selects English.
        c.get().settings(0); pick(2)
        // The choice is saved under "lang" in the "lematrix_ui" preferences.
        assertEquals("en", app().getSharedPreferences("lematrix_ui", 0).getString("lang", ""))
        // The main looper has to run again before the summary shows the English text.
        idle()
        assertEquals("0 devices, 0 online", c.get().pages.tvSummary.text.toString())
    }

    @Test fun settingsModesInfoAboutExit() {
        val a = launch()
        // Toggling mode item 0 and confirming turns Local control off.
        a.settings(1); pick(0); dialog().ok()
        assertEquals("Local control: off", ShadowToast.getTextOfLatestToast())
        // The Local control item is hidden and Home stays visible.
        assertFalse(a.vis(R.id.nav_local)); assertTrue(a.vis(R.id.nav_home))
        // Item 0 is toggled back and item 1 toggled. The app then shows only Local control: the
        // search button is gone and the Home and matrix category items are hidden.
        a.settings(1); pick(0); pick(1); dialog().ok()
        assertEquals(Screen.LOCAL, a.screen); assertEquals(View.GONE, a.b.menuSearch.visibility)
        assertTrue(a.vis(R.id.nav_local)); assertFalse(a.vis(R.id.nav_cat_matrix)); assertFalse(a.vis(R.id.nav_home))
        a.settings(2)
        // The info message holds the app version with its build number and the server line.
        assertTrue(msg().contains("App version: 0.2.2 (4)")); assertTrue(msg().contains("Server: This device"))
        a.settings(3)
        // The about message starts with a name and version line.
        assertTrue(msg().startsWith("LeControl 0.2.2\n"))
        a.settings(4)
        // Exit asks first; the activity finishes only after ok().
        assertEquals("Exit the app?", msg()); assertFalse(a.isFinishing)
        dialog().ok(); assertTrue(a.isFinishing)
    }
}
