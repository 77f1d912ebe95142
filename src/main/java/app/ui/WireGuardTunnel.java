package app.ui;

import com.wireguard.android.backend.Tunnel;

import kotlin.jvm.internal.Intrinsics;

/** Tunnel with a fixed name; state changes are ignored. */
public final class WireGuardTunnel implements Tunnel {
    @Override
    public final String getName() {
        // The name is fixed, so every instance reports the same name.
        return "Hotlink";
    }

    @Override
    public final void onStateChange(Tunnel.State newState) {
        // State changes are ignored; only the non-null check runs.
        Intrinsics.checkNotNullParameter(newState, "newState");
    }
}
