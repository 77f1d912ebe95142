/*
 * Handles a click whose payload type depends on mode. Mode 0 expects a String router id, records
 * it as pendingRouterId and opens that router. Any other mode expects a JSONObject and opens its
 * "url" in an external app.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rallarix.app.MainActivity;

import org.json.JSONObject;

/** A view click to perform: open a saved router (0) or open an external link (else). */
public final class OpenClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public OpenClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (this.mode) {
            case 0:
                String idArgument = (String) payload;
                // The id is stored before openRouter runs, so it is already set during that call.
                activity.pendingRouterId = idArgument;
                activity.openRouter(idArgument);
                break;
            default:
                JSONObject advert = (JSONObject) payload;
                try {
                    String urlString = advert.optString("url");
                    // Any failure, including a blank url or no app that can open it, is swallowed
                    // and the click does nothing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                } catch (Exception exception) {
                }
                break;
        }
    }
}
