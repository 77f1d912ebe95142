/*
 * Passes its fixed index to MainActivity.navigate on every click, so each instance binds one view
 * to one destination.
 */
package app.ui;

import android.view.View;

import com.rallarix.app.MainActivity;

public final class SelectClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public SelectClickListener(int index, MainActivity activity) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.activity.navigate(this.index);
    }
}
