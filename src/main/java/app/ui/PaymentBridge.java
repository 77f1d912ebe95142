package app.ui;

import android.webkit.JavascriptInterface;

import com.rallarix.app.MainActivity;

/** JavaScript bridge through which the loaded page reports a completed payment. */
public final class PaymentBridge {
    public final MainActivity activity;

    public PaymentBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void paid() {
        // JavaScript interface calls arrive on a WebView background thread, so the work is posted
        // to the main thread.
        this.activity.mainHandler.post(new Loader(8, this.activity));
    }
}
