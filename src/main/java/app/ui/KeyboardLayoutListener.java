/*
 * Global layout listener that hides a panel while the soft keyboard is up and shows it again when
 * the keyboard goes away. On each layout pass it reads the visible window frame of content into
 * the shared Rect and compares the hidden part of the root view with 15% of its height. It changes
 * the panel visibility and the spacer's bottom padding only when the panel's state disagrees with
 * the result.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final View content;
    public final int keyboardPadding;
    public final View panel;     
    public final View spacer;
    /**
     * Overwritten on every callback rather than allocated anew.
     */
    public final Rect visibleFrame;

    public KeyboardLayoutListener(View content, Rect visibleFrame, View panel, View spacer, int padding)
    {this.content = content; this.visibleFrame = visibleFrame; this.panel = panel; this.spacer = spacer; this.keyboardPadding = padding;}  

    @Override public final void onGlobalLayout() {
        content.getWindowVisibleDisplayFrame(visibleFrame);
        // The keyboard counts as shown when it covers more than 15% of the root view.
        boolean keyboardShown = (content.getRootView().getHeight() - visibleFrame.bottom) > (content.getRootView().getHeight() * 0.15);
        // The condition is true when the panel is visible while the keyboard is shown, or gone
        // while it is hidden. Matching states skip the update, so repeated layout passes change
        // nothing.
        if (panel.getVisibility() != View.GONE == keyboardShown) {
            panel.setVisibility(keyboardShown ? View.GONE : View.VISIBLE);
            // The spacer padding drops to 0 with the keyboard up and returns to keyboardPadding
            // when it goes down.
            int sizeNow = keyboardShown ? 0 : keyboardPadding;
            spacer.setPadding(0, 0, 0, sizeNow);
        }
    }
}
