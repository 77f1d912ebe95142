/*
 * Code 3 always ends in refreshUi whatever the result is, so a result that is neither a CloudState
 * nor a Failure still redraws without changing any state. Code 4 raises the update dialog only for
 * a published version that differs from 1.3.
 */
package tasks;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.ui.CloudState;

import com.rallarix.app.MainActivity;
import com.rallarix.app.R;
import com.rallarix.app.WatchService;

import kotlin.Result;

import org.json.JSONObject;

/** Hands a worker result to the activity on the main thread: the state (3) or the version check (4). */
public final class ResultRunnable implements Runnable {
    public final MainActivity activity;
    public final int code;
    public final Object result;

    public ResultRunnable(MainActivity activity, int code, Object result) {
        this.activity = activity;
        this.code = code;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (code) {
            case 3 -> {
                if (result instanceof CloudState state) {
                    activity.cloudState = state;
                    activity.setConnectionFailed(false);
                    // The service keeps the tunnel and the notification while there is time to use.
                    if ((state.endsAt != null || state.staffOwner != null) && !activity.phone.isHeldOff()) {
                        // If the service is already running, its onStartCommand clears stopped and
                        // polls at once.
                        activity.startService(new Intent(activity, WatchService.class));
                    }
                } else if (result instanceof Result.Failure) {
                    // cloudState is left as it was; only the failure flag changes.
                    activity.setConnectionFailed(true);
                }
                activity.refreshUi();
            }
            case 4 -> {
                JSONObject app = (JSONObject) result;
                // A null result gives an empty version, which the next line treats like the
                // current one, so nothing is shown.
                String version = app == null ? "" : app.optString("version");
                // The check is equality: 1.4 raises the dialog and 1.3 does not.
                if (version.isEmpty() || version.equals("1.3")) return;
                String url = app.optString("url");
                // The positive button opens the url from the same object in a viewing activity;
                // the negative button only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_title)
                        .setMessage(activity.getString(R.string.update_text, version))
                        .setPositiveButton(R.string.update_now, (dialog, which) ->
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                        .setNegativeButton(R.string.update_later, null)
                        .show();
            }
            default -> {}
        }
    }
}
