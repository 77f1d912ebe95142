package com.rallarix.app

import android.app.Application

import app.rallarix.EngineClient
import app.ui.CloudState
import app.ui.WireGuardTunnel

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

/** The app process: owns the one WireGuard tunnel and the backend that runs it. */
class WhApp : Application() {
    private val tunnel = WireGuardTunnel()
    private val backend by lazy { GoBackend(this) }

    fun isTunnelUp(): Boolean = backend.getState(tunnel) == Tunnel.State.UP

    /** Brings the tunnel up with this device's key and the engine's peer from [s]. */
    fun startTunnel(phone: EngineClient, s: CloudState) {
        val config = Config.Builder()
            .setInterface(
                Interface.Builder()
                    .parseAddresses(s.address)
                    .parseDnsServers(s.dns)
                    .setKeyPair(phone.getKeyPair())
                    .build()
            )
            .addPeer(
                Peer.Builder()
                    .parsePublicKey(s.serverKey)
                    .parseEndpoint(s.endpoint + ":" + s.port)
                    .parseAllowedIPs("0.0.0.0/0, ::/0")
                    .build()
            )
            .build()
        backend.setState(tunnel, Tunnel.State.UP, config)
    }

    fun stopTunnel() {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }
}
