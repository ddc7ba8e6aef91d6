/*
 * Drives the premium screens through Robolectric against the server that AppRunner starts once for
 * the class. Each test opens Home through Account helpers and checks what shows up: views, toasts,
 * dialogs, started activities and the default shared preferences. Guest flows go through the login
 * activity first. Account.logIn signs in there, and AppRunner.returnResult hands the login result
 * back to Home before the premium step goes on. One test checks how old cached plans must be
 * before they are fetched again, and another drives the payment screen's WebViewClient by hand.
 */
package com.ralderex.aydym.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.activity.PaymentWebviewActivity;
import com.ralderex.aydym.v2.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The premium jobs from the drawer: the offer with its plans, an activation code, a subscription. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PremiumTest {

    /**
     * Runs once before any test, so all tests share one server; each test that needs an account
     * makes its own through Account.serverAccount with its own password.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    @Test
    public void offerShowsPlansAndTheServerRefusesAnActivationCode() throws Exception {
        // serverAccount returns the phone number that logIn later pairs with the same password.
        String phone = Account.serverAccount("secret5");
        Activity home = Account.home();
        View offer = Account.openPremium(home);
        // The offer lists three options, and the fetched plans are cached in premium_object.json,
        // whose text must name a YEAR plan.
        assertEquals(3, ((ListView) offer.findViewById(R.id.options_listview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.try_trial).getVisibility());
        assertTrue(Utils.loadCacheText(home, "premium_object.json").contains("\"YEAR\""));

        // A guest who taps the code entry is sent to log in first; the code dialog shows only
        // after the login result has been returned to Home.
        Account.tap(offer, R.id.write_act_code);
        Activity login = AppRunner.follow(home, 5000);
        Account.logIn(login, phone, "secret5");
        Account.profile(login);
        login.onBackPressed();
        AppRunner.returnResult(home, login);

        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = codeDialog.findViewById(R.id.code_et);
        // The field groups the 16 characters into four hyphen-joined blocks as they are set:
        // ABCD1234EFGH5678 reads back as ABCD-1234-EFGH-5678.
        code.setText("ABCD1234EFGH5678");
        assertEquals("ABCD-1234-EFGH-5678", code.getText().toString());
        Account.press(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal comes back as a toast, while the dialog stays open and profileType
        // stays STANDARD, so a refused code changes nothing locally.
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast("Activation codes are not accepted by the stand-in server"), 5000));
        assertTrue(codeDialog.isShowing());
        assertEquals("STANDARD", Account.prefs().getString("profileType", null));
    }

    @Test
    public void subscribingOpensTheUnpaidPaymentPageAndTheUserStaysStandard() throws Exception {
        String phone = Account.serverAccount("secret6");
        Activity home = Account.home();
        Account.tap(Account.openPremium(home), R.id.go_premium);
        View select = Account.waitView(home, "SelectPremiumFragment");
        RecyclerView plans = select.findViewById(R.id.premium_types_rv);
        // The plan rows only appear after loading, so this polls for up to 5000 ms until exactly
        // two are laid out.
        assertTrue(AppRunner.waitFor(() -> plans.getChildCount() == 2, 5000));
        // As with the code, a guest must log in first, and the payment activity is followed only
        // after the login result reaches Home.
        Account.tap(select, R.id.subscribe_now);
        Activity login = AppRunner.follow(home, 5000);
        Account.logIn(login, phone, "secret6");
        Account.profile(login);
        login.onBackPressed();
        AppRunner.returnResult(home, login);

        Activity payment = AppRunner.follow(home, 5000);
        assertEquals(PaymentWebviewActivity.class, payment.getClass());
        WebView web = payment.findViewById(R.id.webview);
        // No plan was tapped, yet the loaded URL ends in -YEAR; the page it serves reports the
        // order as unpaid.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("-YEAR"));
        assertTrue(Account.loadPage(web).contains("stays unpaid"));
        payment.onBackPressed();
        AppRunner.returnResult(home, payment);

        // Leaving by back without reaching a success page gives RESULT_CANCELED, so the profile
        // stays STANDARD and the drawer's premium item keeps the ic_remove_circle drawable.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals("STANDARD", Account.prefs().getString("profileType", null));
        ImageView icon = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium)
                .getActionView().findViewById(R.id.premium_image);
        assertEquals(R.drawable.ic_remove_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cachedPlansAreFetchedAgainOnlyAfter1500Minutes() {
        Activity home = Account.home();
        Account.openPremium(home);
        // Opening the offer stores a fetch time in premiumObjectLastUpdated; the test then
        // backdates it to see whether reopening fetches again.
        assertTrue(AppRunner.waitFor(() -> Account.prefs().getString("premiumObjectLastUpdated", null) != null, 5000));
        String recent = minutesAgo(1400);
        Account.prefs().edit().putString("premiumObjectLastUpdated", recent).apply();
        home.onBackPressed();
        Account.openPremium(home);
        // A condition that is never true just lets the looper run for 1000 ms, giving any refetch
        // time to overwrite the stamp before the check.
        AppRunner.waitFor(() -> false, 1000);
        assertEquals(recent, Account.prefs().getString("premiumObjectLastUpdated", null));

        String old = minutesAgo(1600);
        Account.prefs().edit().putString("premiumObjectLastUpdated", old).apply();
        home.onBackPressed();
        Account.openPremium(home);
        // At 1400 minutes the stamp survives, and at 1600 it is replaced within 5000 ms, so the
        // cutoff of 1500 lies between them.
        assertTrue(AppRunner.waitFor(() -> !old.equals(Account.prefs().getString("premiumObjectLastUpdated", null)), 5000));
    }

    private static String minutesAgo(int minutes) {
        // Writes the time in Date.toString form. The 60_000L literal keeps the arithmetic in long:
        // 1600 minutes is 96,000,000 ms before now.
        return new Date(System.currentTimeMillis() - minutes * 60_000L).toString();
    }

    @Test
    public void aSignedInUsersCodeMustBeComplete() throws Exception {
        String phone = Account.serverAccount("secret1");
        Activity home = Account.home();
        Account.signIn(home, phone, "secret1");
        Account.tap(Account.openPremium(home), R.id.write_act_code);
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.code_et)).setText("ABCD1234");
        Account.press(DialogInterface.BUTTON_POSITIVE);
        // Eight characters are too few, so the write_code toast shows, and the same dialog stays
        // on top instead of being replaced.
        assertTrue(ShadowToast.showedToast(home.getString(R.string.write_code)));
        assertTrue(codeDialog.isShowing());
        assertTrue(codeDialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTrialIsRefusedWithTheServersText() throws Exception {
        String phone = Account.serverAccount("secret2");
        Activity home = Account.home();
        Account.signIn(home, phone, "secret2");
        View offer = Account.openPremium(home);
        Account.tap(offer, R.id.try_trial);
        View select = Account.waitView(home, "SelectPremiumFragment");
        Account.tap(select, R.id.subscribe_now);
        // ProgressDialog is itself an AlertDialog, so it is excluded; that way the wait ends on
        // the refusal dialog rather than the loading one.
        assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the server's text unchanged; confirming it starts no activity and
        // leaves the user STANDARD.
        assertEquals("This plan cannot be bought on the stand-in server.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        Account.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("STANDARD", Account.prefs().getString("profileType", null));
    }

    @Test
    public void paymentEndsWithSuccessOnlyOnAnOrderSuccessPage() {
        // Starts the payment activity on its own with url and title extras, so its WebViewClient
        // can be fed page events directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebviewActivity.class)
                .putExtra("url", "http://127.0.0.1:18080/standin/payment?order=x-MONTH").putExtra("title", "Pay");
        Activity payment = AppRunner.start(intent);
        WebView web = payment.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://127.0.0.1:18080/standin/payment?order=x-MONTH");
        // With back history present, back on an ordinary page calls goBack on the WebView and the
        // activity keeps running.
        shadowOf(web).setCanGoBack(true);
        payment.onBackPressed();
        assertFalse(payment.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Once an /order/success page has finished loading, back finishes the activity with
        // RESULT_OK, and the goBack count stays at 1.
        client.onPageFinished(web, "http://127.0.0.1:18080/order/success?order=x-MONTH");
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    }
}
