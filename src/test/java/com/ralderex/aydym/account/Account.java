package com.ralderex.aydym.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.Users;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the account tests share: the app from its launcher, the sign-in screens, typing and taps. */
final class Account {
    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 4_000_000));

    private Account() {
    }

    /** Starts the app from its launcher and waits for Home with the dashboard loaded. */
    static Activity home() {
        Activity home = AppRunner.follow(AppRunner.launch(), 15000);
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        if (!AppRunner.waitFor(() -> rows.getAdapter() != null, 15000)) throw new AssertionError("dashboard not loaded");
        return home;
    }

    /** A phone number no other test used ("6" and seven digits, as the app takes it). */
    static String newPhone() {
        return "6" + String.format("%07d", next.incrementAndGet());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static View view(Activity a, String tag) {
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isResumed() ? null : f.getView();
    }

    static View waitView(Activity a, String tag) {
        View[] v = new View[1];
        if (!AppRunner.waitFor(() -> (v[0] = view(a, tag)) != null, 10000)) throw new AssertionError(tag + " not shown");
        return v[0];
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    /** Presses a button of the dialog on top (an android or appcompat AlertDialog). */
    static void press(int which) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    /** Taps the drawer's "Premium" item and waits for the offer with its plans loaded. */
    static View openPremium(Activity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium, 0);
        View offer = waitView(home, "ShowPremiumFragment");
        ListView features = offer.findViewById(R.id.options_listview);
        if (!AppRunner.waitFor(() -> features.getAdapter() != null, 10000)) throw new AssertionError("no plans");
        return offer;
    }

    /** The WebView engine's part: loads the page the view was last asked for and reports it finished. */
    static String loadPage(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        String page = http("GET", url, null, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return page;
    }

    /** Taps the drawer's header, which opens the sign-in (or profile) screen. */
    static Activity openProfile(Activity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        return AppRunner.follow(home, 5000);
    }

    /** Taps the first card of a dashboard row once its items have loaded. */
    static void tapCard(Activity home, int row) {
        RecyclerView rows = home.findViewById(R.id.main_recycler_view);
        rows.scrollToPosition(row);
        RecyclerView[] cards = new RecyclerView[1];
        if (!AppRunner.waitFor(() -> {
            RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(row);
            cards[0] = h == null ? null : h.itemView.findViewById(R.id.horizontal_recycler_view);
            return cards[0] != null && cards[0].getChildCount() > 0
                    && cards[0].getChildViewHolder(cards[0].getChildAt(0)).getItemViewType() == 1;
        }, 10000)) throw new AssertionError("row " + row + " not loaded");
        cards[0].getChildAt(0).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    /** An account made earlier on another phone: registered and confirmed with the stand-in server. */
    static String serverAccount(String password) throws Exception {
        String phone = newPhone();
        http("POST", "/api/account/register", "{\"username\":\"993" + phone + "\",\"password\":\"" + password + "\"}", null);
        http("POST", "/api/account/confirm", "{\"phoneNumber\":\"993" + phone + "\",\"code\":\""
                + Users.confirmationCode("993" + phone) + "\"}", null);
        return phone;
    }

    /** Logs in on the login form with what the user types. */
    static void logIn(Activity login, String user, String password) {
        View form = waitView(login, "LoginFragment");
        type(form, R.id.userName, user);
        type(form, R.id.userPassword, password);
        tap(form, R.id.loginBtn);
    }

    /** Waits for the profile screen that follows a sign-in. */
    static View profile(Activity login) {
        View[] v = new View[1];
        if (!AppRunner.waitFor(() -> (v[0] = view(login, "LoginFragment")) != null && v[0].findViewById(R.id.logoutBtn) != null, 5000)) {
            throw new AssertionError("not signed in");
        }
        return v[0];
    }

    /** Signs in from the drawer's header with a password and comes back to Home. */
    static void signIn(Activity home, String phone, String password) {
        Activity login = openProfile(home);
        logIn(login, phone, password);
        profile(login);
        login.onBackPressed();
        AppRunner.returnResult(home, login);
    }

    /** One request to the stand-in server: "<status> <body>". */
    static String http(String method, String pathOrUrl, String json, String authorization) throws Exception {
        URL url = new URL(pathOrUrl.startsWith("http") ? pathOrUrl : "http://127.0.0.1:18080" + pathOrUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (authorization != null) c.setRequestProperty("authorization", authorization);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a new phone number on the login screen and confirms the code the user got by SMS. */
    static String register(Activity login) {
        tap(login.findViewById(R.id.login_container), R.id.registr);
        View form = waitView(login, "RegisterFragment");
        String phone = newPhone();
        type(form, R.id.userPhoneNumberEditText, phone);
        type(form, R.id.userPassword, "secret1");
        type(form, R.id.passwordAgain, "secret1");
        tap(form, R.id.loginBtn);
        View confirm = waitView(login, "ConfirmCodeFragment");
        type(confirm, R.id.confirmCodeEditText, Users.confirmationCode("993" + phone));
        tap(confirm, R.id.confirmBtn);
        return "993" + phone;
    }
}
