/*
 * Sets the app-wide locale through MainActivity.setAppLocale on each click, passing "sw" for mode
 * 0 and "en" for any other mode value.
 */
package app.ui;

import android.view.View;

import com.rallarix.app.MainActivity;

/** A language pick: Swahili (0) or English (else). */
public final class LanguageClickListener implements View.OnClickListener {
    public final int mode;

    public LanguageClickListener(int mode, MainActivity activity) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.setAppLocale("sw");
                break;
            default:
                MainActivity.setAppLocale("en");
                break;
        }
    }
}
