/*
 * Keeps a device identity, a random token plus a WireGuard private key, in shared preferences and
 * uses it for every call to one JSON-over-HTTP engine endpoint. The getters create the identity on
 * first use through resetIdentity. ensureRegistered picks between the register and status actions,
 * and requestTunnel turns the reply into a CloudState while saving display fields. All requests go
 * through the static post, which throws ApiException unless the reply is HTTP 200 with success
 * true. A notice list of at most 20 entries lives in the same preferences.
 */
package app.rallarix

import android.content.Context
import android.content.ContextWrapper
import android.util.Base64

import app.ui.ApiException
import app.ui.CloudState

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

/** App backend client against the central engine (api/cloud-app.php). */
class EngineClient(context: ContextWrapper) {
    @JvmField val prefs = context.getSharedPreferences("rallarix", Context.MODE_PRIVATE)

    fun getToken(): String {
        var t = prefs.getString("token", null)
        // A missing token triggers resetIdentity, which replaces the private key too and clears
        // registered, so the next ensureRegistered registers again.
        if (t == null) { resetIdentity(); t = prefs.getString("token", null)!! }
        return t
    }
    fun getKeyPair(): KeyPair {
        var b64 = prefs.getString("private_key", null)
        if (b64 == null) { resetIdentity(); b64 = prefs.getString("private_key", null)!! }
        return KeyPair(Key.fromBase64(b64))
    }
    fun resetIdentity() {
        // 32 random bytes encoded URL-safe without padding give a 43-character token.
        val tok = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // apply writes to disk later, but the in-memory preferences change at once, so the getters
        // can read the new values on the next line.
        prefs.edit()
            .putString("token", Base64.encodeToString(tok, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            .putString("private_key", KeyPair().privateKey.toBase64())
            .putBoolean("registered", false)
            .putBoolean("new_identity", true)
            .apply()
    }

    fun ensureRegistered(): CloudState {
        try {
            if (!prefs.getBoolean("registered", false)) {
                val st = requestTunnel("register")
                // The flag is set only after register returns, so a failed register is attempted
                // again on the next call.
                prefs.edit().putBoolean("registered", true).apply()
                return st
            }
            return requestTunnel("status")
        } catch (e: ApiException) {
            // retryable comes from json.has("success") in post, so a 404 or 409 counts here only
            // when the engine answered with its own JSON body. A bare error page is rethrown.
            if (e.retryable && (e.code == 404 || e.code == 409)) {
                // Server no longer accepts this identity: create a new one and register again.
                resetIdentity()
                val st = requestTunnel("register")
                prefs.edit().putBoolean("registered", true).apply()
                return st
            }
            throw e
        }
    }

    fun requestTunnel(action: String): CloudState {
        val body = JSONObject().put("action", action).put("token", getToken())
        // Only register sends the public key. The other actions identify the device by token
        // alone.
        if (action == "register") body.put("public_key", getKeyPair().publicKey.toBase64())
        val r = post(body)
        // The device dialog shows the name the engine gave and when (in seconds) it registered.
        if (action == "register") prefs.edit().putString("name", r.optString("name", "-"))
            .putLong("registered_at", System.currentTimeMillis() / 1000).apply()
        // A missing tunnel object or field makes the org.json getters throw JSONException, not
        // ApiException, so ensureRegistered does not catch it.
        val t = r.getJSONObject("tunnel")
        val pkg = r.optJSONObject("package")
        val last = r.optJSONObject("last")
        val state = CloudState(
            t.getString("address"),
            t.getString("dns"),
            t.getString("server_key"),
            t.getString("endpoint"),
            t.getInt("port"),
            r.optBoolean("garden"),
            r.optString("portal", "https://engine.example/"),
            pkg?.getLong("ends_at"),
            pkg?.optInt("minutes_left") ?: 0,
            pkg?.optInt("total_minutes") ?: 0,
            pkg?.optString("label") ?: "",
            pkg?.optDouble("speed") ?: 0.0,
            pkg?.optString("router") ?: "",
            pkg?.optString("router_hid"),
            if (r.isNull("last_router_hid")) null else r.optString("last_router_hid"),
            last?.optString("router"),
            last?.optString("label"),
            last?.optDouble("price") ?: 0.0,
            last?.optDouble("hours") ?: 0.0,
            r.optString("device_id", ""),
            r.optJSONObject("staff")?.optString("owner")?.ifEmpty { "NetSpot" },
            r.optJSONObject("staff")?.optDouble("speed") ?: 0.0
        )
        // A null hid leaves the previously stored last_router in place.
        if (state.lastRouterHid != null) prefs.edit().putString("last_router", state.lastRouterHid).apply()
        return state
    }

    fun isHeldOff() = prefs.getBoolean("held_off", false)
    fun setHeldOff(v: Boolean) = prefs.edit().putBoolean("held_off", v).apply()

    /**
     * A reply without places yields an empty array, not null.
     */
    fun fetchNearby(): JSONArray =
        post(JSONObject().put("action", "nearby").put("token", getToken()))
            .optJSONArray("places") ?: JSONArray()

    fun fetchHistory(): JSONArray =
        post(JSONObject().put("action", "history").put("token", getToken()))
            .optJSONArray("items") ?: JSONArray()

    // Recent notifications, newest first.
    fun loadNotices(): JSONArray = try { JSONArray(prefs.getString("notices", "[]")) }
                                   catch (e: Exception) { JSONArray() }

    /**
     * Synchronized keeps the read of old notices and the write of the new list together, so
     * concurrent adds through this instance don't drop entries.
     */
    @Synchronized
    fun addNotice(title: String, text: String, kind: String) {
        val arr = JSONArray().put(JSONObject().put("at", System.currentTimeMillis())
            .put("title", title).put("text", text).put("kind", kind))
        val old = loadNotices()
        // The new notice comes first, then at most 19 older ones. With 25 stored, the result holds
        // 1 + 19 = 20.
        for (i in 0 until minOf(old.length(), 19)) arr.put(old.get(i))
        prefs.edit().putString("notices", arr.toString()).apply()
    }

    companion object {
        @JvmStatic
        fun post(body: JSONObject): JSONObject {
            // The engine's address can be set with the system property engine.url.
            val base = System.getProperty("engine.url", "https://engine.example/")
            val conn = URL(base + "api/cloud-app.php").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 12000
                conn.readTimeout = 15000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", "NetSpotApp/1.3 (Android)")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // For codes of 400 and above the body comes from errorStream, which can be null.
                // The text is then empty, the JSON is empty, and the message falls back to, for
                // example, "HTTP 500" with retryable false.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                // A 200 reply without success true also throws, carrying code 200.
                if (code != 200 || !json.optBoolean("success")) {
                    throw ApiException(json.optString("message", "HTTP $code"), json.has("success"), code)
                }
                return json
            } finally {
                // disconnect runs on both the return and the throw paths.
                conn.disconnect()
            }
        }
    }
}
