/*
 * Tests drive MainActivity against AppCase's engine, acting through clicks or by running
 * ListRefreshTask directly on the main thread. After anything that queues worker jobs they call
 * settle, so the UI updates those jobs post have landed before the assertions run. Expected texts
 * and counts come from what the engine serves, in the default language. The Swahili case restores
 * the application locales in a finally block, so later tests are not affected by it.
 */
package com.rallarix.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import app.ui.HotspotWebViewClient
import app.ui.ListRefreshTask

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog


class BrowseTest : AppCase() {
    private fun list(a: MainActivity, id: Int) = a.findViewById<LinearLayout>(id)
    /**
     * Reads the TextView with the given id inside child i of a list; it fails if the list has no
     * child at i or that child lacks the id.
     */
    private fun row(a: MainActivity, list: Int, i: Int, id: Int) = list(a, list).getChildAt(i).findViewById<TextView>(id).text.toString()
    private fun lastUrl(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

    @Test
    fun nearbyListsThePlacesAndARowOpensItsBuyPage() {
        val a = launch().get()
        // The list has no rows until the work the tab click queues on the worker has finished,
        // hence the settle.
        a.findViewById<View>(R.id.tabWifi).performClick()
        settle(a)
        // The full list shows all three places, while the home screen's nearby strip holds two of
        // them.
        assertEquals(3, list(a, R.id.nearbyList).childCount)
        assertEquals(2, list(a, R.id.homeNearby).childCount)
        assertEquals("500", row(a, R.id.nearbyList, 0, R.id.placePrice))
        assertEquals("3/20 online", row(a, R.id.nearbyList, 0, R.id.placeOnline))
        assertEquals("CityNet", row(a, R.id.nearbyList, 2, R.id.placeWhere))
        // The price is shown exactly as served, so a fractional price keeps its decimal.
        assertEquals("1000.5", row(a, R.id.nearbyList, 2, R.id.placePrice))
        assertEquals(View.VISIBLE, list(a, R.id.nearbyList).getChildAt(0).findViewById<View>(R.id.placeApp).visibility)
        assertEquals(View.GONE, list(a, R.id.nearbyList).getChildAt(2).findViewById<View>(R.id.placeApp).visibility)
        // A failed load keeps the last list; an empty one shows the note.
        ListRefreshTask(null, a).run()
        assertEquals(3, list(a, R.id.nearbyList).childCount)
        ListRefreshTask(JSONArray(), a).run()
        assertEquals(a.getString(R.string.near_empty), (list(a, R.id.nearbyList).getChildAt(0) as TextView).text.toString())
        // After the empty list, a failed load keeps the single note row, so the count is 1 rather
        // than 3.
        ListRefreshTask(null, a).run()
        assertEquals(1, list(a, R.id.nearbyList).childCount)

        // refreshData and settle restore the lists from the engine before the second home row is
        // clicked.
        a.refreshData()
        settle(a)
        list(a, R.id.homeNearby).getChildAt(1).performClick()
        // A row click loads that place's buy page with the current language appended, and switches
        // to tab 1.
        assertEquals("https://engine.hotspotnet.example/buy?r=$KIOSK&lang=en", lastUrl(a))
        assertEquals(1, a.currentTab)
    }

    @Test
    fun walletListsThePurchasesOrSaysThereAreNone() {
        val a = launch().get()
        a.findViewById<View>(R.id.tabWallet).performClick()
        settle(a)
        // A freshly registered device has no purchases, so the only child is the empty note.
        assertEquals(a.getString(R.string.history_empty), (list(a, R.id.historyList).getChildAt(0) as TextView).text.toString())
        // The sale happens only on the engine; the list changes once walletOpen triggers a reload
        // and settle runs it.
        engine.sell(a.phone.getToken(), CAFE, "1 hour")
        a.findViewById<View>(R.id.walletOpen).performClick()
        settle(a)
        assertEquals(1, list(a, R.id.historyList).childCount)
        assertEquals("1 hour", row(a, R.id.historyList, 0, R.id.histTitle))
        assertEquals("Mama Ntilie Cafe · running now", row(a, R.id.historyList, 0, R.id.histSub))
        assertEquals("500 TZS", row(a, R.id.historyList, 0, R.id.histPrice))
        // A free entry says so; rows after the first get a divider above them.
        ListRefreshTask(a, JSONArray().put(JSONObject().put("label", "1 hour").put("price", 500))
            .put(JSONObject().put("label", "Gift").put("price", 0))).run()
        // Two entries give three children: the first row, a divider, then the second row, so index
        // 2 is the free entry.
        assertEquals(3, list(a, R.id.historyList).childCount)
        assertEquals("free", row(a, R.id.historyList, 2, R.id.histPrice))
    }

    @Test
    fun theBellShowsNewNoticesAndTheSheetMarksThemSeen() {
        val a = launch().get()
        val dot = a.findViewById<View>(R.id.bellDot)
        // A fresh launch has no unseen notices, so the dot starts hidden.
        assertEquals(View.GONE, dot.visibility)
        Thread.sleep(2)
        a.phone.addNotice("Almost over", "5 minutes left", "warn")
        a.updateBell()
        assertEquals(View.VISIBLE, dot.visibility)
        // Opening the sheet marks the notices seen, which is why the dot is already hidden after
        // this click.
        a.findViewById<View>(R.id.bell).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val items = sheet.findViewById<LinearLayout>(R.id.sheetList)
        assertEquals(1, items.childCount)
        assertEquals("Almost over", (items.getChildAt(0).findViewById<TextView>(R.id.noticeTitle)).text.toString())
        assertEquals(View.GONE, dot.visibility)
        sheet.findViewById<View>(R.id.sheetClose).performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun swahiliRecreatesTheScreenAndThePagesFollow() {
        // The controller is kept because switching language recreates the activity; controller.get
        // then returns the new instance.
        val controller = launch()
        val old = controller.get()
        old.findViewById<View>(R.id.langSw).performClick()
        // The new activity has its own worker, so it is settled separately after this.
        settle(old)
        try {
            val a = controller.get()
            settle(a)
            assertEquals("Hakuna kifurushi", text(a, R.id.chipText))
            a.findViewById<View>(R.id.meHelp).performClick()
            assertEquals("https://engine.hotspotnet.example/help.html?lang=sw", lastUrl(a))
        } finally {
            // An empty tag list returns the app to the default locale, so later tests are not run
            // in Swahili.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(""))
        }
    }

    @Test
    fun deepLinksOpenTheirRouterAndPagesWaitForRegistration() {
        // The custom-scheme link carries the router id in r; launching with it loads that router's
        // buy page before anything is clicked.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rallarix://buy?r=$KIOSK"))
        val controller = launch(link)
        val a = controller.get()
        assertEquals("https://engine.hotspotnet.example/buy?r=$KIOSK&lang=en", lastUrl(a))
        // The WebView cookie carries the device token for the engine host.
        assertEquals("wh_cloud=" + a.phone.getToken(), CookieManager.getInstance().getCookie("https://engine.hotspotnet.example/"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://engine.hotspotnet.example/buy?r=$CAFE")))
        assertEquals("https://engine.hotspotnet.example/buy?r=$CAFE&lang=en", lastUrl(a))
        // An upper-cased id is not followed: the page from the previous link stays loaded.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rallarix://buy?r=" + KIOSK.uppercase())))
        assertEquals("https://engine.hotspotnet.example/buy?r=$CAFE&lang=en", lastUrl(a))
        // The Buy tab picks the router of the last deep link.
        a.findViewById<View>(R.id.tabHome).performClick()
        a.findViewById<View>(R.id.tabBuy).performClick()
        assertEquals(1, a.currentTab)
        assertEquals(View.VISIBLE, a.web.visibility)
    }

    @Test
    fun theMePageShowsTheDeviceVersionAndInvites() {
        val a = launch().get()
        a.findViewById<View>(R.id.tabMe).performClick()
        // The label shows the same 1.3 that the update check compares against.
        assertEquals("Version 1.3", text(a, R.id.meVersion))
        a.findViewById<View>(R.id.meDevice).performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        val name = a.phone.prefs.getString("name", null)!!
        // The generated name starts with Phone, and the check fails if the registration part is
        // only a dash.
        assertTrue(message, name.startsWith("Phone ") && message.startsWith("Name: $name\nRegistered: ") && !message.endsWith("-"))
        a.findViewById<View>(R.id.inviteShare).performClick()
        // The share goes through a chooser, so the actual send intent is the EXTRA_INTENT of the
        // started one.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://engine.hotspotnet.example/wifi"))
    }

    @Test
    fun theVersionCheckOffersOnlyANewerVersion() {
        launch()
        // Before anything is published the check finds no different version, so no dialog is
        // shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Publishing 1.4 makes the next launch's check differ from 1.3, so ResultRunnable code 4
        // builds the dialog.
        engine.publish("1.4")
        val a = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(a)
        // The positive button opens the url that was published along with the version.
        assertEquals("https://engine.hotspotnet.example/app", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun theWebViewKeepsEngineLinksAndShowsTheOfflinePage() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient as HotspotWebViewClient
        // Builds a main-frame GET request for any URL, so the client can be called directly.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Engine links stay in the WebView (false); another host is handed to an external activity
        // (true).
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://engine.hotspotnet.example/buy")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://pay.example/checkout")))
        assertEquals("https://pay.example/checkout", shadowOf(a).nextStartedActivity.dataString)
        client.onReceivedError(a.web, request("https://engine.hotspotnet.example/buy?r='x"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        val page = shadowOf(a.web).lastLoadDataWithBaseURL
        // The retry link points at the failed URL with the quote percent-encoded, so the
        // apostrophe cannot close the href early.
        assertTrue(page.data.contains("href='https://engine.hotspotnet.example/buy?r=%27x'"))
        assertTrue(page.data.contains("Try again"))
    }
}
