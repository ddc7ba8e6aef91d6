/*
 * Checks the in-app browser that banners and notification taps open, the WebviewManager activity.
 * It loads the page into its WebView, and its WebViewClient hands each link to another app by
 * starting an intent. The main test finds the banner in Home's slider and reads the links in the
 * served HTML. It then registers a mail app in Robolectric's package manager, passes each link to
 * shouldOverrideUrlLoading and collects the started intents in order. One test starts the activity
 * on its own to cover the missing mail app, cc and bcc parsing, links the WebView keeps and the
 * error page. Another launches the app with notification extras and follows it over Home to the
 * browser.
 */
package com.ralderex.aydym.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.aydym.databinding.ItemMainBannerBinding;
import com.smarteist.autoimageslider.SliderView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A banner's web page: the page opens in the app and its links go to the apps that take them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebPagesTest {

    /**
     * Runs once before any test, so the whole class shares one running server.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /** The page of the slider that shows a banner of the given type, once the banners have loaded. */
    static View bannerPage(Activity home, String type) {
        // Row 0 of Home's list holds the image slider; its first child is the pager, whose
        // children are banner pages bound through ItemMainBannerBinding.
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        SliderView slider = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageSliderMain);
        ViewGroup pager = (ViewGroup) slider.getChildAt(0);
        View[] page = new View[1];
        // Each poll scans the pages built so far for an item of the wanted type. If none matches,
        // it moves the slider one page on so that more pages get bound. After 10000 ms it gives up
        // and the method returns null.
        AppRunner.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ItemMainBannerBinding b = DataBindingUtil.getBinding(pager.getChildAt(i));
                // Pages not yet bound to an item are skipped, and if several match, the last one
                // scanned wins.
                if (b.getItem() != null && type.equals(b.getItem().getType())) page[0] = pager.getChildAt(i);
            }
            if (page[0] == null) slider.setCurrentPagePosition(slider.getCurrentPagePosition() + 1);
            return page[0] != null;
        }, 10000);
        return page[0];
    }

    /** The phone has an e-mail app. */
    static void addMailApp(Activity a) {
        // Declares a compose activity whose filter takes ACTION_SENDTO with mailto data in the
        // default category, so implicit mailto intents resolve to it.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        // addActivityIfNotPresent keeps repeat calls from adding the activity twice.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
    }

    static List<String> links(String page) {
        List<String> links = new ArrayList<>();
        // Captures every double-quoted href value in page order; turning &amp; back into & makes
        // a?x=1&amp;y=2 the same link a?x=1&y=2 the browser would follow.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (m.find()) links.add(m.group(1).replace("&amp;", "&"));
        return links;
    }

    @Test
    public void bannerPageOpensAndHandsItsLinksOn() throws Exception {
        Activity home = Account.home();
        // The WEBVIEW_DETAIL banner opens WebviewManager with its page URL and toolbar title.
        bannerPage(home, "WEBVIEW_DETAIL").performClick();
        Activity browser = AppRunner.follow(home, 5000);
        assertEquals(WebviewManager.class, browser.getClass());
        assertEquals("Habarlar", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle().toString());
        WebView web = browser.findViewById(R.id.webview1);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/standin/page/7"));
        List<String> links = links(Account.loadPage(web));
        assertEquals(View.GONE, browser.findViewById(R.id.progressBar).getVisibility());

        addMailApp(browser);
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<Intent> started = new ArrayList<>();
        // The client must consume every link (return true), and each one must start exactly one
        // activity: a web link, then tel, then mailto.
        for (String link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            started.add(shadowOf(browser).getNextStartedActivity());
        }

        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals(links.get(0), started.get(0).getDataString());
        assertEquals(Intent.ACTION_DIAL, started.get(1).getAction());
        assertEquals("tel:+99312345678", started.get(1).getDataString());
        // The mailto link arrives split into to, cc and bcc address arrays plus a subject extra.
        Intent email = started.get(2);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"info@aydym.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"news@aydym.example"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"archive@aydym.example"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Salam Aydym", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Back then finishes the browser.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void mailLinksNeedAMailAppAndKeepBlindCopiesBlind() {
        // Started on its own, with no mail app registered yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewManager.class)
                .putExtra("webUrl", "http://127.0.0.1:18080/standin/page/7").putExtra("pageTitle", "News");
        Activity browser = AppRunner.start(intent);
        WebView web = browser.findViewById(R.id.webview1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With no app to take the mail, the link is still consumed, but only a toast shows and
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@aydym.example?bcc=archive@aydym.example"));
        assertTrue(ShadowToast.showedToast("No email client found."));
        assertNull(shadowOf(browser).getNextStartedActivity());

        addMailApp(browser);
        // Once a mail app exists, the same link starts a compose intent whose bcc holds the
        // address while the cc extra is absent, so blind copies stay out of cc.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@aydym.example?bcc=archive@aydym.example"));
        Intent email = shadowOf(browser).getNextStartedActivity();
        assertArrayEquals(new String[]{"archive@aydym.example"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertNull(email.getStringArrayExtra(Intent.EXTRA_CC));
        // A page link like about:blank returns false, which leaves it to load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));

        // A load error for the page swaps in the app's error page through loadDataWithBaseURL and
        // hides the progress bar.
        client.onReceivedError(web, -2, "offline", "http://127.0.0.1:18080/standin/page/7");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(browser.getString(R.string.error_page_desc)));
        assertEquals(View.GONE, browser.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aNotificationsPageOpensOverHome() {
        // The launcher intent carries the extras a notification tap brings: the type, the page URL
        // and both title extras.
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("type", "WEBVIEW_DETAIL").putExtra("openUrl", "http://127.0.0.1:18080/standin/page/7")
                .putExtra("title", "Habarlar").putExtra("titleRu", "Новости");
        // The launched activity is followed to Home, and Home itself then opens the browser; the
        // toolbar shows the title extra and the URL is loaded as given.
        Activity home = AppRunner.follow(AppRunner.launch(tap, true), 15000);
        Activity browser = AppRunner.follow(home, 5000);
        assertEquals(WebviewManager.class, browser.getClass());
        assertEquals("Habarlar", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("http://127.0.0.1:18080/standin/page/7", shadowOf((WebView) browser.findViewById(R.id.webview1)).getLastLoadedUrl());
    }
}
