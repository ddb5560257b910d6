package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.ui.nav.NavHomeViewModel;
import com.solvimex.cwdb.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J1 app start, J2 the privacy-policy dialog, J3 the home rows. */
public class HomeTest extends AppTest {

    @Test
    public void startSavesLanguageLoadsTypesAndShowsHomeTab() {
        startApp();
        assertEquals("en", LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        BottomNavigationView bar = view(R.id.bottom_nav_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getMenu().size());
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());
        assertEquals(R.id.navigation_home, nav().getCurrentDestination().getId());
    }

    @Test
    public void privacyDialogOpensPolicyAndIsNotShownAgainOnceAgreed() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Constant.policyLink, opened.getData().toString());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(again.isShowing());
        assertFalse(context().getSharedPreferences(string(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("PRIVACY_POLICY_NOT_AGREE_YET", true));

        controller.pause().stop().destroy();
        Dialog before = ShadowDialog.getLatestDialog();
        launch();
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void homeRowsShowFirstPagesPageOnAndOpenDetailsAndLists() {
        startApp();
        int[] rows = {R.id.featured_writers_recycler_view, R.id.recent_events_recycler_view,
                R.id.recent_writers_recycler_view, R.id.recent_books_recycler_view};
        for (int id : rows) {
            RecyclerView row = view(id);
            waitUntil("first page", () -> count(row) == 5);
        }

        RecyclerView events = view(R.id.recent_events_recycler_view);
        scrollToEnd(events);
        waitForToast(R.string.load_more_data);
        waitUntil("second page", () -> count(events) == 8);
        scrollToEnd(events);
        waitForToast(R.string.no_more_data_to_load);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("8"));

        clickItem(view(R.id.featured_writers_recycler_view), 0);
        waitForDestination(R.id.writer_detail);
        activity.onBackPressed();
        waitForDestination(R.id.navigation_home);
        clickItem(view(R.id.recent_books_recycler_view), 0);
        waitForDestination(R.id.book_detail);
        activity.onBackPressed();
        clickItem(view(R.id.recent_events_recycler_view), 0);
        waitForDestination(R.id.event_detail);
        activity.onBackPressed();
        waitForDestination(R.id.navigation_home);
        click(R.id.recent_writers_more_button);
        waitForDestination(R.id.recent_writers_list);
    }

    @Test
    public void homeRowsReportFailedRequestsAndAReCreatedHomeScrollsSafelyOffline() throws Exception {
        startApp();
        RecyclerView events = view(R.id.recent_events_recycler_view);
        waitUntil("first page", () -> count(events) == 5);
        goOffline();
        scrollToEnd(events);
        waitForRequestFailed();
        goOnline();
        scrollToEnd(events);
        waitUntil("second page", () -> count(events) == 8);

        goOffline();
        controller.recreate(); // as on rotation: the rows keep their lists while their first pages fail
        activity = controller.get();
        waitForDestination(R.id.navigation_home);
        waitForRequestFailed();
        int[] rows = {R.id.featured_writers_recycler_view, R.id.recent_events_recycler_view,
                R.id.recent_writers_recycler_view, R.id.recent_books_recycler_view};
        for (int id : rows) {
            RecyclerView row = view(id);
            waitUntil("row kept", () -> count(row) >= 5);
            scrollToEnd(row);
        }
    }

    @Test
    public void aSecondScrollToARowsEndWhilePagingAppendsThePageOnce() throws Exception {
        startApp();
        RecyclerView books = view(R.id.recent_books_recycler_view);
        waitUntil("first page", () -> count(books) == 5);
        NavHomeViewModel model = new ViewModelProvider(currentFragment()).get(NavHomeViewModel.class);
        model.appendNextPageOfRecentBooks();
        model.appendNextPageOfRecentBooks();
        waitUntil("second page", () -> count(books) >= 10);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(10, count(books));
    }
}
