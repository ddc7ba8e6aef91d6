/*
 * Drives the account screens end to end from the launcher against the server AppRunner starts:
 * phone and email registration, password login, profile and logout, a premium downgrade, a session
 * ended on the server and a screen turn on the code step. Most tests take a fresh number from
 * newPhone, so they do not share accounts. Accounts made with Account.serverAccount stand for a
 * user who registered on another phone; after logging in, the app stores such a user as "993"
 * followed by the typed digits. Each result is checked on the screens, in the default shared
 * preferences and in the server's own replies.
 */
package com.ralderex.aydym.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.ralderex.aydym.AppRunner;
import com.ralderex.aydym.R;
import com.ralderex.aydym.server.Users;
import com.ralderex.aydym.v2.activity.UserLoginActivity;
import com.ralderex.aydym.v2.realmModels.OfflineSong;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;

/** The account jobs as a user runs them from the launcher: register, log in, profile and log out, premium status. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /**
     * Started once for the class; each test then starts the app afresh through Account.home or
     * AppRunner.launch.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRunner.startServer();
    }

    /**
     * The name in the drawer's header: the stored username after sign-in and R.string.anonymUser
     * after logout, as the tests below assert.
     */
    private static TextView header(Activity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.userName);
    }

    @Test
    public void registerWithPhoneAndCodeSignsIn() {
        Activity home = Account.home();
        Activity login = Account.openProfile(home);
        // register types a new phone, a matching password pair and the server's confirmation code,
        // and returns "993" plus that phone.
        String user = Account.register(login);

        // Account.profile waits until the login fragment shows a logout button, the sign that the
        // user is signed in.
        TextView shown = Account.profile(login).findViewById(R.id.usernameValue);
        assertEquals(user, shown.getText().toString());
        assertEquals(user, Account.prefs().getString("username", null));

        // the first back only undoes the register screen's back-stack entry; the second one closes
        login.onBackPressed();
        login.onBackPressed();
        AppRunner.returnResult(home, login);
        // Back on Home after returnResult, the header already shows the new username.
        assertEquals(user, header(home).getText().toString());
    }

    @Test
    public void passwordLoginFromPlaylistLikeGoesOnToLikeIt() throws Exception {
        // The account exists on the server first, so the app only has to log in.
        String phone = Account.serverAccount("secret7");
        Activity home = Account.home();
        // The dashboard row at adapter position 4; its first card opens the playlist detail that
        // the next line waits for.
        Account.tapCard(home, 4);
        View detail = Account.waitView(home, "PlaylistDetailFragment");
        // The result is not checked: if the button never shows within five seconds, the tap below
        // still runs.
        AppRunner.waitFor(() -> detail.findViewById(R.id.like_btn).getVisibility() == View.VISIBLE, 5000);
        Account.tap(detail, R.id.like_btn);
        // Liking while signed out opens the login screen, which follow picks up as the next
        // started activity.
        Activity login = AppRunner.follow(home, 5000);

        // A wrong password comes first: the app shows the username_pass_incorrect toast and keeps
        // the form for a second try.
        Account.logIn(login, phone, "wrong77");
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(login.getString(R.string.username_pass_incorrect)), 5000));
        Account.logIn(login, phone, "secret7");
        Account.profile(login);

        // One back press closes the profile shown after login; returnResult then hands its result
        // to Home.
        login.onBackPressed();
        AppRunner.returnResult(home, login);
        FloatingActionButton like = Account.view(home, "PlaylistDetailFragment").findViewById(R.id.like_btn);
        // The like goes through after login: the button's icon becomes favorite_filled, and the
        // server's playlist list reports it liked for the new token.
        assertTrue(AppRunner.waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.favorite_filled, 5000));
        assertTrue(Account.http("GET", "/api/user/playlists", null, "Bearer " + Account.prefs().getString("access_token", ""))
                .contains("\"liked\":true"));
    }

    @Test
    public void profileShowsAccountAndLogoutWipesIt() throws Exception {
        Activity home = Account.home();
        Activity login = Account.openProfile(home);
        String user = Account.register(login);
        View profile = Account.profile(login);
        // A newly registered account is STANDARD, and a phone registration labels its contact
        // field with R.string.phone_number.
        assertEquals("STANDARD", ((TextView) profile.findViewById(R.id.accountTypeValue)).getText().toString());
        assertEquals(login.getString(R.string.phone_number), ((TextView) profile.findViewById(R.id.emailOrPhoneTxt)).getText().toString());
        // Read before logout, so the same authorization value can be sent afterwards and must be
        // refused with 401.
        String token = Account.prefs().getString("token_type", "") + " " + Account.prefs().getString("access_token", "");
        // A saved offline song whose file exists, so the logout can be seen to delete both the
        // file and its Realm record.
        File track = new File(login.getFilesDir(), "kept.wav");
        Files.write(track.toPath(), new byte[]{1, 2, 3});
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.createObject(OfflineSong.class, "101").setSongPath(track.getPath());
            realm.commitTransaction();
        }

        Account.tap(profile, R.id.logoutBtn);
        Account.press(DialogInterface.BUTTON_POSITIVE);
        // With an offline song saved, confirming the first dialog opens a second one carrying
        // logout_premium_message.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.logout_premium_message),
                ((TextView) second.findViewById(android.R.id.message)).getText().toString());
        Account.press(DialogInterface.BUTTON_POSITIVE);

        // The login screen finishes by itself; the checks below find username and token gone, the
        // file and every OfflineSong deleted, and the old token refused.
        assertTrue(AppRunner.waitFor(login::isFinishing, 3000));
        assertNull(Account.prefs().getString("username", null));
        assertNull(Account.prefs().getString("access_token", null));
        assertFalse(track.exists());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(OfflineSong.class).count());
        }
        assertTrue(Account.http("GET", "/api/user/playlists", null, token).startsWith("401"));
        // Home receives the result, and its header falls back to R.string.anonymUser.
        AppRunner.returnResult(home, login);
        assertEquals(home.getString(R.string.anonymUser), header(home).getText().toString());
    }

    @Test
    public void profileCheckMarksTheDowngradeOfAFormerPremiumUser() throws Exception {
        String phone = Account.serverAccount("secret4");
        // Signs in first so the stored profile belongs to a real account; the preferences are then
        // overwritten to mark it PREMIUM with a starting and an ending date.
        Account.signIn(Account.home(), phone, "secret4");
        // the user's premium period from before, as the app stored it
        Account.prefs().edit().putString("profileType", "PREMIUM").putString("startingDate", "01.01.2024")
                .putString("endingDate", "01.02.2024").apply();

        // A second launch makes the app check the stored profile again.
        Activity again = Account.home();
        MenuItem premium = ((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium);
        // The icon view is taken before the check runs; the same view is read at the end, once the
        // profile has changed.
        ImageView icon = premium.getActionView().findViewById(R.id.premium_image);
        // The app rewrites profileType to STANDARD, sets the changed flag and drops endingDate;
        // the drawer's premium item then shows ic_remove_circle.
        assertTrue(AppRunner.waitFor(() -> "STANDARD".equals(Account.prefs().getString("profileType", null)), 5000));
        assertTrue(Account.prefs().getBoolean("changed", false));
        assertNull(Account.prefs().getString("endingDate", null));
        assertEquals(R.drawable.ic_remove_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registerFormChecksItsFieldsAndTheCode() {
        Activity login = Account.openProfile(Account.home());
        Account.tap(login.findViewById(R.id.login_container), R.id.registr);
        View form = Account.waitView(login, "RegisterFragment");
        // Eight digits not in the "6" plus seven digits form that newPhone builds; the phone input
        // layout gets validatePhoneError.
        Account.type(form, R.id.userPhoneNumberEditText, "12345678");
        Account.tap(form, R.id.loginBtn);
        assertEquals(login.getString(R.string.validatePhoneError), ((TextInputLayout) form.findViewById(R.id.userPhoneNumberInput)).getError());

        String phone = Account.newPhone();
        Account.type(form, R.id.userPhoneNumberEditText, phone);
        // Four characters give pass_too_short; next, seven letters without a digit give
        // least_one_number_needed.
        Account.type(form, R.id.userPassword, "abc1");
        Account.tap(form, R.id.loginBtn);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.pass_too_short)));
        Account.type(form, R.id.userPassword, "abcdefg");
        Account.tap(form, R.id.loginBtn);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.least_one_number_needed)));
        // the same password typed again, with a space after it
        Account.type(form, R.id.userPassword, "secret2");
        Account.type(form, R.id.passwordAgain, "secret2 ");
        // The form accepts this pair and moves on to the code step.
        Account.tap(form, R.id.loginBtn);

        View confirm = Account.waitView(login, "ConfirmCodeFragment");
        // An empty code gives validateCodeError and stays on the step.
        Account.tap(confirm, R.id.confirmBtn);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.validateCodeError)));
        String code = Users.confirmationCode("993" + phone);
        // Picks a code that cannot match: if the real code is "0000" it types "1111", otherwise
        // "0000", and the app shows code_not_true.
        Account.type(confirm, R.id.confirmCodeEditText, code.equals("0000") ? "1111" : "0000");
        Account.tap(confirm, R.id.confirmBtn);
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(login.getString(R.string.code_not_true)), 5000));
        // A wrong code signs nobody in, so no username is stored yet.
        assertNull(Account.prefs().getString("username", null));
        Account.type(confirm, R.id.confirmCodeEditText, code);
        Account.tap(confirm, R.id.confirmBtn);
        // The right code on the same step completes the registration and shows the profile.
        assertEquals("993" + phone, ((TextView) Account.profile(login).findViewById(R.id.usernameValue)).getText().toString());
    }

    @Test
    public void emailRegistrationConfirmsTheAddress() {
        Activity login = Account.openProfile(Account.home());
        Account.tap(login.findViewById(R.id.login_container), R.id.registr);
        View form = Account.waitView(login, "RegisterFragment");
        // registerType switches the form to email, and the phone input is hidden.
        Account.tap(form, R.id.registerType);
        assertEquals(View.GONE, form.findViewById(R.id.userPhoneNumberInput).getVisibility());
        String email = "listener" + Account.newPhone() + "@aydym.example";
        Account.type(form, R.id.userEmailEditText, email);
        Account.type(form, R.id.userPassword, "secret3");
        Account.type(form, R.id.passwordAgain, "secret3");
        Account.tap(form, R.id.loginBtn);

        View confirm = Account.waitView(login, "ConfirmCodeFragment");
        String title = ((TextView) confirm.findViewById(R.id.title)).getText().toString();
        // The code step's title names the address and says the code went by email.
        assertTrue(title.contains(email) && title.contains(login.getString(R.string.code_to_email)));
        Account.type(confirm, R.id.confirmCodeEditText, Users.confirmationCode(email));
        Account.tap(confirm, R.id.confirmBtn);
        View profile = Account.profile(login);
        // An email account labels its contact field with R.string.email and stores the address
        // itself as the username.
        assertEquals(login.getString(R.string.email), ((TextView) profile.findViewById(R.id.emailOrPhoneTxt)).getText().toString());
        assertEquals(email, Account.prefs().getString("username", null));
    }

    @Test
    public void loginFormChecksLengthsAndTakesAFullInternationalNumber() throws Exception {
        String phone = Account.serverAccount("secret8");
        Activity login = Account.openProfile(Account.home());
        // Five digits and a four-character password are rejected, and each input layout shows its
        // own error.
        Account.logIn(login, "61234", "abcd");
        View form = Account.view(login, "LoginFragment");
        assertEquals(login.getString(R.string.typeUsername), ((TextInputLayout) form.findViewById(R.id.userNameInput)).getError());
        assertEquals(login.getString(R.string.typePassword), ((TextInputLayout) form.findViewById(R.id.userPasswordInput)).getError());
        // No dialog has opened, so the form stopped at its own checks.
        assertNull(ShadowDialog.getLatestDialog());

        // A full number with "+" is accepted, and the stored username holds the same digits
        // without the plus sign.
        Account.logIn(login, "+993" + phone, "secret8");
        Account.profile(login);
        assertEquals("993" + phone, Account.prefs().getString("username", null));
    }

    @Test
    public void logoutCanBeCancelledAndWithoutOfflineSongsAsksOnce() throws Exception {
        String phone = Account.serverAccount("secret9");
        Activity home = Account.home();
        // signIn signs in and comes back to Home; the drawer header then opens the profile
        // directly.
        Account.signIn(home, phone, "secret9");
        Activity login = Account.openProfile(home);
        View profile = Account.profile(login);
        Account.tap(profile, R.id.logoutBtn);
        // Cancelling keeps the profile screen open and the username stored.
        Account.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(login.isFinishing());
        assertEquals("993" + phone, Account.prefs().getString("username", null));

        Account.tap(profile, R.id.logoutBtn);
        // Kept for comparison: with no offline songs saved, no further dialog appears after the
        // positive press.
        Dialog confirm = ShadowDialog.getLatestDialog();
        Account.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.waitFor(login::isFinishing, 3000));
        assertTrue(confirm == ShadowDialog.getLatestDialog());
        assertNull(Account.prefs().getString("username", null));
    }

    @Test
    public void anEndedSessionSignsTheUserOutAtTheNextStart() throws Exception {
        String phone = Account.serverAccount("secret0");
        Account.signIn(Account.home(), phone, "secret0");
        // The token is read so the session can be ended on the server without the app knowing.
        String token = Account.prefs().getString("access_token", null);
        // the session ends on the server
        Account.http("POST", "/api/account/logout", "token=" + token, null);

        // A fresh launch ends the old services and starts again; the app finds the session ended
        // and clears both username and token.
        AppRunner.follow(AppRunner.launch(), 15000);
        assertTrue(AppRunner.waitFor(() -> Account.prefs().getString("username", null) == null, 5000));
        assertNull(Account.prefs().getString("access_token", null));
    }

    /** A turn of the screen on the code step after registering keeps that step and its title. */
    @Test
    public void theCodeStepStaysWhenTheScreenTurns() {
        Account.home();
        // The login screen is built on its own controller, so recreate() can replace it as a turn
        // of the screen would.
        ActivityController<UserLoginActivity> screen = Robolectric.buildActivity(UserLoginActivity.class).setup();
        Activity login = screen.get();
        Account.tap(login.findViewById(R.id.login_container), R.id.registr);
        View form = Account.waitView(login, "RegisterFragment");
        String phone = Account.newPhone();
        Account.type(form, R.id.userPhoneNumberEditText, phone);
        Account.type(form, R.id.userPassword, "secret1");
        Account.type(form, R.id.passwordAgain, "secret1");
        Account.tap(form, R.id.loginBtn);
        Account.waitView(login, "ConfirmCodeFragment");

        // recreate destroys the activity and builds a new one from its saved state; the code step
        // must come back in the new instance.
        screen.recreate();
        Activity turned = screen.get();
        View confirm = Account.waitView(turned, "ConfirmCodeFragment");
        // After the turn the action bar still shows the login screen's own title.
        assertEquals(turned.getString(R.string.title_activity_login),
                String.valueOf(((AppCompatActivity) turned).getSupportActionBar().getTitle()));
        // The restored step still completes the registration begun before the turn.
        Account.type(confirm, R.id.confirmCodeEditText, Users.confirmationCode("993" + phone));
        Account.tap(confirm, R.id.confirmBtn);
        assertEquals("993" + phone, ((TextView) Account.profile(turned).findViewById(R.id.usernameValue)).getText().toString());
    }
}
