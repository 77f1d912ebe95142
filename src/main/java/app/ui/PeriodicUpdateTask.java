package app.ui;

import com.rallarix.app.MainActivity;

/** A repeating tick: updates the ring (0) or starts a sync (else). */
public final class PeriodicUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PeriodicUpdateTask(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.updateRing();
                // Reposts itself every second, so the ring keeps updating until this task is
                // removed from the handler.
                activity.mainHandler.postDelayed(this, 1000L);
                break;
            default:
                activity.refreshData();
                // Syncs every 3 s while the clock is before fastSyncUntil, then every 10 s.
                activity.mainHandler.postDelayed(this, System.currentTimeMillis() < activity.fastSyncUntil ? 3000L : 10000L);
                break;
        }
    }
}
