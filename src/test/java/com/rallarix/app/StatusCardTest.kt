/*
 * Tests the home status card. Each case first changes the engine's state through its calls. Then
 * refreshData, a timed tick, a pull gesture or the payment bridge brings that state into the app.
 * settle or later lets the worker and the main thread catch up before the card's texts are read.
 * later moves Robolectric's main-looper clock, while the countdown reads the machine's clock, so
 * one case also sleeps for real.
 */
package com.rallarix.app

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.ui.PaymentBridge

import java.net.ServerSocket

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class StatusCardTest : AppCase() {
    private fun lastUrl(a: MainActivity) = shadowOf(a.web).lastLoadedUrl

    @Test
    fun aRunningSessionShowsRouterTimeAndAddTime() {
        val a = launch().get()
        engine.sell(a.phone.getToken(), CAFE, "1 hour")
        // Sets 30 minutes left from now on the engine.
        engine.endIn(a.phone.getToken(), 30)
        a.refreshData()
        settle(a)
        assertEquals("Connecting…", text(a, R.id.chipText))
        assertEquals("Mama Ntilie Cafe", text(a, R.id.routerName))
        assertEquals("1 hour", text(a, R.id.factPackage))
        assertEquals("10 Mbps", text(a, R.id.factSpeed))
        // The clock is the machine's: minutes:seconds under an hour, counting down each second.
        val first = text(a, R.id.ringBig)
        // The first read may already be a few seconds past 30:00, so anything from 29:50 to 30:00
        // is accepted.
        assertTrue(first, first.matches(Regex("30:00|29:5[0-9]")))
        assertEquals("min left", text(a, R.id.ringSmall))
        // The countdown reads real time, so the test sleeps past a second and then advances the
        // looper by one second to fire the next tick.
        Thread.sleep(1100)
        later(a, 1)
        assertTrue(text(a, R.id.ringBig).matches(Regex("29:[45][0-9]")))
        assertNotEquals(first, text(a, R.id.ringBig))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.powerButton).visibility)
        // A state with an end time starts WatchService, as ResultRunnable code 3 does.
        assertEquals(WatchService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        a.findViewById<Button>(R.id.mainButton).performClick()
        // While time is running, the main button opens the buy page for the current router.
        assertEquals("https://engine.hotspotnet.example/buy?r=$CAFE&lang=en", lastUrl(a))
    }

    @Test
    fun staffAccessShowsTheOwnerAndSpeed() {
        val a = launch().get()
        engine.grantStaff(a.phone.getToken(), "Mama Ntilie", 20.0)
        a.refreshData()
        settle(a)
        assertEquals("Connecting…", text(a, R.id.chipText))
        assertEquals("Mama Ntilie", text(a, R.id.routerName))
        assertEquals("Staff access at Mama Ntilie, up to 20 Mbps.", text(a, R.id.statusNote))
        // Staff access hides the ring row, though the power switch still shows.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ringRow).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.powerButton).visibility)
    }

    /** Power on after consent, off again; then the time runs out while connected. */
    @Test
    fun theSwitchRunsTheTunnelAndTimeOverKeepsItInTheGarden() {
        val a = launch().get()
        engine.sell(a.phone.getToken(), CAFE, "1 hour")
        a.refreshData()
        settle(a)
        val power = a.findViewById<View>(R.id.powerButton)
        power.performClick()
        val consent = shadowOf(a).nextStartedActivityForResult
        // The first power click asks for VPN consent with request code 7 instead of starting the
        // tunnel.
        assertEquals(7, consent.requestCode)
        // With prepare returning null, consent counts as given when the result arrives, so the
        // tunnel can start.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        settle(a)
        assertTrue(a.app.isTunnelUp())
        assertEquals("On", text(a, R.id.chipText))

        power.performClick()
        settle(a)
        assertFalse(a.app.isTunnelUp())
        // Turning the tunnel off by hand sets the held-off flag, which ResultRunnable checks
        // before starting the watch service.
        assertTrue(a.phone.isHeldOff())
        assertEquals("Off", text(a, R.id.chipText))

        // Back on, so the time runs out while connected.
        power.performClick()
        settle(a)
        engine.endIn(a.phone.getToken(), 0)
        a.refreshData()
        settle(a)
        assertEquals("Time over", text(a, R.id.chipText))
        val button = a.findViewById<Button>(R.id.mainButton)
        // The offer repeats the last package and its price.
        assertEquals("Buy again: 1 hour · 500 TZS", button.text.toString())
        button.performClick()
        // Buying again adds hours=1 for the one-hour package, ahead of the language.
        assertEquals("https://engine.hotspotnet.example/buy?r=$CAFE&hours=1&lang=en", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun withoutAPackageTheButtonBuysAgainOrBuysOrFinds() {
        val a = launch().get()
        val button = a.findViewById<Button>(R.id.mainButton)
        a.refreshUi()
        assertEquals("Buy WiFi", button.text.toString())
        a.nearbyPlaces = JSONArray()
        a.refreshUi()
        // An empty nearbyPlaces turns the button into finding WiFi, and clicking it switches to
        // tab 2.
        assertEquals("Find WiFi nearby", button.text.toString())
        button.performClick()
        assertEquals(2, a.currentTab)

        engine.sell(a.phone.getToken(), KIOSK, "2 hours")
        engine.endIn(a.phone.getToken(), 0)
        a.refreshData()
        settle(a)
        // Here the ended package reads No package, while the switch case read Time over; both
        // offer the last package again.
        assertEquals("No package", text(a, R.id.chipText))
        assertEquals("Buy again: 2 hours · 600 TZS", button.text.toString())
    }

    @Test
    fun anUnreachableEngineOffersTryAgain() {
        // Binding port 0 and closing the socket gives a free port with nothing listening, so
        // connections are refused.
        System.setProperty("engine.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
        val a = launch().get()
        assertEquals("No connection", text(a, R.id.chipText))
        assertEquals(a.getString(R.string.no_connection), text(a, R.id.statusNote))
        val button = a.findViewById<Button>(R.id.mainButton)
        assertEquals("Try again", button.text.toString())
        // Pointing back at the engine before Try again lets the retry succeed.
        System.setProperty("engine.url", url)
        button.performClick()
        settle(a)
        assertEquals("No package", text(a, R.id.chipText))
    }

    @Test
    fun syncRunsEveryTenSecondsAndAPullRefreshesAtOnce() {
        val a = launch().get()
        engine.sell(a.phone.getToken(), CAFE, "Day pass")
        // Nine seconds is short of the ten-second sync, so the sale is not seen yet; one more
        // second triggers it.
        later(a, 9)
        assertEquals("No package", text(a, R.id.chipText))
        later(a, 1)
        assertEquals("Mama Ntilie Cafe", text(a, R.id.routerName))
        // An hour or more left shows hours:minutes.
        assertTrue(text(a, R.id.ringBig).matches(Regex("24:00|23:59")))
        assertEquals("hours left", text(a, R.id.ringSmall))

        engine.grantStaff(a.phone.getToken(), "Kiosk", 5.0)
        // The staff grant and the zero time show up only after a new sync, which the pull starts.
        engine.endIn(a.phone.getToken(), 0)
        val home = a.findViewById<SwipeRefreshLayout>(R.id.pageHome)
        val t = SystemClock.uptimeMillis()
        // A down, a long move and an up past the trigger distance, all with one time stamp, make a
        // pull-to-refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 400f)) {
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        // isRefreshing is already false right after the gesture, before the sync has run.
        assertFalse(home.isRefreshing)
        settle(a)
        assertEquals("Kiosk", text(a, R.id.routerName))
    }

    @Test
    fun aPaymentSyncsAtOnceReturnsHomeAndPollsFast() {
        val a = launch().get()
        // openRouter puts the buy page in the WebView so its RallaRixApp interface exists; calling
        // paid directly does what the page would do after paying.
        a.openRouter(CAFE)
        engine.sell(a.phone.getToken(), CAFE, "1 hour")
        (shadowOf(a.web).getJavascriptInterface("RallaRixApp") as PaymentBridge).paid()
        settle(a)
        assertEquals("Mama Ntilie Cafe", text(a, R.id.routerName))
        // Three seconds after paying, the app is back on the home tab.
        later(a, 3)
        assertEquals(0, a.currentTab)
        // From the next tick on, the sync runs every 3 s instead of every 10 s.
        later(a, 7)
        engine.grantStaff(a.phone.getToken(), "Kiosk", 5.0)
        engine.endIn(a.phone.getToken(), 0)
        // Three seconds later the fast sync has picked up the change, which the ten-second rate
        // would not have done yet.
        later(a, 3)
        assertEquals("Kiosk", text(a, R.id.routerName))
    }
}
