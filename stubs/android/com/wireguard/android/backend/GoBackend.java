/*
 * Stand-in for the VPN device (WireGuard's GoBackend), which loads the native libwg-go and a
 * VpnService that only a phone has. It keeps each tunnel's state and config, refuses UP without a
 * config and tells the tunnel of each change; no packets are moved.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Map<String, Config> running = new HashMap<>();

    public GoBackend(Context context) {
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return new HashSet<>(running.keySet());
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return Tunnel.State.of(running.containsKey(tunnel.getName()));
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            running.put(tunnel.getName(), config);
        } else {
            running.remove(tunnel.getName());
        }
        if (state != current) tunnel.onStateChange(state);
        return state;
    }
}
