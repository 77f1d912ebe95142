/*
 * Runs the service's polling loop. The non-zero mode runs on the main handler: it drops any
 * scheduled poll and, unless the service has stopped, runs mode 0 on the worker. Mode 0 fetches
 * the phone's state, starts or stops the tunnel, and posts status notifications and one-time
 * alerts. It then hands a delay to WatchTick on the main handler, which either schedules the next
 * poll or stops the service when the delay is -1. The prefs keys last_ends, warned_for and
 * over_for hold the end time a session had, so each alert fires once per session.
 */
package app.ui;

import android.content.SharedPreferences;
import android.net.VpnService;

import com.rallarix.app.R;
import com.rallarix.app.WatchService;
import com.rallarix.app.WhApp;

import java.text.DateFormat;
import java.util.Date;

/**
 * A poll cycle: fetches this phone's session state and schedules the next poll (0),
 * or cancels the pending poll and starts a new one on the worker (else).
 */
public final class WatchTask implements Runnable {
    public final int mode;
    public final WatchService service;

    public WatchTask(WatchService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        WatchService service = this.service;
        switch (this.mode) {
            case 0:
                // State stays null when the fetch throws, which selects the waiting branch below.
                CloudState state = null;
                try {
                    state = service.getPhone().ensureRegistered();
                    // failedPolls counts consecutive failed fetches and resets on the first success.
                    service.failedPolls = 0;
                } catch (Exception e) {
                    service.failedPolls = service.failedPolls + 1;
                }
                boolean hasTunnel = service.getApp().isTunnelUp();
                long nextDelayMs = 60000;
                if (state == null) {
                    String noteWaiting = service.getString(R.string.notif_waiting);
                    service.postNotification(service.buildStatusNotification(noteWaiting, null));
                    // After a failure, polling continues every 60 s while the tunnel is up or
                    // fewer than 10 consecutive fetches have failed. For example, the 10th failure
                    // in a row with no tunnel gives -1, and the service stops.
                    if (hasTunnel || service.failedPolls < 10) {
                        nextDelayMs = 60000;
                    } else {
                        nextDelayMs = -1;
                    }
                } else {
                    String staffOwner = state.staffOwner;
                    int minutesRemaining = state.minutesLeft;
                    Long sessionEndsAt = state.endsAt;
                    SharedPreferences preferences = service.getPhone().prefs;
                    // The one-shot flag is cleared at once so it acts on a single poll. If the
                    // tunnel was up, it is stopped, and the branches below may start it again for
                    // the current state.
                    boolean resetIdentity = preferences.getBoolean("new_identity", false);
                    if (resetIdentity) {
                        preferences.edit().putBoolean("new_identity", false).apply();
                    }
                    if (resetIdentity && hasTunnel) {
                        try {
                            service.getApp().stopTunnel();
                        } catch (Exception e1) {
                        }
                        hasTunnel = false;
                    }
                    if (sessionEndsAt != null) {
                        // The end time is saved so that, once the session is gone, the over alert
                        // can tell whether it already fired for this session.
                        service.getPhone().prefs.edit().putLong("last_ends", sessionEndsAt).apply();
                        if (!hasTunnel) {
                            // The tunnel starts only when the phone is not held off and
                            // VpnService.prepare returns null, which means VPN permission is
                            // already granted. If the start throws, hasTunnel stays false and the
                            // off notification is shown.
                            if (!service.getPhone().isHeldOff() && VpnService.prepare(service) == null) {
                                try {
                                    WhApp app = service.getApp();
                                    app.startTunnel(service.getPhone(), state);
                                    hasTunnel = true;
                                } catch (Exception e2) {
                                }
                            }
                        }
                        if (hasTunnel) {
                            // endsAt is in seconds, so it is multiplied by 1000.
                            String endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(sessionEndsAt * 1000));
                            String noteOn = service.getString(R.string.on_until, endTime);
                            String noteLeft = service.getString(R.string.on_left, minutesRemaining, state.router);
                            service.postNotification(service.buildStatusNotification(noteOn, noteLeft));
                        } else {
                            String noteOff;
                            if (service.getPhone().isHeldOff()) {
                                noteOff = service.getString(R.string.off_now);
                            } else {
                                noteOff = service.getString(R.string.notif_open_to_switch);
                            }
                            service.postNotification(service.buildStatusNotification(noteOff, null));
                        }
                        // warned_for records the end time that was warned about, so the alert
                        // appears once per session even though later polls also see 5 minutes or
                        // fewer.
                        if (minutesRemaining <= 5) {
                            long warnedForId = service.getPhone().prefs.getLong("warned_for", 0L);
                            if (warnedForId != sessionEndsAt) {
                                service.getPhone().prefs.edit().putLong("warned_for", sessionEndsAt).apply();
                                String warnTitle = service.getString(R.string.warn_title);
                                String warnText = service.getString(R.string.warn_text);
                                service.showAlert(warnTitle, 2, warnText);
                            }
                        }
                        // Near the end, polls come every 15 s so the ending is caught promptly.
                        // For example, 6 minutes left gives 15 s and 7 minutes gives 60 s.
                        if (minutesRemaining <= 6) {
                            nextDelayMs = 15000;
                        } else {
                            nextDelayMs = 60000;
                        }
                    } else if (staffOwner != null) {
                        if (!hasTunnel) {
                            if (!service.getPhone().isHeldOff() && VpnService.prepare(service) == null) {
                                try {
                                    WhApp app = service.getApp();
                                    app.startTunnel(service.getPhone(), state);
                                    hasTunnel = true;
                                } catch (Exception e3) {
                                }
                            }
                        }
                        String staffNote;
                        if (hasTunnel) {
                            staffNote = service.getString(R.string.staff_on, staffOwner);
                        } else {
                            if (service.getPhone().isHeldOff()) {
                                staffNote = service.getString(R.string.off_now);
                            } else {
                                staffNote = service.getString(R.string.notif_open_to_switch);
                            }
                        }
                        service.postNotification(service.buildStatusNotification(staffNote, null));
                        nextDelayMs = 300000;
                    } else {
                        // With no session and no staff owner, the over alert fires once for the
                        // last saved end time. over_for then holds that value, and 0 means no
                        // session was ever seen.
                        long endedForId = service.getPhone().prefs.getLong("last_ends", 0L);
                        if (endedForId != 0) {
                            if (service.getPhone().prefs.getLong("over_for", 0L) != endedForId) {
                                service.getPhone().prefs.edit().putLong("over_for", endedForId).apply();
                                String overTitle = service.getString(R.string.over_title);
                                String overText = service.getString(R.string.over_text);
                                service.showAlert(overTitle, 3, overText);
                            }
                        }
                        // Without a running tunnel with garden set, any tunnel is stopped and -1
                        // stops the service. Otherwise the tunnel is kept, the no-package note is
                        // shown, and polling continues every 60 s.
                        if (!hasTunnel || !state.garden) {
                            if (hasTunnel) {
                                try {
                                    service.getApp().stopTunnel();
                                } catch (Exception e4) {
                                }
                            }
                            nextDelayMs = -1;
                        } else {
                            String noPackage = service.getString(R.string.no_package);
                            String overGarden = service.getString(R.string.time_over_garden);
                            service.postNotification(service.buildStatusNotification(noPackage, overGarden));
                            nextDelayMs = 60000;
                        }
                    }
                }
                // Scheduling is posted to the main handler because this mode runs on the worker.
                service.mainHandler.post(new WatchTick(nextDelayMs, service));
                break;
            default:
                // Removing the scheduled poll first keeps it from running alongside the one
                // started here.
                service.mainHandler.removeCallbacks(service.pollTask);
                if (!service.stopped) {
                    service.worker.execute(new WatchTask(service, 0));
                }
                break;
        }
    }
}
