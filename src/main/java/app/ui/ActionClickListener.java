/*
 * Click handler for one session action button. Action 0 opens the router page for the state's
 * routerHid. Any other action toggles the tunnel: when it is up, the stop runs on the worker; when
 * it is down, a VPN session starts for the given CloudState.
 */
package app.ui;

import android.view.View;

import com.rallarix.app.MainActivity;

public final class ActionClickListener implements View.OnClickListener
{
    public final MainActivity activity;   
    public final CloudState state;
    public final int action;

    public ActionClickListener(MainActivity activity, CloudState state, int action)
        {this.action = action; this.activity = activity; this.state = state;}  

    @Override public final void onClick(View v) {
        if (action == 0) {
            activity.openRouter(state.routerHid);
            return;
        }
        // Connected: disconnect in the background; otherwise start a session for this state.
        if (activity.app.isTunnelUp()) {
            activity.phone.setHeldOff(true);
            // Loader task 1 stops the tunnel off the main thread, then posts task 6 through
            // mainHandler to refresh the UI.
            activity.worker.execute(new Loader(1, activity));
        } else {
            activity.phone.setHeldOff(false);
            activity.vpnPending = false;
            activity.startVpn(state);
        }
    }
}
