/*
 * Decides where each navigation in the WebView goes and what replaces a page that fails to load.
 * The WebView asks shouldOverrideUrlLoading before following a link: returning false lets it load
 * in place, returning true means the client has handled it. onReceivedError swaps a failed page
 * for an inline HTML notice whose button reloads the same address.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallarix.app.MainActivity;
import com.rallarix.app.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps http(s) links on the given host inside the WebView and hands every other
 * link to an external app. A failed main-frame load shows an offline page with a retry link.
 */
public final class HotspotWebViewClient extends WebViewClient {
    public final String host;
    public final MainActivity activity;

    public HotspotWebViewClient(String host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Failures of images, scripts or frames are ignored, so only a failed top-level page is
        // replaced.
        if (!request.isForMainFrame()) return;

        String url = request.getUrl().toString();
        // The URL goes into a single-quoted href attribute, so an apostrophe is percent-encoded to
        // keep it from closing the attribute early.
        String retryUrl = url.replace("'", "%27");
        String page = "<html><head><meta name='viewport' content='width=device-width'></head>"
                + "<body style='margin:0;font-family:sans-serif;background:#F4F7FB;color:#0A2C3D;"
                + "display:flex;align-items:center;justify-content:center;height:80vh'>"
                + "<div style='text-align:center;padding:24px'>"
                + "<p style='font-size:17px;line-height:1.5'>"
                + TextUtils.htmlEncode(activity.getString(R.string.no_connection))
                + "</p><a href='" + retryUrl + "' style='display:inline-block;margin-top:12px;"
                + "padding:14px 28px;border-radius:16px;background:#0D6EFD;color:#fff;"
                + "font-weight:bold;text-decoration:none'>"
                + TextUtils.htmlEncode(activity.getString(R.string.try_again))
                + "</a></div></body></html>";
        // The last argument is the history URL, so the notice is recorded under the address that
        // failed rather than under the base URL.
        view.loadDataWithBaseURL("https://engine.example/", page, "text/html", "UTF-8", request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        // Both host and scheme must match. For example, an https link on the configured host stays
        // in the WebView, while a tel: or mailto: link, or an http link to another host, goes
        // outside.
        boolean isPortal = Intrinsics.areEqual(url.getHost(), host)
                && (Intrinsics.areEqual(url.getScheme(), "http") || Intrinsics.areEqual(url.getScheme(), "https"));
        if (!isPortal) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (Exception e) {
                // no app can handle the link
            }
            // True is returned even when no app accepted the intent, so the WebView never tries to
            // load such a link itself.
            return true;
        }
        return false;
    }
}
