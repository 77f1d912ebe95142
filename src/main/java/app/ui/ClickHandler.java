/*
 * Single click listener that dispatches on an integer action code against a target object. Codes 0
 * to 12 treat the target as MainActivity: they refresh data, open the notices sheet, open the
 * router page, switch tabs, load the support or privacy pages, or copy the device ID. Any other
 * code treats the target as a Dialog and dismisses it. The notices sheet installs code 13 on its
 * own close button, so closing goes through that default branch. Every throwable from a branch is
 * rethrown unchanged.
 */
package app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarix.app.MainActivity;
import com.rallarix.app.R;

import java.text.DateFormat;
import java.util.Date;

import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClickHandler implements View.OnClickListener
{
    /**
     * A MainActivity for codes 0 to 12 and a Dialog for any other code; the cast in onClick
     * depends on this pairing.
     */
    public final Object target;
    public final int action;

    public ClickHandler(int action, Object target) {this.action = action; this.target = target;}  

    @Override 
    public final void onClick(View v) {
        // The try lets checked exceptions such as JSONException from getJSONObject leave onClick,
        // which View.OnClickListener cannot declare.
        try {
            Object target = this.target;
            switch (this.action) {
                case 0  -> {((MainActivity)target).refreshData(); }
                case 1  -> {
                    // Notices bottom sheet; everything shown is marked as seen afterwards.
                    MainActivity activity = (MainActivity) target;
                    JSONArray notices = activity.phone.loadNotices();
                    // Last time the sheet was opened, in epoch milliseconds. The default of 0 on
                    // the first open makes every notice with a positive "at" show as new.
                    long seenAt = activity.phone.prefs.getLong("notices_seen", 0L);
                    View sheet = LayoutInflater.from(activity).inflate(R.layout.sheet_notices, null);
                    ViewGroup list = sheet.findViewById(R.id.sheetList);
                    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    // An empty list still gets one note row, so the sheet never opens blank; the
                    // loop below then runs zero times.
                    if (notices.length() == 0) {
                        String empty = activity.getString(R.string.notices_empty);
                        list.addView(activity.makeNoteView(empty));
                    }
                    int count = notices.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject notice = notices.getJSONObject(i);
                        View item = LayoutInflater.from(activity).inflate(R.layout.item_notice, list, false);
                        ((TextView) item.findViewById(R.id.noticeTitle)).setText(notice.optString("title"));
                        ((TextView) item.findViewById(R.id.noticeText)).setText(notice.optString("text"));
                        ((TextView) item.findViewById(R.id.noticeTime))
                                .setText(format.format(new Date(notice.optLong("at"))));
                        // A notice counts as new only if its "at" is later than the last time the
                        // sheet was opened; a missing "at" reads as 0 and is never new.
                        item.findViewById(R.id.noticeNew).setVisibility(notice.optLong("at") > seenAt ? View.VISIBLE : View.GONE);
                        // The kind picks the icon, background and tint. "warn" gives a clock on
                        // gold and "over" a clock on blue. Any other kind, including a missing
                        // one, gives a wifi icon on green.
                        String kind = notice.optString("kind");
                        Triple<Integer, Integer, String> style;
                        if (Intrinsics.areEqual(kind, "warn")) {
                            style = new Triple<>(R.drawable.ic_clock, R.drawable.bg_icon_gold, "#8A6508");
                        } else if (Intrinsics.areEqual(kind, "over")) {
                            style = new Triple<>(R.drawable.ic_clock, R.drawable.bg_icon_blue, "#0D6EFD");
                        } else {
                            style = new Triple<>(R.drawable.ic_wifi, R.drawable.bg_icon_green, "#198754");
                        }
                        int iconRes = style.getFirst();
                        int backgroundRes = style.getSecond();
                        ImageView icon = item.findViewById(R.id.noticeIcon);
                        icon.setImageResource(iconRes);
                        icon.setBackgroundResource(backgroundRes);
                        icon.setImageTintList(ColorStateList.valueOf(Color.parseColor(style.getThird())));
                        list.addView(item);
                    }
                    Dialog dialog = new Dialog(activity);
                    dialog.setContentView(sheet);
                    // Code 13 matches no case, so it reaches default and dismisses this dialog.
                    sheet.findViewById(R.id.sheetClose).setOnClickListener(new ClickHandler(13, dialog));
                    Window window = dialog.getWindow();
                    // getWindow may return null, in which case the sheet shows with default window
                    // styling.
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Full width, height wraps the content, anchored at the bottom.
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.BOTTOM);
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        // Borrows the platform's input method window animation, so the sheet
                        // slides in from the bottom.
                        attributes.windowAnimations = android.R.style.Animation_InputMethod;
                        window.setAttributes(attributes);
                    }
                    // More than four notices caps the scroll area at 55% of screen height, for
                    // example 1100 px on a 2000 px display. Four or fewer let it wrap its content.
                    sheet.findViewById(R.id.sheetScroll).getLayoutParams().height = notices.length() > 4
                            ? (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55) : ViewGroup.LayoutParams.WRAP_CONTENT;
                    dialog.show();
                    // The seen time is written only after the dialog is shown and uses the current
                    // clock, so only notices stamped later count as new next time. updateBell runs
                    // after the new value is stored.
                    long now = System.currentTimeMillis();
                    activity.phone.prefs.edit().putLong("notices_seen", now).apply();
                    activity.updateBell();
                }
                // Codes 2, 3 and 6 all open the router page for resolveRouterId(). Codes 4 and 7
                // show tab 4, and codes 5, 9 and 11 show tab 2.
                case 2  -> {((MainActivity)target).openRouter(((MainActivity)target).resolveRouterId()); }
                case 3  -> {((MainActivity)target).openRouter(((MainActivity)target).resolveRouterId()); }
                case 4  -> {((MainActivity)target).showTab(4); }
                case 5  -> {((MainActivity)target).showTab(2); }
                case 6  -> {((MainActivity)target).openRouter(((MainActivity)target).resolveRouterId()); }
                case 7  -> {((MainActivity)target).showTab(4); }
                case 8  -> {((MainActivity)target).loadPage("support"); }
                case 9  -> {((MainActivity)target).showTab(2); }
                case 10 -> {((MainActivity)target).loadPage("privacy-policy"); }
                case 11 -> {((MainActivity)target).showTab(2); }
                case 12 -> {
                    MainActivity activity = (MainActivity) target;
                    CloudState state = activity.cloudState;
                    String deviceId;
                    // A missing state or device ID becomes an empty string, and an empty ID skips
                    // both the clipboard write and the toast.
                    if (state == null || (deviceId = state.deviceId) == null) {
                        deviceId = "";
                    }
                    if (deviceId.length() > 0) {
                        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                        // With no clipboard service the copy is skipped, but the toast below still
                        // shows.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("Hotspot ID", deviceId));
                        }
                        Toast.makeText(activity, activity.getString(R.string.me_device_copied), Toast.LENGTH_SHORT).show();
                    }
                }
                default -> {((Dialog)target).dismiss(); }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw statement only marks this path as ending.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as-is, without
        // being wrapped.
        throw (T) thrown;
    }
}
