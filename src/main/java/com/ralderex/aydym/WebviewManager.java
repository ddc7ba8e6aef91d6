/*
 * An activity that shows one web page, with its title and address taken from the launching
 * intent's "pageTitle" and "webUrl" extras, in a WebView under a toolbar with an up arrow.
 * onCreate sets up the views and calls loadWebComContent, which configures the WebView and
 * installs MyWebViewClient. That client hides the progress bar when a page ends, swaps in an error
 * message when a load fails, and sends http(s), tel: and mailto: links out of the WebView. Leaving
 * by back or up reapplies the stored Lingver language before finishing.
 */
package com.ralderex.aydym;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.yariksoffice.lingver.Lingver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebviewManager extends AppCompatActivity {

    private WebView myBrowser;
    /**
     * Holds null when the intent carries no "webUrl" extra, because getStringExtra returns null
     * for a missing key.
     */
    private String MAIN_URL;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_content);
        String titleText = getIntent().getStringExtra("pageTitle");
        MAIN_URL = getIntent().getStringExtra("webUrl");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(titleText);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);
        myBrowser = findViewById(R.id.webview1);
        loadWebComContent();
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the link itself. Links of any other
            // scheme, or a null url, return false, so they load inside the page.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url != null && url.startsWith("tel:")) {
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url != null && url.startsWith("mailto:")) {
                handleMailToLink(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            // The progress bar is hidden first, so the error message is not covered by a spinner
            // that onPageFinished may never clear.
            loadErrorPage();
        }
    }

    @Override
    public void onBackPressed() {
        // The Lingver language is reapplied to this activity before it closes.
        Lingver.getInstance().setLocale(WebviewManager.this, Lingver.getInstance().getLanguage());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //action bar actions go here
        if (item.getItemId() == android.R.id.home) {
            Lingver.getInstance().setLocale(WebviewManager.this, Lingver.getInstance().getLanguage());
            finish();
        }
        // The super call runs even after finish(), so the base class still sees every menu item.
        return super.onOptionsItemSelected(item);
    }

    private void loadWebComContent() {
        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.getSettings().setBuiltInZoomControls(true);
        myBrowser.getSettings().setDisplayZoomControls(false);
        // The client is set before loadUrl, so the first load's finish and error callbacks reach
        // MyWebViewClient.
        myBrowser.setWebViewClient(new MyWebViewClient());
        myBrowser.loadUrl(MAIN_URL);
        myBrowser.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    public void loadErrorPage() {
        if (myBrowser != null) {
            String html_error = "<html><body><div style=\"position: relative; text-align:center; " +
                    "top: 50%; left: 50%; white-space: pre; transform: translate(-50%, -50%);\" >" +
                    "<strong>" + getString(R.string.error_page_desc) + "</strong></div></body>";
            // about:blank is loaded first to drop the failed page. The error HTML is then loaded
            // with a null base URL.
            myBrowser.loadUrl("about:blank");
            myBrowser.loadDataWithBaseURL(null, html_error, "text/html", "UTF-8", null);
            myBrowser.invalidate();
        }
    }

    // Builds an e-mail intent from the recipients and fields of a mailto: link
    protected void handleMailToLink(String url) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        String emailCC = null;
        String emailBCC = null;
        String emailSubject = null;
        String emailBody = null;
        String emailId = url.split("[:?]", -1)[1];
        if (!TextUtils.isEmpty(emailId)) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailId.split(";"));
        }
        // cc counts only right after '?' or '&', so "bcc=" is not mistaken for it.
        if (url.contains("?cc=") || url.contains("&cc=")) {
            emailCC = url.split("[?&]cc=", -1)[1];
            if (!TextUtils.isEmpty(emailCC)) {
                emailCC = emailCC.split("&")[0];
                emailIntent.putExtra(Intent.EXTRA_CC, emailCC.split(";"));
            }
        }
        if (url.contains("bcc=")) {
            emailBCC = url.split("bcc=", -1)[1];
            if (!TextUtils.isEmpty(emailBCC)) {
                emailBCC = emailBCC.split("&")[0];
                emailIntent.putExtra(Intent.EXTRA_BCC, emailBCC.split(";"));
            }
        }
        if (url.contains("subject=")) {
            emailSubject = url.split("subject=", -1)[1];
            if (!TextUtils.isEmpty(emailSubject)) {
                emailSubject = emailSubject.split("&")[0];
                try {
                    // This turns escapes such as "%20" or '+' into spaces. On a malformed escape
                    // the exception is caught and the raw text is used.
                    emailSubject = URLDecoder.decode(emailSubject, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            }
        }
        if (url.contains("body=")) {
            emailBody = url.split("body=", -1)[1];
            if (!TextUtils.isEmpty(emailBody)) {
                emailBody = emailBody.split("&")[0];
                try {
                    emailBody = URLDecoder.decode(emailBody, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }
        }
        // The e-mail app is started only when the link named a recipient. resolveActivity checks
        // that some app can handle the intent, and a toast is shown when none can.
        if (!TextUtils.isEmpty(emailId)) {
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            } else {
                Toast.makeText(this, "No email client found.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
