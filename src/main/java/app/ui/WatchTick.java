/*
 * Runs on the main handler with the delay that WatchTask computed. A negative delay marks the
 * service stopped, removes its foreground notification and stops it. Otherwise the poll task is
 * scheduled after delayMs, unless the service has already stopped.
 */
package app.ui;

import android.app.Service;

import app.service.ForegroundHelper;

import com.rallarix.app.WatchService;

/** Schedules the next poll, or stops the service when the delay is negative. */
public final class WatchTick implements Runnable {
    public final long delayMs;
    public final WatchService service;

    public WatchTick(long delayMs, WatchService service) {
        this.delayMs = delayMs;
        this.service = service;
    }

    @Override
    public final void run() {
        long delayMs = this.delayMs;
        WatchService service = this.service;
        if (delayMs < 0) {
            // The flag is set first, so any later WatchTask or WatchTick starts no new poll.
            service.stopped = true;
            ForegroundHelper.stop(service, Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        } else if (!service.stopped) {
            service.mainHandler.postDelayed(service.pollTask, delayMs);
        }
    }
}
