/*
 * Robolectric tests of app start, the privacy-policy dialog shown on launch, and the four home
 * rows: featured writers, recent events, recent writers and recent books, whose first pages hold
 * five items each. The tests follow the rows into detail screens and into their "more" lists. They
 * page the rows either by scrolling or by calling ViewModel append methods directly, and switch
 * the connection off around single steps and a recreation. One test binds writer cards outside any
 * RecyclerView to check that a recycled card drops the images still loading for the writer it
 * showed before.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvimex.cwdb.adapter.FeaturedWritersAdapter;
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.ui.list.FeaturedWritersListViewModel;
import com.solvimex.cwdb.ui.list.RecentBooksListViewModel;
import com.solvimex.cwdb.ui.list.RecentEventsListViewModel;
import com.solvimex.cwdb.ui.list.RecentWritersListViewModel;
import com.solvimex.cwdb.ui.nav.NavHomeViewModel;
import com.solvimex.cwdb.util.Constant;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** J1 app start, J2 the privacy-policy dialog, J3 the home rows. */
public class HomeTest extends AppTest {

    @Test
    public void startSavesLanguageLoadsTypesAndShowsHomeTab() {
        startApp();
        // Starting stores the app language code, "en" under the test configuration.
        assertEquals("en", LanguageManager.getInstance().getAppLanguageCodeForLocalUsage());
        BottomNavigationView bar = view(R.id.bottom_nav_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getMenu().size());
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());
        assertEquals(R.id.navigation_home, nav().getCurrentDestination().getId());
    }

    @Test
    public void privacyDialogOpensPolicyAndIsNotShownAgainOnceAgreed() {
        // launch, unlike startApp, leaves the first-run privacy dialog in place for this test.
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The neutral button opens the policy link with ACTION_VIEW and shows a new dialog, since
        // the policy is not yet agreed.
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
        // Agreeing stores false under PRIVACY_POLICY_NOT_AGREE_YET; the default of true makes a
        // missing key fail the check.
        assertFalse(context().getSharedPreferences(string(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("PRIVACY_POLICY_NOT_AGREE_YET", true));

        controller.pause().stop().destroy();
        // After destroying the activity, a relaunch must create no dialog, so the latest dialog
        // stays the same object.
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
        // Recent events total eight: the first page of five plus three more.
        waitUntil("second page", () -> count(events) == 8);
        scrollToEnd(events);
        waitForToast(R.string.no_more_data_to_load);
        // The "no more" toast ends with the total number of items loaded.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("8"));

        clickItem(view(R.id.featured_writers_recycler_view), 0);
        waitForDestination(R.id.writer_detail);
        activity.onBackPressed();
        waitForDestination(R.id.navigation_home);
        // The book-detail step does not wait for home after back; the next tap waits for its own
        // destination.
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
    public void moreListsShowAFailedPageAndAskForEachNextPageOnce() throws Exception {
        startApp();
        int[] rows = {R.id.featured_writers_recycler_view, R.id.recent_events_recycler_view,
                R.id.recent_writers_recycler_view, R.id.recent_books_recycler_view};
        int[] buttons = {R.id.featured_writers_more_button, R.id.recent_events_more_button,
                R.id.recent_writers_more_button, R.id.recent_books_more_button};
        int[] lists = {R.id.featured_writers_list_recycler_view, R.id.recent_events_list_recycler_view,
                R.id.recent_writers_list_recycler_view, R.id.recent_books_list_recycler_view};
        // 7 featured writers and 8 events make 2 pages, 13 writers and 14 books make 3.
        int[] twoPages = {7, 8, 10, 10};
        // The arrays above are lined up by index, so i picks one row, its more button, its list
        // and its expected count.
        for (int i = 0; i < 4; i++) {
            RecyclerView row = view(rows[i]);
            waitUntil("first page", () -> count(row) == 5);
            click(buttons[i]);
            RecyclerView list = view(lists[i]);
            waitUntil("first page in the list", () -> count(list) == 5);

            goOffline();
            // A failed page request while offline must leave the list at its first five items.
            failsOffline(() -> scrollToEnd(list));
            assertEquals(5, count(list));
            goOnline();

            // The list settles at its bottom twice before the next page arrives.
            Runnable append = appendOf(i);
            // Two appends before the reply model two settles at the bottom; the list must grow by
            // one page only.
            append.run();
            append.run();
            int expected = twoPages[i];
            waitUntil("second page", () -> count(list) == expected);
            settle(1500);
            assertEquals(expected, count(list));
            activity.onBackPressed();
            waitForDestination(R.id.navigation_home);
        }
    }

    @Test
    public void writerCardsReboundToAWriterWithoutImagesDropTheEarlierWritersImages() {
        startApp();
        // Query strings keep these loads out of Picasso's memory cache, so they are still pending.
        String avatar = server.root() + "files/avatar3.png?recycled";
        String thumbnail = server.root() + "files/intro_thumb.png?recycled";
        Writer pictured = writer("Pictured", avatar, thumbnail);
        // Empty URLs are what the adapters get for a writer without avatar or video thumbnail.
        Writer plain = writer("Plain", "", "");

        // Each adapter binds the pictured writer and then the plain one on the same holder, as
        // RecyclerView does when it reuses a card.
        WritersAdapter writers = new WritersAdapter(activity);
        View card = bindThenRebind(writers, list -> writers.setWriterList(list), pictured, plain);
        FeaturedWritersAdapter featured = new FeaturedWritersAdapter(activity);
        View featuredCard = bindThenRebind(featured, list -> featured.setWriterList(list), pictured, plain);

        // Loads of the same images elsewhere finish together with the rows' earlier ones.
        ImageView avatarProbe = new ImageView(activity);
        ImageView thumbnailProbe = new ImageView(activity);
        // The probes load the same URLs, so when they have their bitmaps, the cards' earlier
        // requests for them have finished as well.
        Picasso.get().load(avatar).into(avatarProbe);
        Picasso.get().load(thumbnail).into(thumbnailProbe);
        // Picasso posts results on a delayed message, so the main looper clock is moved on while
        // waiting.
        waitUntil("images loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return avatarProbe.getDrawable() instanceof BitmapDrawable
                    && thumbnailProbe.getDrawable() instanceof BitmapDrawable;
        });
        // Any result still on its way to the rows is delivered in the next batches.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle(20);
        }

        // The rebound cards must show the empty placeholders rather than the pictured writer's
        // images, which arrive after the rebind.
        assertEquals(R.drawable.empty_cover_1to1, resource(card.findViewById(R.id.cover_image_view)));
        assertEquals(R.drawable.empty_cover_16to9, resource(featuredCard.findViewById(R.id.cover_image_view)));
        assertEquals(R.drawable.empty_cover_1to1, resource(featuredCard.findViewById(R.id.avatar_image_view)));
        // The plain writer has no thumbnail, so the featured card hides its play icon.
        assertEquals(View.INVISIBLE, featuredCard.findViewById(R.id.play_video_image_view).getVisibility());
    }

    @Test
    public void homeRowsReportFailedRequestsAndAReCreatedHomeScrollsSafelyOffline() throws Exception {
        startApp();
        RecyclerView events = view(R.id.recent_events_recycler_view);
        waitUntil("first page", () -> count(events) == 5);
        goOffline();
        scrollToEnd(events);
        // A failed next-page request while offline is reported; the scroll online afterwards
        // brings the second page of eight.
        waitForRequestFailed();
        goOnline();
        scrollToEnd(events);
        waitUntil("second page", () -> count(events) == 8);

        goOffline();
        controller.recreate(); // as on rotation: the rows keep their lists while their first pages fail
        // recreate builds a new activity, so the field is pointed at it before any view is looked
        // up.
        activity = controller.get();
        waitForDestination(R.id.navigation_home);
        waitForRequestFailed();
        int[] rows = {R.id.featured_writers_recycler_view, R.id.recent_events_recycler_view,
                R.id.recent_writers_recycler_view, R.id.recent_books_recycler_view};
        for (int id : rows) {
            RecyclerView row = view(id);
            // The rows must keep at least their first five items from before, and scrolling each
            // to its end offline must not throw.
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
        // Two appends before the reply must still add one page only: exactly ten books after
        // settling.
        model.appendNextPageOfRecentBooks();
        model.appendNextPageOfRecentBooks();
        waitUntil("second page", () -> count(books) >= 10);
        settle(1000);
        assertEquals(10, count(books));
    }

    /** The append of the "more" list on screen, as its scroll listener calls it. */
    private Runnable appendOf(int list) {
        // The ViewModel is taken from the fragment on screen, so this is called while the matching
        // list is open; the reference keeps that instance.
        ViewModelProvider provider = new ViewModelProvider(currentFragment());
        switch (list) {
            case 0:
                return provider.get(FeaturedWritersListViewModel.class)::appendNextPageOfFeaturedWriters;
            case 1:
                return provider.get(RecentEventsListViewModel.class)::appendNextPageOfRecentEvents;
            case 2:
                return provider.get(RecentWritersListViewModel.class)::appendNextPageOfRecentWriters;
            default:
                // default covers index 3, the recent books list.
                return provider.get(RecentBooksListViewModel.class)::appendNextPageOfRecentBooks;
        }
    }

    private static Writer writer(String name, String avatarUrl, String thumbnailUrl) {
        // Only the name and the image URLs set below are used by the bind tests.
        Writer writer = new Writer(name, "1", "Union", "Member", "Writes.");
        writer.setAvatarUrl(avatarUrl);
        writer.setVideoThumbnailUrl(thumbnailUrl);
        return writer;
    }

    /** Binds one card to the first writer, then, as a recycled row, to the second. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private View bindThenRebind(RecyclerView.Adapter adapter, Consumer<List<Writer>> setList,
                                Writer first, Writer second) {
        // The list holds one writer, so position 0 is that writer at each bind.
        setList.accept(Arrays.asList(first));
        // createViewHolder inflates the card against a bare FrameLayout parent, with view type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(holder, 0);
        setList.accept(Arrays.asList(second));
        // Binding the same holder again with the second list reproduces reuse of a recycled card.
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static int resource(ImageView image) {
        // Gives the resource id the image's drawable was made from, so placeholders can be
        // compared by id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
