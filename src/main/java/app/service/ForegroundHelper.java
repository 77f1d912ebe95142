package app.service;

import android.app.Service;

public final class ForegroundHelper {
    /** Takes the service out of the foreground; flags as for Service.stopForeground. */
    public static void stop(Service service, int flags) {
        service.stopForeground(flags);
    }
}
