package com.rallarix.app

import app.rallarix.EngineClient
import app.ui.ActionClickListener
import app.ui.BuyClickListener
import app.ui.ClickHandler
import app.ui.CloudState
import app.ui.HotspotWebViewClient
import app.ui.KeyboardLayoutListener
import app.ui.LanguageClickListener
import app.ui.Loader
import app.ui.OpenClickListener
import app.ui.PaymentBridge
import app.ui.PeriodicUpdateTask
import app.ui.SelectClickListener

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

import org.json.JSONArray

// One screen: a native shell (the status card + five tabs) around the web pages.
class MainActivity : AppCompatActivity() {

    lateinit var app: WhApp
    lateinit var phone: EngineClient
    lateinit var web: WebView

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread runs queued tasks in submission order. Views are touched only through
     * mainHandler.post back on the main thread.
     */
    @JvmField val worker: ExecutorService = Executors.newSingleThreadExecutor()
    var syncStarted = false
    @JvmField var cloudState: CloudState? = null
    var connectionFailed = false

    /** The five tab pages, in the same order as `tabs`. */
    lateinit var pages: List<View>
    lateinit var tabs: List<LinearLayout>

    /** Index of the visible tab. */
    var currentTab = TAB_HOME

    /** Last known list of nearby places. */
    @JvmField var nearbyPlaces = JSONArray()

    /** Router id taken from a deep link. */
    @JvmField var pendingRouterId: String? = null

    /** Page held back until the device is registered. */
    var pendingUrl: String? = null

    /** Set once the system VPN consent dialog has been launched. */
    @JvmField var vpnPending = false
    @JvmField var vpnStarted = false

    @JvmField var fastSyncUntil = 0L

    /** Keeps the time ring current while the screen is shown. */
    val tickRunnable: Runnable = PeriodicUpdateTask(0, this)

    /** Refreshes the bell dot. */
    val noticeRunnable: Runnable = Runnable {
        updateBell()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        app = application as WhApp
        phone = EngineClient(this)
        web = findViewById(R.id.web)
        // Order must match the TAB_ constants: index 1 is the web view (TAB_BUY). showTab shows
        // the page and highlights the tab that share an index.
        pages = listOf<View>(findViewById(R.id.pageHome), web, findViewById(R.id.pageNearby), findViewById(R.id.pageWallet), findViewById(R.id.pageMe))
        tabs = listOf(findViewById(R.id.tabHome), findViewById(R.id.tabBuy), findViewById(R.id.tabWifi), findViewById(R.id.tabWallet), findViewById(R.id.tabMe))
        tabs.forEachIndexed { i, t -> t.setOnClickListener(SelectClickListener(i, this)) }
        findViewById<View>(R.id.bell).setOnClickListener(ClickHandler(1, this))
        findViewById<View>(R.id.tileBuy).setOnClickListener { navigate(TAB_BUY) }
        findViewById<View>(R.id.tileVoucher).setOnClickListener { navigate(TAB_BUY) }
        findViewById<View>(R.id.tileInvite).setOnClickListener { inviteFriends() }
        findViewById<View>(R.id.seeAll).setOnClickListener { navigate(TAB_WALLET) }
        findViewById<View>(R.id.walletOpen).setOnClickListener { navigate(TAB_WALLET) }
        findViewById<View>(R.id.inviteShare).setOnClickListener { inviteFriends() }
        findViewById<View>(R.id.meHelp).setOnClickListener { loadPage("help.html") }
        findViewById<View>(R.id.mePrivacy).setOnClickListener { loadPage("privacy.html") }
        findViewById<TextView>(R.id.meVersion).text = getString(R.string.me_version, "1.3")
        findViewById<View>(R.id.meDevice).setOnClickListener {
            val name = phone.prefs.getString("name", "-")
            val reg = phone.prefs.getLong("registered_at", 0L)
            // registered_at is stored in seconds and Date takes milliseconds. A value of 0 means
            // unknown and shows "-".
            val since = if (reg == 0L) "-" else
                DateFormat.getDateInstance(DateFormat.LONG).format(Date(reg * 1000))
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.me_device))
                .setMessage(
                    getString(R.string.me_device_name) + ": " + name + "\n" +
                    getString(R.string.me_device_since) + ": " + since
                )
                .setPositiveButton(R.string.device_ok, null)
                .show()
        }

        // Language: the web side gets the same choice through the ?lang= parameter
        // on every page we load.
        findViewById<Button>(R.id.langSw).setOnClickListener(LanguageClickListener(0, this))
        findViewById<Button>(R.id.langEn).setOnClickListener(LanguageClickListener(1, this))
        // Highlight the active language.
        val sw = currentLanguage() == "sw"
        listOf(R.id.langSw to sw, R.id.langEn to !sw).forEach { (id, on) ->
            (findViewById<Button>(id)).apply {
                if (on) setBackgroundResource(R.drawable.bg_segment_on) else setBackgroundColor(Color.TRANSPARENT)
                setTextColor(Color.parseColor(if (on) "#0A2C3D" else C_MUTED))
            }
        }

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Tag requests from the app in the User-Agent.
        web.settings.userAgentString = web.settings.userAgentString + " RallaRixApp/1.3 (Android)"
        // Bridge the web pages can call.
        web.addJavascriptInterface(
            PaymentBridge(this),
            "RallaRixApp"
        )
        // Only the host is passed on; scheme and path are dropped.
        val engineHost = android.net.Uri.parse("https://engine.hotspotnet.example/").host
        web.webViewClient = HotspotWebViewClient(engineHost, this)
        // Pull-to-refresh on the native tabs.
        for (id in listOf(R.id.pageHome, R.id.pageNearby, R.id.pageWallet)) {
            (findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(id)).apply {
                setColorSchemeColors(Color.parseColor("#0D6EFD"), Color.parseColor("#D4A017"))
                setOnRefreshListener {
                    // The spinner is cleared at once. The repaint arrives later through the worker
                    // and mainHandler.
                    refreshData(); (findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(id)).isRefreshing = false
                }
            }
        }

        // Keep the pages clear of the keyboard by adjusting their bottom padding by hand.
        run {
            val tabBar = findViewById<View>(R.id.tabBar)
            val pages = findViewById<View>(R.id.pages)
            val baseBottom = pages.paddingBottom
            val root = findViewById<View>(android.R.id.content)
            val r = android.graphics.Rect()
            root.viewTreeObserver.addOnGlobalLayoutListener(
                KeyboardLayoutListener(root, r, tabBar, pages, baseBottom)
            )
        }

        // A router id can arrive through a deep link.
        pendingRouterId = parseRouterId(intent)

        // Device registration; once done, start syncing and load any page held back meanwhile.
        registerDevice(this) {
            startSync()
            pendingUrl?.let { url ->
                pendingUrl = null
                syncCookies()
                web.loadUrl(url)
            }
        }

        worker.execute(Loader(7, this))

        refreshUi()
        // A valid deep link opens its buy page directly. Otherwise the screen starts on Home.
        pendingRouterId?.let { openRouter(it) } ?: showTab(TAB_HOME)
    }

    /** App already open and a new deep link arrives: open that router. */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Invalid or non-buy links leave the current router id and page untouched.
        parseRouterId(intent)?.let { pendingRouterId = it; openRouter(it) }
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps onResume from starting a second once-a-second loop.
        // tickRunnable re-posts itself, so onPause must remove it or it keeps running.
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.post(tickRunnable)
        mainHandler.removeCallbacks(noticeRunnable)
        mainHandler.post(noticeRunnable)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.removeCallbacks(noticeRunnable)
    }

    /** Asks for VPN consent first if needed, otherwise starts the tunnel for [s]. */
    fun startVpn(s: CloudState) {
        val consent = VpnService.prepare(this)
        if (consent != null) {
            // While the consent dialog is pending, further calls return without launching a second
            // one.
            if (vpnPending) return
            vpnPending = true
            startActivityForResult(consent, 7)
            return
        }
        vpnStarted = true
        refreshUi()
        // Start errors are ignored: Loader(2) repaints with whatever state the tunnel is in.
        worker.execute {
            try { app.startTunnel(phone, s) } catch (e: Exception) {}
            mainHandler.post(Loader(2, this))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 7 matches the request code passed to startActivityForResult in startVpn.
        if (requestCode == 7) {
            // Without a current state there is nothing to start, so the result is dropped.
            val s = cloudState ?: return
            if (resultCode == RESULT_OK) {
                // After consent, VpnService.prepare returns null, so this call takes the start
                // branch.
                startVpn(s)
                return
            }
            // A declined consent still repaints so the chip and power button reflect the unchanged
            // state.
            refreshUi()
        }
    }

    fun refreshUi() {
        val s = cloudState
        val on = app.isTunnelUp()
        val card = findViewById<View>(R.id.statusCard)
        val ringRow = findViewById<View>(R.id.ringRow)
        val mainButton = findViewById<Button>(R.id.mainButton)
        val power = findViewById<ImageButton>(R.id.powerButton)
        val nameView = findViewById<TextView>(R.id.routerName)

        card.setBackgroundResource(R.drawable.bg_status)
        findViewById<View>(R.id.statusNote).visibility = View.GONE
        power.visibility = View.GONE
        ringRow.visibility = View.VISIBLE

        // Branch order matters. A null state is handled first, a running session (endsAt) wins
        // over staff access, and staff access wins over the garden state.
        when {
            // No state yet and the last sync failed: say so plainly.
            s == null && connectionFailed -> {
                setChip(getString(R.string.chip_error), "#E74C3C")
                ringRow.visibility = View.GONE
                nameView.text = ""
                showNote(getString(R.string.no_connection))
                mainButton.text = getString(R.string.try_again)
                mainButton.setOnClickListener(ClickHandler(0, this))
            }
            s == null -> {
                // No state loaded yet.
                setChip(getString(R.string.starting), "#8A9BAA")
                ringRow.visibility = View.GONE
                nameView.text = ""
                mainButton.text = getString(R.string.btn_buy_wifi)
                mainButton.setOnClickListener { navigate(TAB_BUY) }
            }
            s.endsAt != null -> {
                // A running session.
                nameView.text = s.router
                findViewById<TextView>(R.id.factUntil).text =
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(s.endsAt * 1000))
                findViewById<TextView>(R.id.factSpeed).text = getString(R.string.speed_mbps, formatPrice(s.speed))
                findViewById<TextView>(R.id.factPackage).text = s.label

                if (on) { setChip(getString(R.string.chip_on), "#3DDC84") }
                else if (phone.isHeldOff()) { setChip(getString(R.string.chip_off), "#8A9BAA") }
                else { setChip(getString(R.string.chip_connecting), "#F0AD4E") }

                mainButton.text = getString(R.string.btn_add_time)
                mainButton.setOnClickListener(ActionClickListener(this, s, 0))

                power.visibility = View.VISIBLE
                // The description names the action a tap would take, which is the opposite of the
                // current state.
                power.contentDescription = getString(if (on) R.string.power_off_desc else R.string.power_on_desc)
                power.setOnClickListener(ActionClickListener(this, s, 1))
            }
            s.staffOwner != null -> {
                // Staff access at their own place.
                nameView.text = s.staffOwner
                ringRow.visibility = View.GONE
                if (on) { setChip(getString(R.string.chip_staff), "#3DDC84") }
                else if (phone.isHeldOff()) { setChip(getString(R.string.chip_off), "#8A9BAA") }
                else { setChip(getString(R.string.chip_connecting), "#F0AD4E") }
                showNote(getString(R.string.note_staff, s.staffOwner, formatPrice(s.staffSpeed)))

                mainButton.text = getString(R.string.btn_buy_wifi)
                mainButton.setOnClickListener { navigate(TAB_BUY) }

                power.visibility = View.VISIBLE
                power.contentDescription = getString(if (on) R.string.power_off_desc else R.string.power_on_desc)
                power.setOnClickListener(ActionClickListener(this, s, 1))
            }
            on && s.garden -> {
                // Connected, but the paid time is over.
                card.setBackgroundResource(R.drawable.bg_status_over)
                setChip(getString(R.string.chip_over), "#F0AD4E")
                nameView.text = s.lastRouter ?: ""
                ringRow.visibility = View.GONE
                showNote(getString(R.string.note_over))
                setMainButton(mainButton, s)
            }
            else -> {
                setChip(getString(R.string.chip_none), "#8A9BAA")
                nameView.text = s.lastRouter ?: ""
                ringRow.visibility = View.GONE
                showNote(getString(R.string.note_none))
                setMainButton(mainButton, s)
            }
        }

        // A failed sync overrides the chip and note of any known state.
        if (connectionFailed && s != null) {
            setChip(getString(R.string.chip_error), "#E74C3C")
            showNote(getString(R.string.no_connection))
        }

        // Hide the nearby section on the home tab when offline with no places known.
        val cachedNear = connectionFailed && nearbyPlaces.length() == 0
        val nearVis = if (cachedNear) View.GONE else View.VISIBLE
        findViewById<View>(R.id.homeNearHead).visibility = nearVis
        findViewById<View>(R.id.homeNearby).visibility = nearVis

        updateRing()
        updateBell()
    }

    /** Fills [into] with up to [max] nearby places, or a note when there are none. */
    fun fillNearby(into: LinearLayout, max: Int) {
        into.removeAllViews()
        if (nearbyPlaces.length() == 0) {
            into.addView(makeNoteView(getString(R.string.near_empty))); return
        }
        val inf = LayoutInflater.from(this)
        // At most max rows, fewer when the list is shorter.
        for (i in 0 until minOf(max, nearbyPlaces.length())) {
            val o = nearbyPlaces.getJSONObject(i)
            val row = inf.inflate(R.layout.item_place, into, false)
            row.findViewById<TextView>(R.id.placeName).text = o.optString("name")
            row.findViewById<TextView>(R.id.placeWhere).text =
                o.optString("place").ifEmpty { o.optString("network") }
            row.findViewById<TextView>(R.id.placePrice).text = formatPrice(o.optDouble("price_hour"))
            row.findViewById<TextView>(R.id.placeNet).text = o.optString("network").ifEmpty { "HotspotNet" }
            row.findViewById<TextView>(R.id.placeOnline).text =
                getString(R.string.near_online, o.optInt("online"), o.optInt("max"))
            // Places reachable through the app get a marker and a solid icon.
            row.findViewById<View>(R.id.placeApp).visibility =
                if (o.optBoolean("cloud")) View.VISIBLE else View.GONE
            if (o.optBoolean("cloud")) {
                val ic = row.findViewById<android.widget.ImageView>(R.id.placeIcon)
                ic.setBackgroundResource(R.drawable.bg_icon_solid_blue)
                ic.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }

            // Read once per row so each click opens that row's router.
            val hid = o.optString("hid")
            row.setOnClickListener(OpenClickListener(this, hid, 0))
            into.addView(row)
        }
    }

    /** Updates the remaining-time ring of a running session. */
    fun updateRing() {
        val s = cloudState
        if (s == null || s.endsAt == null) return
        val now = System.currentTimeMillis() / 1000
        // Clamped at 0 once the session has ended. With totalMinutes 120 and 5400 s left, progress
        // is 5400 / 7200 = 0.75. A totalMinutes of 0 or less gives 0 progress instead of dividing
        // by zero.
        val left = maxOf(0L, s.endsAt - now)
        findViewById<TimeRing>(R.id.ring).progress =
            if (s.totalMinutes > 0) left / (s.totalMinutes * 60f) else 0f
        val big = findViewById<TextView>(R.id.ringBig)
        val small = findViewById<TextView>(R.id.ringSmall)
        // 5400 s left shows "1:30" as hours:minutes. 754 s left shows "12:34" as minutes:seconds.
        if (left >= 3600) {
            big.text = String.format(Locale.US, "%d:%02d", left / 3600, (left % 3600) / 60)
            small.text = getString(R.string.ring_hours_left)
        } else {
            big.text = String.format(Locale.US, "%d:%02d", left / 60, left % 60)
            small.text = getString(R.string.ring_min_left)
        }
    }

    /** Shows the bell dot while the newest notice is unseen. */
    fun updateBell() {
        val v = findViewById<View>(R.id.bellDot)
        val notices = phone.loadNotices()
        val seen = phone.prefs.getLong("notices_seen", 0L)
        // Only the first notice is compared. The dot shows while its "at" is later than the stored
        // notices_seen value. An empty list means no dot.
        val hasNew = notices.length() > 0 && notices.getJSONObject(0).optLong("at") > seen
        v.visibility = if (hasNew) View.VISIBLE else View.GONE
    }

    fun setChip(text: String, color: String) {
        findViewById<TextView>(R.id.chipText).text = text
        // mutate() gives this view its own drawable state, so recolouring the dot does not change
        // other views that share the same background.
        val dot = findViewById<View>(R.id.chipDot).background.mutate()
        (dot as? GradientDrawable)?.setColor(Color.parseColor(color))
    }

    fun showNote(text: String) {
        val note = findViewById<TextView>(R.id.statusNote)
        note.text = text
        note.visibility = View.VISIBLE
    }

    fun makeNoteView(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor(C_MUTED))
        textSize = 14f
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    /** Main button for states without a running session: buy again, buy, or find a place. */
    fun setMainButton(button: Button, s: CloudState) {
        // Falls back to the same chain the Buy tab uses.
        val routerId = s.lastRouterHid ?: resolveRouterId()
        val lastPackage = s.lastLabel
        val lastPrice = s.lastPrice
        // The buy-again label needs both a package name and a price above 0. Otherwise the label
        // depends on whether any router id is known.
        button.text = if (lastPackage != null && lastPrice > 0.0) {
            getString(R.string.btn_buy_again, lastPackage, formatPrice(lastPrice))
        } else if (routerId != null) {
            getString(R.string.btn_buy_wifi)
        } else {
            getString(R.string.btn_find_wifi)
        }
        // Buys the last package again when it is known; otherwise openRouter, where a null id opens
        // Nearby.
        button.setOnClickListener(BuyClickListener(routerId, s, this))
    }

    // ── Tabs ───────────────────────────────────────────────────────────────

    fun showTab(i: Int) {
        currentTab = i
        // Home shows the brand. Every other tab shows a title instead.
        findViewById<View>(R.id.brandBox).visibility = if (i == TAB_HOME) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.topTitle).apply {
            visibility = if (i == TAB_HOME) View.GONE else View.VISIBLE
            setText(when (i) {
                TAB_BUY -> R.string.btn_buy_wifi; TAB_NEARBY -> R.string.near_title
                TAB_WALLET -> R.string.wallet_title; TAB_ME -> R.string.me_title
                else -> R.string.me_title
            })
        }
        // Exactly one page is visible at a time. An index outside 0..4 hides all pages.
        pages.forEachIndexed { idx, v -> v.visibility = if (idx == i) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { idx, tab ->
            val color = Color.parseColor(if (idx == i) C_BLUE else C_MUTED)
            (tab.getChildAt(0) as ImageView).imageTintList = ColorStateList.valueOf(color)
            (tab.getChildAt(1) as TextView).setTextColor(color)
            tab.isSelected = idx == i
        }
    }

    fun navigate(i: Int) = when (i) {
        TAB_HOME -> showTab(TAB_HOME)
        TAB_NEARBY -> { showTab(TAB_NEARBY); refreshData() }
        // The history load is queued behind any earlier worker task.
        TAB_WALLET -> { showTab(TAB_WALLET); worker.execute(Loader(4, this)) }
        // Buy does not call showTab itself. openRouter shows it through loadPage, or switches to
        // Nearby when no router is known.
        TAB_BUY -> openRouter(resolveRouterId())
        TAB_ME -> showTab(TAB_ME)
        else -> showTab(i)
    }

    /** Router to buy at: the current session's, the deep link's, the last used, or the first nearby one in the app. */
    fun resolveRouterId(): String? {
        // 1. The current session's router.
        cloudState?.routerHid?.let { return it }
        // 2. The router from the deep link.
        pendingRouterId?.let { return it }
        // 3. The last router used.
        phone.prefs.getString("last_router", null)?.let { return it }
        // 4. The first nearby place that is in the app.
        for (i in 0 until nearbyPlaces.length()) {
            val o = nearbyPlaces.getJSONObject(i)
            // getString throws JSONException if a cloud place has no "hid", unlike the optString
            // calls elsewhere.
            if (o.optBoolean("cloud")) return o.getString("hid")
        }
        // 5. None known.
        return null
    }

    fun openRouter(routerId: String?) {
        // No known router sends the user to the Nearby list instead of an empty buy page.
        if (routerId == null) { navigate(TAB_NEARBY); return }
        // Uri.encode escapes the id so it cannot add extra query parameters.
        loadPage("buy?r=" + android.net.Uri.encode(routerId))
    }

    fun loadPage(path: String) {
        showTab(TAB_BUY)
        // "help.html" becomes …/help.html?lang=sw. "buy?r=ID" becomes …/buy?r=ID&lang=en.
        val url = "https://engine.hotspotnet.example/" + path +
            (if ('?' in path) "&" else "?") + "lang=" + currentLanguage()
        // Held back until the device is registered; the device cookie is set before every load.
        if (!phone.prefs.getBoolean("registered", false)) { pendingUrl = url; return }
        // Skips the reload when the same URL is already showing, so tapping the same tab again
        // keeps the page state.
        if (web.url != url) { syncCookies(); web.loadUrl(url) }
    }

    /** Hands the device token to the web pages as a cookie. */
    fun syncCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Max-Age is in seconds: 34560000 / 86400 = 400 days. The cookie carries
        // phone.getToken() for the engine host, and loadPage and the registration callback set
        // it again before each load.
        cookies.setCookie("https://engine.hotspotnet.example/", "wh_cloud=" + phone.getToken() + "; Path=/; Max-Age=34560000")
        // Writes the cookie to storage now instead of waiting for the periodic save.
        cookies.flush()
    }

    fun inviteFriends() {
        val link = "https://engine.hotspotnet.example/wifi"
        val text = getString(R.string.invite_message, link)
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    // ── Live data ──────────────────────────────────────────────────────────

    /** Reloads the state, the nearby places and the history in the background; each repaints. */
    fun refreshData() {
        worker.execute(Loader(0, this))
        worker.execute(Loader(3, this))
        worker.execute(Loader(4, this))
    }

    /** Starts the background sync once. */
    fun startSync() {
        // Repeated registration callbacks do not queue a second sync.
        if (syncStarted) return
        syncStarted = true
        mainHandler.post(PeriodicUpdateTask(1, this))
    }

    companion object {
        private const val TAB_HOME = 0
        private const val TAB_BUY = 1
        private const val TAB_NEARBY = 2
        private const val TAB_WALLET = 3
        private const val TAB_ME = 4

        private const val C_BLUE = "#0D6EFD"
        private const val C_MUTED = "#4A5D6E"

        /** Router id from a buy link (custom scheme or the engine's /buy page), if it is well formed. */
        @JvmStatic
        fun parseRouterId(intent: Intent?): String? {
            val data = intent?.data ?: return null
            val engine = Uri.parse("https://engine.hotspotnet.example/")
            val isBuyLink = (data.scheme == "rallarix" && data.host == "buy") ||
                (data.host == engine.host && data.path?.trimEnd('/')?.endsWith("/buy") == true)
            if (!isBuyLink) return null
            val routerId = data.getQueryParameter("r") ?: return null
            // Accepts exactly 36 characters of lowercase hex digits and hyphens. Uppercase ids and
            // ids of any other length yield null. Hyphen positions are not checked.
            return if (Pattern.compile("^[0-9a-f-]{36}$").matcher(routerId).matches()) routerId else null
        }

        @JvmStatic
        fun setAppLocale(code: String) {
            // AppCompat applies the new locale by recreating the activity, so onCreate redraws the
            // language highlight.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
        }

        /** Whole numbers with thousands separators, anything else as is. */
        @JvmStatic
        fun formatPrice(value: Double): String =
            if (value == Math.floor(value)) String.format(Locale.US, "%,d", value.toLong()) else value.toString()

        /** Language for the app and the web pages: Swahili or English. */
        @JvmStatic
        fun currentLanguage(): String {
            val configured = AppCompatDelegate.getApplicationLocales()
            // With no app-level locale set, the system default decides.
            val language = if (!configured.isEmpty) configured[0]?.language else java.util.Locale.getDefault().language
            // Any language other than Swahili falls back to English.
            return if (language == "sw") "sw" else "en"
        }
    }
}
