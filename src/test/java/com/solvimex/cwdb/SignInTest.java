/*
 * Exercises sign-in from the Me tab's join prompt with an account and password, with Google and
 * with Facebook, and checks each result through the token store and the Me tab greeting. The
 * Google and Facebook results are fed back through Robolectric's shadow activity as the result of
 * the intent the SDK started, so no chooser or login screen runs. The Facebook test installs a
 * process-wide URL handler that answers Graph requests from a system property and records the
 * requested URL in another. Server refusals are read as toasts, and failed or refused attempts
 * must leave no token stored.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.global.TokenManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/** J11 sign in, J12 Google sign-in, J13 Facebook sign-in, and the sign-in form's rules and codes. */
public class SignInTest extends AppTest {

    /**
     * Starts the app, switches to the Me tab and taps join to reach the account prompt that each
     * test begins from.
     */
    private void openPrompt() {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        click(R.id.me_join_button);
        waitForDestination(R.id.account_prompt);
    }

    /**
     * Fills both fields and taps sign in without waiting, so callers wait for a toast or a
     * destination themselves.
     */
    private void signIn(String account, String password) {
        type(R.id.account_edit_text, account);
        type(R.id.password_edit_text, password);
        click(R.id.sign_in_button);
    }

    /** Waits until the user is signed in as uid and back on the Me tab, which greets them. */
    private void assertSignedIn(int uid, String name) {
        // Checks the stored uid, checks that the stored token equals the one the server issued for
        // that uid, and then waits for the greeting text.
        waitForDestination(R.id.navigation_me);
        TokenManager tokens = TokenManager.getInstance(context());
        assertEquals(uid, tokens.getUid());
        assertEquals(server.tokenOf(uid), tokens.getToken());
        waitForText(name);
    }

    @Test
    public void signInWithPhoneStoresProfileAndReturnsToMe() {
        openPrompt();
        signIn("13800000001", "secret1");
        waitForToast(R.string.operate_successfully);
        assertSignedIn(1, "Li Ming");
        // A phone sign-in also stores wid, which is 1 here for uid 1.
        assertEquals(1, TokenManager.getInstance(context()).getWid());
    }

    @Test
    public void signInRejectsBadInputAndShowsEachServerCode() {
        openPrompt();
        // A five-digit account and an empty password both fail the form's own checks, so both
        // layouts show the invalid-input error.
        signIn("12345", "");
        TextInputLayout account = view(R.id.account_layout);
        TextInputLayout password = view(R.id.password_layout);
        assertEquals(string(R.string.invalid_input), account.getError());
        assertEquals(string(R.string.invalid_input), password.getError());

        signIn("nobody@example.com", "secret2");
        waitForToast(R.string.account_not_exists);
        // An email account goes as type 2: the seeded reader exists, so only the password is wrong.
        signIn("reader@example.com", "wrong");
        waitForToast(R.string.password_not_correct);
        // This seeded phone account is refused as disabled, which gives a third code distinct from
        // the two above.
        signIn("13800000003", "secret3");
        waitForToast(R.string.account_is_disable);
        // None of the three refusals stores a token or leaves the prompt.
        assertNull(TokenManager.getInstance(context()).getToken());
        assertEquals(R.id.account_prompt, nav().getCurrentDestination().getId());
    }

    @Test
    public void signInShowsFailedRequestsAndCanGoOn() throws Exception {
        openPrompt();
        // Offline, a password sign-in reports a failed request.
        goOffline();
        signIn("13800000001", "secret1");
        waitForRequestFailed();
        ((ViewGroup) view(R.id.google_button)).getChildAt(0).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        GoogleSignInAccount chosen = GoogleSignInAccount.zaa("{\"id\":\"g-77\",\"email\":\"ann@gmail.com\","
                + "\"displayName\":\"Ann Lee\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The toast count is taken just before the result arrives, so the wait sees only the toast
        // that the result causes.
        int shown = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", chosen));
        waitUntil("a new toast", () -> ShadowToast.shownToastCount() > shown);
        waitForRequestFailed();
        // Neither failure stored a token, and once online the same phone sign-in succeeds.
        assertNull(TokenManager.getInstance(context()).getToken());
        goOnline();
        signIn("13800000001", "secret1");
        assertSignedIn(1, "Li Ming");
    }

    @Test
    public void googleSignInSendsTheChosenAccount() throws Exception {
        openPrompt();
        // SignInButton hands its listener to the inner button a user taps.
        ((ViewGroup) view(R.id.google_button)).getChildAt(0).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent targets the SDK's sign-in hub activity, which shows the app launched
        // Google sign-in rather than another screen.
        assertTrue(started.intent.getComponent().getClassName().contains("SignInHubActivity"));

        // Stands in for Google's account chooser: the result intent the SDK reads back.
        GoogleSignInAccount chosen = GoogleSignInAccount.zaa("{\"id\":\"g-77\",\"email\":\"ann@gmail.com\","
                + "\"displayName\":\"Ann Lee\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\",\"profile\"]}");
        Intent result = new Intent().putExtra("googleSignInAccount", chosen);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertSignedIn(4, "Ann Lee");
    }

    @Test
    public void facebookSignInAsksGraphForTheUser() throws Exception {
        // The Graph answer is set before the prompt opens, so the profile request made after login
        // receives this id and name.
        answerGraphMe("{\"id\":\"fb-42\",\"name\":\"Fay Bell\"}");
        try {
            openPrompt();
            click(R.id.facebook_button);
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // The login request is read back from the started intent because building the result
            // needs that same request object.
            Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");

            // Stands in for Facebook's login screen: the result LoginClient returns on success.
            Date hour = new Date(System.currentTimeMillis() + 3600000);
            // The token uses the app id from resources and expires an hour from now.
            AccessToken token = new AccessToken("fb-token", string(R.string.facebook_app_id), "fb-42",
                    Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    hour, new Date(), hour);
            // createTokenResult is looked up by reflection using the request's runtime class and
            // made accessible; invoke with a null receiver means it is static.
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                    (Parcelable) tokenResult.invoke(null, request, token));
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
            assertSignedIn(4, "Fay Bell");
            // The handler recorded the Graph URL, which shows the app's request carried the token
            // from the login result.
            assertTrue(System.getProperty("test.graph.asked").contains("access_token=fb-token"));
        } finally {
            // Only the answer property is cleared; the factory stays installed and, with no answer
            // set, passes Graph requests on to the JDK handler.
            System.clearProperty("test.graph.me");
        }
    }

    /**
     * Stands in for graph.facebook.com while "test.graph.me" is set: https requests to it get that
     * JSON for a "me" path and {} otherwise. A URL handler factory can be set once per JVM, so it
     * stays and hands every other URL to the JDK's own https handler.
     */
    private static void answerGraphMe(String me) throws Exception {
        System.setProperty("test.graph.me", me);
        // putIfAbsent on the system properties marks the factory as installed, so later calls only
        // change the answer; a second setURLStreamHandlerFactory call would throw an Error.
        if (System.getProperties().putIfAbsent("test.graph.factory", "set") != null) {
            return;
        }
        // This URL is built before the factory is set, so it holds the JDK's own https handler,
        // and new URL(jdkHttps, ...) reuses that handler for requests passed through.
        URL jdkHttps = new URL("https://graph.facebook.com/");
        // Returning null for any other protocol leaves it to the JDK's default handler.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String json = System.getProperty("test.graph.me");
                // With no answer set, or for any other host, the request goes to the JDK handler.
                if (json == null || !url.getHost().equals("graph.facebook.com")) {
                    return new URL(jdkHttps, url.toString()).openConnection();
                }
                // The full URL, query included, is saved so the test can check the token
                // parameter.
                System.setProperty("test.graph.asked", url.toString());
                // Paths ending in /me get the configured JSON, and every other path gets an empty
                // object.
                byte[] body = (url.getPath().endsWith("/me") ? json : "{}").getBytes(StandardCharsets.UTF_8);
                // The connection never opens a socket: connect does nothing, every response is 200
                // with the body bytes, and anything written is discarded.
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() { return HTTP_OK; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
                    @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
                };
            }
        });
    }
}
