/*
 * Stand-in for the engine server (api/cloud-app.php, a billing back end that can't be had here):
 * a plain HTTP server on loopback that answers register, status, nearby, history and version from
 * engine-data.json and the devices it keeps in memory; an unknown token gets 404. It sells nothing
 * by itself: only a test's or a try's own call to sell or grantStaff gives a device time.
 */
package enginestub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class EngineServer {
    private class Device(val id: String, val name: String, val address: String) {
        var publicKey = ""
        var place: JSONObject? = null
        var pack: JSONObject? = null
        var last: JSONObject? = null
        var staff: JSONObject? = null
        var endsAt = 0L
        var garden = false
        val history = JSONArray()
    }

    private val data = JSONObject(EngineServer::class.java.getResource("engine-data.json")!!.readText())
    private val serverKey = KeyPair().publicKey.toBase64()
    private val devices = HashMap<String, Device>()
    private lateinit var server: HttpServer

    /** Starts on a free loopback port and returns the base URL to set as engine.url. */
    fun start(): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/cloud-app.php", ::handle)
        server.start()
        return "http://127.0.0.1:" + server.address.port + "/"
    }

    fun stop() = server.stop(0)

    @Synchronized fun knows(token: String) = devices.containsKey(token)

    @Synchronized fun publicKeyOf(token: String) = devices.getValue(token).publicKey

    /** Forgets a device, as the engine does with an identity it no longer accepts. */
    @Synchronized fun forget(token: String) { devices.remove(token) }

    /** Sells the package with this label at the router: it runs from now for its hours. */
    @Synchronized fun sell(token: String, hid: String, label: String) {
        val d = devices.getValue(token)
        val place = place(hid)
        val packs = place.getJSONArray("packages")
        val p = (0 until packs.length()).map { packs.getJSONObject(it) }.first { it.getString("label") == label }
        d.place = place
        d.pack = p
        d.endsAt = now() + p.getLong("hours") * 3600
        d.garden = false
        d.last = JSONObject().put("router", place.getString("name")).put("label", label)
            .put("price", p.getDouble("price")).put("hours", p.getDouble("hours"))
        d.history.put(JSONObject().put("label", label).put("router", place.getString("name"))
            .put("price", p.getDouble("price")).put("at", now()))
    }

    /** Moves the end of the running package to this many minutes from now (0 ends it). */
    @Synchronized fun endIn(token: String, minutes: Int) { devices.getValue(token).endsAt = now() + minutes * 60L }

    /** Staff access at the owner's place, until taken back with a null owner. */
    @Synchronized fun grantStaff(token: String, owner: String?, speed: Double) {
        devices.getValue(token).staff = owner?.let { JSONObject().put("owner", it).put("speed", speed) }
    }

    /** Names a new app version in the version check's answer. */
    @Synchronized fun publish(version: String) { data.getJSONObject("app").put("version", version) }

    private fun handle(exchange: HttpExchange) {
        var code = 200
        val reply = try {
            answer(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                ?: JSONObject().put("success", false).put("message", "unknown device").also { code = 404 }
        } catch (e: Exception) {
            code = 400
            JSONObject().put("success", false).put("message", e.message.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized private fun answer(body: JSONObject): JSONObject? {
        val action = body.getString("action")
        val token = body.getString("token")
        if (action == "version") return ok().put("app", data.getJSONObject("app"))
        if (action == "register") {
            val d = devices.getOrPut(token) {
                val id = UUID.randomUUID().toString()
                val subnet = data.getJSONObject("tunnel").getString("subnet")
                Device(id, "Phone " + id.take(4).uppercase(), subnet + (devices.size + 2) + "/32")
            }
            d.publicKey = body.getString("public_key")
            return state(d).put("name", d.name)
        }
        val d = devices[token] ?: return null
        return when (action) {
            "status" -> state(d)
            "nearby" -> {
                val all = data.getJSONArray("places")
                val places = JSONArray()
                for (i in 0 until all.length()) places.put(JSONObject(all.getJSONObject(i).toString()).apply { remove("packages") })
                ok().put("places", places)
            }
            "history" -> {
                state(d)
                val items = JSONArray()
                val n = d.history.length()
                for (i in n - 1 downTo 0) {
                    items.put(JSONObject(d.history.getJSONObject(i).toString()).put("running", i == n - 1 && d.pack != null))
                }
                ok().put("items", items)
            }
            else -> throw IllegalArgumentException("unknown action $action")
        }
    }

    private fun state(d: Device): JSONObject {
        if (d.pack != null && now() >= d.endsAt) {
            d.pack = null
            d.garden = true
        }
        val t = data.getJSONObject("tunnel")
        val r = ok().put("device_id", d.id).put("garden", d.garden).put("portal", data.getString("portal"))
            .put("tunnel", JSONObject().put("address", d.address).put("dns", t.getString("dns"))
                .put("server_key", serverKey).put("endpoint", t.getString("endpoint")).put("port", t.getInt("port")))
            .put("last_router_hid", d.place?.getString("hid") ?: JSONObject.NULL)
        d.last?.let { r.put("last", it) }
        d.staff?.let { r.put("staff", it) }
        val pack = d.pack ?: return r
        val place = d.place!!
        r.put("package", JSONObject().put("ends_at", d.endsAt).put("minutes_left", (d.endsAt - now() + 59) / 60)
            .put("total_minutes", pack.getInt("hours") * 60).put("label", pack.getString("label"))
            .put("speed", pack.getDouble("speed")).put("router", place.getString("name"))
            .put("router_hid", place.getString("hid")))
        return r
    }

    private fun place(hid: String): JSONObject {
        val all = data.getJSONArray("places")
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("hid") == hid }
    }

    private fun ok() = JSONObject().put("success", true)

    private fun now() = System.currentTimeMillis() / 1000
}
