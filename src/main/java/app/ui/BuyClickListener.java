/*
 * Click handler for a buy button. It reloads the buy page for the same number of hours only when
 * ref is present and the state holds a previous purchase with a label, a price above 0.0 and hours
 * above 0.0. Otherwise it opens the router page for ref.
 */
package app.ui;

import android.net.Uri;
import android.view.View;

import com.rallarix.app.MainActivity;

import java.util.Locale;

public final class BuyClickListener implements View.OnClickListener
{
    public final MainActivity activity;   
    public final CloudState state;
    public final String ref;

    public BuyClickListener(String ref, CloudState state, MainActivity activity)
        {this.ref = ref; this.state = state; this.activity = activity;}  

    @Override public final void onClick(View v) {
        if (ref!= null && state.lastLabel != null && state.lastPrice > 0.0 && state.lastHours > 0.0) {
            // Whole hours print without a decimal part, so 2.0 becomes "2", while 1.5 stays "1.5".
            String lastHours = (state.lastHours == Math.floor(state.lastHours)) ? String.valueOf((long)state.lastHours) : String.valueOf(state.lastHours);
            activity.loadPage("buy?r=" + Uri.encode(ref) + "&hours=" + String.format(Locale.US, "%s", lastHours));
        } else 
            activity.openRouter(ref);
    }
}
