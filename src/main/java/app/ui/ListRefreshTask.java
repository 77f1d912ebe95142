/*
 * Posted with a finished fetch to redraw one of two lists. The constructor's parameter order picks
 * the mode: (activity, array) gives wallet history, and (array, activity) gives nearby places.
 * History mode stops the wallet spinner and rebuilds the history list from scratch, one inflated
 * row per entry. Nearby mode stores the array on the activity, then refills both the full list and
 * the home preview. A JSONException from reading entries is rethrown unchecked.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallarix.app.MainActivity;
import com.rallarix.app.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A posted refresh task: renders the wallet history (0) or the nearby list (else). */
public final class ListRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONArray items;

    /**
     * Mode 0 (history). Only the argument order separates this constructor from the one below.
     */
    public ListRefreshTask(MainActivity activity, JSONArray historyItems) {
        this.mode = 0;
        this.activity = activity;
        this.items = historyItems;
    }

    public ListRefreshTask(JSONArray nearbyItems, MainActivity activity) {
        this.mode = 1;
        this.items = nearbyItems;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            MainActivity activity = this.activity;
            JSONArray items = this.items;
            switch (this.mode) {
                case 0:
                    ((SwipeRefreshLayout) activity.findViewById(R.id.pageWallet)).setRefreshing(false);
                    // A null list means the fetch failed: it shows the no-connection note instead
                    // of the empty-history note.
                    boolean failed = items == null;
                    if (items == null) {
                        items = new JSONArray();
                    }
                    LinearLayout list = activity.findViewById(R.id.historyList);
                    // Clearing first keeps repeated refreshes from stacking copies of the same
                    // rows.
                    list.removeAllViews();
                    if (items.length() == 0) {
                        String noteString = activity.getString(failed ? R.string.no_connection : R.string.history_empty);
                        list.addView(activity.makeNoteView(noteString));
                    } else {
                        LayoutInflater history = LayoutInflater.from(activity);
                        // One formatter is built before the loop and shared by all rows.
                        DateFormat stamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        int length = items.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject entry = items.getJSONObject(index);
                            View row = history.inflate(R.layout.item_history, list, false);
                            double price = entry.optDouble("price");
                            ((TextView) row.findViewById(R.id.histTitle)).setText(entry.optString("label"));
                            TextView histSub = row.findViewById(R.id.histSub);
                            String histRouter = entry.optString("router");
                            String histWhen;
                            // A running entry shows the running label instead of a timestamp.
                            if (entry.optBoolean("running")) {
                                histWhen = activity.getString(R.string.history_running);
                            } else {
                                // "at" is in seconds, so it is multiplied by 1000 to get the
                                // milliseconds that Date expects.
                                histWhen = stamp.format(new Date(entry.optLong("at") * 1000));
                            }
                            // The subtitle joins router and time with a middle dot, for example
                            // "routerA · running".
                            histSub.setText(histRouter + " · " + histWhen);
                            TextView histPrice = row.findViewById(R.id.histPrice);
                            String histPriceText;
                            // A positive price, for example 500, shows as the formatted amount
                            // followed by " TZS". Zero or below shows the free label, and the
                            // check below also swaps in the gold gift icon.
                            if (price > 0) {
                                histPriceText = MainActivity.formatPrice(price) + " TZS";
                            } else {
                                histPriceText = activity.getString(R.string.history_free);
                            }
                            histPrice.setText(histPriceText);
                            if (price <= 0) {
                                ImageView histIcon = row.findViewById(R.id.histIcon);
                                histIcon.setBackgroundResource(R.drawable.bg_icon_gold);
                                histIcon.setImageResource(R.drawable.ic_gift);
                                histIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#8A6508")));
                            }
                            // Dividers go only between rows, so none sits above the first; each is
                            // 1 pixel high.
                            if (index > 0) {
                                View divider = new View(activity);
                                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                divider.setBackgroundColor(Color.parseColor("#EEF2F6"));
                                list.addView(divider);
                            }
                            list.addView(row);
                        }
                    }
                    break;
                default:
                    // A null array means the fetch failed, so the previous nearbyPlaces are kept
                    // and redrawn rather than cleared.
                    if (items != null) {
                        activity.nearbyPlaces = items;
                    }
                    ((SwipeRefreshLayout) activity.findViewById(R.id.pageNearby)).setRefreshing(false);
                    LinearLayout nearbyFull = activity.findViewById(R.id.nearbyList);
                    // The full list receives the whole count and the home preview a fixed 2. Both
                    // read activity.nearbyPlaces, so this runs after the assignment above.
                    activity.fillNearby(nearbyFull, activity.nearbyPlaces.length());
                    LinearLayout nearbyHome = activity.findViewById(R.id.homeNearby);
                    activity.fillNearby(nearbyHome, 2);
                    break;
            }
        } catch (JSONException e) {
            // The method is written as a throw so the compiler treats it as ending here.
            // sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of generic erasure the cast to T is not checked at runtime, so the original
        // JSONException propagates unchanged and undeclared.
        throw (T) thrown;
    }
}
