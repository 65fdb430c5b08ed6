/*
 * Shows the page named in the intent in a WebView, with JavaScript on and the header text from the
 * intent as the title. After each page finishes, the client calls the page's loadVersion function
 * with the app version name. Links keep loading in the same WebView, and the title switches to
 * "Privacy Policy" for any URL containing privacy_policy. Back steps through the web history
 * first, and the menu entry that opened this screen is hidden.
 */
package org.selnolin.poultrymgr.activity;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import org.selnolin.poultrymgr.BuildConfig;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.utils.StringUtils;

public class WebViewActivity extends BaseNoButtonsActivity {

    public static final String HTML_FILE = "HTML_FILE";

    public static final String HTML_HEADER = "HTML_HEADER";

    public static final String REFERRER_MENU = "REFERRER_MENU";

    /**
     * Static, so it holds the value from the most recent launch; 0 means no menu item is hidden.
     */
    private static int referrerMenuID = 0;

    /**
     * Read from the application in onCreate; it is placed into the loadVersion call after every
     * page load.
     */
    private String version = "";

    private String title;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_webview);

        webView = findViewById(R.id.webview_display);

        referrerMenuID = getIntent().getIntExtra(REFERRER_MENU, 0);

        this.version = ((PoultryManagerApplication) this.getApplicationContext()).getAppVersionName();
        this.title = getIntent().getStringExtra(HTML_HEADER);
        setTitle(this.title);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(HTML_FILE));

        // Remote debugging of the page is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including ones reached by links. The version
                // goes inside a single-quoted JavaScript string.
                webView.loadUrl("javascript:loadVersion('" + version + "')");
            }

            // String-URL callback; the request-based one below applies the same title rule and
            // keeps loading in this view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The title follows the target: privacy policy pages get their own title, and any
                // other URL restores the launch title.
                if (StringUtils.notIsEmpty(url) && url.contains("privacy_policy")) {
                    setTitle("Privacy Policy");
                } else {
                    setTitle(title);
                }
                view.loadUrl(url);
                return false;
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (StringUtils.notIsEmpty(url) && url.contains("privacy_policy")) {
                    setTitle("Privacy Policy");
                } else {
                    setTitle(title);
                }
                view.loadUrl(url);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Steps back within the web history before leaving. The launch title is restored because
        // the privacy policy title may still be showing.
        if (webView.canGoBack()) {
            setTitle(title);
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Runs after super has inflated the main menu, so the referrer item can be found in it.
        hideReferrerMenu(menu);
        return true;
    }

    private void hideReferrerMenu(@NonNull Menu menu) {
        // Hides the entry that opened this screen, for example About while the about page is
        // showing, so it can't be reopened from itself.
        if (referrerMenuID != 0) {
            menu.findItem(referrerMenuID).setVisible(false);
        }
    }
}
