/*
 * Runs WatchService under Robolectric against the test engine. Each service test registers the
 * phone through EngineClient and sets the engine's record for its token: a sale, an end time, a
 * staff grant or a dropped identity. It then starts the service and checks the tunnel, the
 * foreground title, posted notifications, the notice kinds EngineClient stored and the delay of
 * the next main-looper task. poll moves the worker on by whole seconds so the next poll runs. The
 * last two tests check KeyboardLayoutListener and VersionedParcelParcel alone.
 */
package com.rallarix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.View

import org.robolectric.RuntimeEnvironment

import app.rallarix.EngineClient
import app.ui.KeyboardLayoutListener

import androidx.versionedparcelable.VersionedParcelParcel

import java.net.ServerSocket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class WatchServiceTest : AppCase() {
    private val app = RuntimeEnvironment.getApplication() as WhApp
    private val phone = EngineClient(app)
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Sends one start command with no flags and start id 1, then settles the worker so the first
     * poll is done before any assertion.
     */
    private fun start(): WatchService =
        Robolectric.buildService(WatchService::class.java).create().startCommand(0, 1).get().also { settle(it.worker) }

    private fun poll(s: WatchService, seconds: Long) = later(s.worker, seconds)

    private fun title(s: WatchService) = shadowOf(s).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
    /**
     * The main looper's clock stands still between steps, so this is the exact delay of the next
     * queued task, which these tests treat as the wait before the next poll.
     */
    private fun nextPollIn() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    private fun noticeKinds() = phone.loadNotices().let { n -> (0 until n.length()).map { n.getJSONObject(it).getString("kind") } }

    @Test
    fun aSessionKeepsTheTunnelUpAndWarnsOnceNearTheEnd() {
        phone.ensureRegistered()
        engine.sell(phone.getToken(), CAFE, "1 hour")
        engine.endIn(phone.getToken(), 4)
        // A null prepare result means VPN consent is already given, so the tunnel can come up;
        // tests that skip this expect it down.
        ShadowVpnService.setPrepareResult(null)
        val s = start()
        assertTrue(app.isTunnelUp())
        assertTrue(title(s)!!.startsWith("On until "))
        assertNotNull(notices.getNotification(2))
        assertEquals(listOf("warn"), noticeKinds())
        // With four minutes left, polls come every 15 s, against 60 s normally and 300 s with
        // staff access.
        assertEquals(15_000, nextPollIn())
        // A second poll while still near the end must not store a second warning.
        poll(s, 15)
        assertEquals(listOf("warn"), noticeKinds())
    }

    @Test
    fun timeOverAlertsOnceAndStopsTheServiceWithoutATunnel() {
        phone.ensureRegistered()
        engine.sell(phone.getToken(), CAFE, "1 hour")
        val s = start()
        // Without consent from setPrepareResult no tunnel comes up, and the title asks the user to
        // open the app.
        assertFalse(app.isTunnelUp())
        assertEquals("Open the app to switch on", title(s))
        assertEquals(60_000, nextPollIn())
        engine.endIn(phone.getToken(), 0)
        poll(s, 60)
        assertNotNull(notices.getNotification(3))
        assertEquals(listOf("over"), noticeKinds())
        assertTrue(s.stopped)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(s).isForegroundStopped)
    }

    @Test
    fun timeOverWithTheTunnelUpKeepsPollingInTheGarden() {
        phone.ensureRegistered()
        engine.sell(phone.getToken(), CAFE, "1 hour")
        ShadowVpnService.setPrepareResult(null)
        val s = start()
        engine.endIn(phone.getToken(), 0)
        poll(s, 60)
        assertTrue(app.isTunnelUp())
        assertEquals("No package", title(s))
        assertFalse(s.stopped)
        assertEquals(60_000, nextPollIn())
    }

    @Test
    fun tenFailedPollsInARowStopTheService() {
        // Port 0 gets a free port, which use closes at once, so nothing listens there and every
        // poll fails to connect.
        System.setProperty("engine.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
        val s = start()
        assertEquals("Waiting for the network…", title(s))
        // Start made the first failed poll; eight more make 9, one short of the ten that stop the
        // service.
        repeat(8) { poll(s, 60) }
        assertEquals(9, s.failedPolls)
        assertFalse(s.stopped)
        poll(s, 60)
        assertTrue(s.stopped)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun staffAccessIsKeptAndPolledEveryFiveMinutes() {
        phone.ensureRegistered()
        engine.grantStaff(phone.getToken(), "Mama Ntilie", 20.0)
        ShadowVpnService.setPrepareResult(null)
        val s = start()
        assertTrue(app.isTunnelUp())
        assertEquals("Staff access at Mama Ntilie", title(s))
        assertEquals(300_000, nextPollIn())
    }

    @Test
    fun aNewIdentityRestartsTheTunnelOnce() {
        phone.ensureRegistered()
        engine.sell(phone.getToken(), CAFE, "1 hour")
        ShadowVpnService.setPrepareResult(null)
        val s = start()
        assertTrue(app.isTunnelUp())
        // The engine dropped the old identity: the app registered a new one and bought again.
        engine.forget(phone.getToken())
        phone.ensureRegistered()
        engine.sell(phone.getToken(), CAFE, "1 hour")
        assertTrue(phone.prefs.getBoolean("new_identity", false))
        poll(s, 60)
        // With a default of true this passes only if the poll stored the flag as false, not merely
        // removed it.
        assertFalse(phone.prefs.getBoolean("new_identity", true))
        assertTrue(app.isTunnelUp())
    }

    @Test
    fun theKeyboardHidesTheTabBarAndItsPaddingUntilItCloses() {
        var visibleBottom = 2000
        val root = object : View(app) {
            override fun getWindowVisibleDisplayFrame(r: Rect) = r.set(0, 0, 1000, visibleBottom)
        }
        root.layout(0, 0, 1000, 2000)
        val tabBar = View(app)
        val pages = View(app)
        val listener = KeyboardLayoutListener(root, Rect(), tabBar, pages, 24)
        // A visible bottom of 1200 in the 2000 px root hides 800 px and must count as an open
        // keyboard; 1800 hides 200 px and must not.
        visibleBottom = 1200
        listener.onGlobalLayout()
        assertEquals(View.GONE, tabBar.visibility)
        assertEquals(0, pages.paddingBottom)
        visibleBottom = 1800
        listener.onGlobalLayout()
        assertEquals(View.VISIBLE, tabBar.visibility)
        assertEquals(24, pages.paddingBottom)
    }

    @Test
    fun parcelFieldsAreFoundAgainByIdAndNestedPartsRead() {
        val p = Parcel.obtain()
        val writer = VersionedParcelParcel(p)
        // Each setOutputField frames the raw writes that follow on p.
        writer.setOutputField(1); p.writeString("one")
        writer.setOutputField(2)
        val nested = writer.createSubParcel()
        nested.setOutputField(10); p.writeInt(7)
        nested.setOutputField(11); p.writeInt(8)
        writer.setOutputField(3); p.writeLong(42L)
        p.setDataPosition(0)
        val reader = VersionedParcelParcel(p)
        // Reading field 2 first must skip field 1; inside the nested part, field 11 must be found
        // past field 10.
        assertTrue(reader.readField(2))
        val inner = reader.createSubParcel()
        assertTrue(inner.readField(11))
        assertEquals(8, p.readInt())
        // After the nested read the outer reader must still reach field 3.
        assertTrue(reader.readField(3))
        assertEquals(42L, p.readLong())
        p.recycle()
    }
}
