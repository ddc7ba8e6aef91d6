/*
 * Loads the page given by the "url" extra in a WebView with JavaScript enabled, with the optional
 * "title" extra in the action bar. Once a page whose URL contains "order/success" finishes
 * loading, closing the screen returns RESULT_OK to the caller. A progress dialog is shown at start
 * and on each navigation, and dismissed when a page finishes or an SSL error occurs. Load errors
 * and SSL errors replace the content with a local error page. Back and toolbar up share
 * navigateBack, which steps back through the WebView history at most five times and then closes.
 */
package com.ralderex.aydym.v2.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.utils.Utils;
import com.yariksoffice.lingver.Lingver;

public class PaymentWebviewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog pd;

    /**
     * Back steps taken so far; only navigateBack raises it, and the success page sets it straight
     * to the limit.
     */
    private int pressCount;
    private final int maxPress = 5;
    /**
     * Becomes true only when a success page finishes loading, and decides whether RESULT_OK is set
     * on close.
     */
    private boolean isOperationDone = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (title!= null) {
                getSupportActionBar().setTitle(title);
            }
        }

        pressCount = 0;

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.setCancelable(true);
        pd.show();

        Utils.log("url is: " + url);

        webView = findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces whatever failed to load with the local error page.
                loadErrorPage(webView);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.log("onPageFinished: " + url);

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // A substring test, so the marker may appear anywhere in the URL.
                if (url.contains("order/success")) {
                    // Setting the count to the limit makes the next back close at once: pressCount
                    // 5 fails the < 5 test, so navigateBack finishes with RESULT_OK instead of
                    // going back.
                    PaymentWebviewActivity.this.pressCount = maxPress;
                    PaymentWebviewActivity.this.isOperationDone = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.log("override url: " + url);
                if (!isFinishing() && pd != null && !pd.isShowing()) {
                    pd.show();
                }

                // Returning false lets the WebView load the URL itself; only the dialog is shown.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Utils.log("https error");
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // The base implementation cancels the request, so the page does not load and the
                // error page is shown.
                super.onReceivedSslError(view, handler, error);
                loadErrorPage(webView);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.loadUrl(url);
    }

    private void navigateBack () {
        Utils.log("press count: " + pressCount);
        Utils.log("max_press count: " + maxPress);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // With enough history the first five backs each go back one page and the sixth closes;
        // when there is no history it closes at once.
        if (this.webView.canGoBack() && pressCount < maxPress) {
            this.webView.goBack();
            pressCount = pressCount + 1;
        } else {
            Utils.log("can not go back finishing");
            // Re-applies the app's chosen language to this activity before it closes.
            Lingver.getInstance().setLocale(PaymentWebviewActivity.this, Lingver.getInstance().getLanguage());
            if (isOperationDone) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                finish();
            }
        }
    }

    public void loadErrorPage(WebView webView) {
        Utils.log("load error page");
        if (webView != null) {
            // A centred body holding the localized error text.
            String errorMessage = "<html><body>" +
                    "<div style=\"position: relative; text-align:center; top: 50%; left: 50%; white-space: pre; transform: translate(-50%, -50%);\" >" +
                    "<strong>" + getString(R.string.error_page_desc) + "</strong>" +
                    "</div>" +
                    "</body>";

            String encodedHtml = errorMessage;

            // The page is first cleared with about:blank, then the HTML is loaded with no base
            // URL.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, encodedHtml, "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
