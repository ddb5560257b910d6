package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.global.TypeListManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the job tests: the backend stand-in runs in this JVM, cwdb.server points the app at
 * it, and the app starts as it does on a device (TheApp, then MainActivity).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    private HttpServer uploadsOnly;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void useServer() throws Exception {
        server = Backend.server;
        Backend.clear(Picasso.class, "singleton");
        // A device creates the manifest's content providers at start; Picasso.get() needs its one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (uploadsOnly != null) {
            uploadsOnly.stop(0);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks the privacy policy as agreed, as a returning user has it. */
    protected static void agreePrivacyPolicy() {
        context().getSharedPreferences(context().getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().putBoolean("PRIVACY_POLICY_NOT_AGREE_YET", false).apply();
    }

    /** Starts MainActivity with the policy agreed and waits for both type lists. */
    protected MainActivity startApp() {
        agreePrivacyPolicy();
        launch();
        waitUntil("type lists", () -> !TypeListManager.writerTypeList.isEmpty()
                && !TypeListManager.bookTypeList.isEmpty());
        return activity;
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Signs in as a seeded user through the stand-in and stores the profile as a finished sign-in
     * does. An account with "@" is an email account, else a phone account.
     */
    protected User signInAs(String account, String password) throws Exception {
        boolean email = account.contains("@");
        String form = "type=" + (email ? 2 : 1) + (email ? "&email=" : "&phone=")
                + URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.root() + "v1/account/sign-in-internal").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        ResponseWrapper<UserWrapper> reply;
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            reply = new Gson().fromJson(reader, new TypeToken<ResponseWrapper<UserWrapper>>() { }.getType());
        }
        User user = reply.getData().getUser();
        TokenManager.getInstance(context()).setProfile(user.getToken(), user.getUid(), user.getWid());
        return user;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (replies come from RxJava's io thread). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    protected void waitForDestination(int id) {
        waitUntil("destination " + activity.getResources().getResourceEntryName(id),
                () -> nav().getCurrentDestination() != null && nav().getCurrentDestination().getId() == id);
    }

    protected Fragment currentFragment() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The view with this id on screen, once it is there. */
    protected <T extends View> T view(int id) {
        waitUntil("view " + activity.getResources().getResourceEntryName(id), () -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    protected void click(int id) {
        View v = view(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " not clickable", v.isEnabled());
        v.performClick();
        idle();
    }

    /** Scrolls a list to its last item, then drags it further, as a user does at the end. */
    protected void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        boolean horizontal = list.getLayoutManager().canScrollHorizontally();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    horizontal ? x - step * 40 : x, horizontal ? y : y - step * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP,
                horizontal ? x - 200 : x, horizontal ? y : y - 200, 0));
        idle();
    }

    protected static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Clicks the item at a list position (its card, where it has one). */
    protected void clickItem(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        View card = item.findViewById(R.id.card_view);
        (card != null ? card : item).performClick();
        idle();
    }

    protected void type(int id, String text) {
        EditText editText = view(id);
        editText.setText(text);
        idle();
    }

    protected void waitForText(String text) {
        waitUntil("text \"" + text + "\"", () -> hasText(activity.getWindow().getDecorView(), text));
    }

    protected static boolean hasText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void waitForToast(int stringId) {
        String expected = activity.getString(stringId);
        waitUntil("toast \"" + expected + "\"", () -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && ShadowToast.getTextOfLatestToast().startsWith(expected);
        });
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static String chars(int n) {
        return new String(new char[n]).replace('\0', 'a');
    }

    /** Runs the action and returns the text of the toast it shows. */
    protected static String nextToast(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil("toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Selects a tab on the bottom bar. */
    protected void tab(int itemId) {
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(itemId);
        waitForDestination(itemId);
    }

    /** Sends the app's next requests to a port where nothing listens, as when the network is down. */
    protected static void goOffline() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("cwdb.server", "http://127.0.0.1:" + port + "/");
    }

    /** Points the app at the stand-in again. */
    protected void goOnline() {
        System.setProperty("cwdb.server", server.root());
    }

    /**
     * Points the app at a server that takes uploads (answering with imageUrl) but answers every
     * other request with 500, so that the request after an upload fails.
     */
    protected void goOfflineAfterUploads(String imageUrl) throws IOException {
        if (uploadsOnly != null) {
            uploadsOnly.stop(0);
        }
        uploadsOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploadsOnly.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"code\":1000,\"data\":{\"image_url\":\"" + imageUrl + "\","
                    + "\"video_url\":\"files/intro.mp4\",\"video_thumbnail_url\":\"files/intro_thumb.png\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            boolean upload = exchange.getRequestURI().getPath().endsWith("-uploading");
            exchange.sendResponseHeaders(upload ? 200 : 500, upload ? body.length : -1);
            if (upload) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        uploadsOnly.start();
        System.setProperty("cwdb.server", "http://127.0.0.1:" + uploadsOnly.getAddress().getPort() + "/");
    }

    /** Runs the action that sends a request bound to fail, then waits until the user is told. */
    protected void failsOffline(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil("a new toast and no dialog", () -> ShadowToast.shownToastCount() > shown
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        waitForRequestFailed();
    }

    /** As failsOffline, and the user stays on the screen. */
    protected void failsOffline(Runnable action, int stays) {
        failsOffline(action);
        assertEquals(stays, nav().getCurrentDestination().getId());
    }

    /** Lets replies still on their way (such as a second one, if it was asked for) arrive. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("replies", () -> System.currentTimeMillis() > end);
    }

    /** Waits for the failed request's toast, then checks that no progress dialog is left showing. */
    protected void waitForRequestFailed() {
        waitForToast(R.string.unexpected_error_occurs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is still showing", dialog == null || !dialog.isShowing());
    }

    protected String string(int id) {
        return activity.getString(id);
    }
}
