/*
 * Robolectric tests of the Me tab and the lists it opens (favorite writers, favorite books, my
 * reviews, my books), for an account with writer details, a reader account and a guest. Accounts
 * are signed in with signInAs before startApp. Some tests first change the account's favorites and
 * reviews by posting to the server's v1 API with the returned token, so the lists have known
 * lengths once the app loads them. openMeTab waits on NavMeViewModel until all three first pages
 * are non-null before the readings row is used. Paging checks call the list ViewModels' append
 * methods twice before a reply, and offline checks expect the navigation to happen even though its
 * request fails.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvimex.cwdb.ui.list.FavoriteWritersListViewModel;
import com.solvimex.cwdb.ui.list.MyReviewsListViewModel;
import com.solvimex.cwdb.ui.nav.NavMeViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/** J18 the Me tab, J19 favorites; then the signed-out and empty-row rules. */
public class MeTest extends AppTest {

    @Test
    public void meTabShowsWriterUserWithRowsAndOpensEachScreen() throws Exception {
        signInAs("13800000001", "secret1");
        RecyclerView rows = openMeTab();
        // The readings row always holds three entries: favorite writers, favorite books and my
        // reviews.
        assertEquals(3, count(rows));
        waitForText(string(R.string.welcome) + " Li Ming");
        waitForText("2025-06-01 " + string(R.string.reg_date));
        waitForText("Novelist | Scholar");
        waitForText("Shanghai Writers Association");
        RecyclerView books = view(R.id.me_my_books_recycler_view);
        waitUntil("my books", () -> count(books) == 3);
        // A signed-in writer sees neither the join view nor the register-writer offer, but does
        // see the more button for their own books.
        assertEquals(View.GONE, view(R.id.me_join_view).getVisibility());
        assertEquals(View.GONE, view(R.id.me_register_writer_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.me_my_books_more_button).getVisibility());

        ImageView avatar = view(R.id.me_user_avatar_image_view);
        // Picasso batches its results on a delayed message: let the clock move while waiting.
        waitUntil("avatar loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The avatar counts as loaded only once it is a bitmap made from neither the loading
            // animation nor the default avatar resource.
            return avatar.getDrawable() instanceof BitmapDrawable && !Arrays.asList(R.drawable.progress_animation,
                    R.drawable.icon_avatar_user).contains(shadowOf(avatar.getDrawable()).getCreatedFromResId());
        });

        int[] titles = {R.string.favorite_writers, R.string.favorite_books, R.string.my_reviews};
        int[] lists = {R.id.favorite_writers_list, R.id.favorite_books_list, R.id.my_reviews_list};
        for (int i = 0; i < 3; i++) {
            RecyclerView row = view(R.id.me_my_readings_recycler_view);
            // The entry is scrolled into view and laid out before its view holder is looked up,
            // since off-screen positions have none.
            row.scrollToPosition(i);
            idle();
            assertTrue(hasText(row.findViewHolderForAdapterPosition(i).itemView, string(titles[i])));
            clickItem(row, i);
            waitForDestination(lists[i]);
            activity.onBackPressed();
            waitForDestination(R.id.navigation_me);
        }
        click(R.id.me_settings_button);
        waitForDestination(R.id.app_main_settings);
        activity.onBackPressed();
        click(R.id.me_user_edit_image_button);
        waitForDestination(R.id.account_edit);
        activity.onBackPressed();
        waitForDestination(R.id.navigation_me);

        // Seven taps on the issue-by image show no dialog; the eighth shows one whose message
        // starts with "Author:".
        for (int i = 0; i < 7; i++) click(R.id.me_issue_by_image_view);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        click(R.id.me_issue_by_image_view);
        AlertDialog author = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(author.isShowing());
        assertTrue(((TextView) author.findViewById(android.R.id.message)).getText().toString().startsWith("Author:"));
    }

    @Test
    public void favoritesToggleOnDetailsAndListsFollow() throws Exception {
        signInAs("reader@example.com", "secret2");
        openMeTab();
        clickItem(view(R.id.me_my_readings_recycler_view), 1);
        waitForDestination(R.id.favorite_books_list);
        RecyclerView favBooks = view(R.id.favorite_books_list_recycler_view);
        waitUntil("3 favorite books", () -> count(favBooks) == 3);
        clickItem(favBooks, 0);
        waitForDestination(R.id.book_detail);
        waitForText("Morning Verses");
        waitForIcon(R.drawable.icon_favorite_yes);
        click(R.id.favorite_image_button);
        // Removing Morning Verses on its detail screen must drop it from the favorite books list,
        // which has two items on return.
        waitForIcon(R.drawable.icon_favorite_no);
        activity.onBackPressed();
        waitForDestination(R.id.favorite_books_list);
        RecyclerView after = view(R.id.favorite_books_list_recycler_view);
        waitUntil("2 favorite books", () -> count(after) == 2);
        assertTrue(!hasText(after, "Morning Verses"));

        activity.onBackPressed();
        waitForDestination(R.id.navigation_me);
        clickItem(view(R.id.me_my_readings_recycler_view), 0);
        waitForDestination(R.id.favorite_writers_list);
        RecyclerView favWriters = view(R.id.favorite_writers_list_recycler_view);
        waitUntil("2 favorite writers", () -> count(favWriters) == 2);
        clickItem(favWriters, 1);
        waitForDestination(R.id.writer_detail);
        waitForText("Li Ming");
        waitForIcon(R.drawable.icon_favorite_yes);
        click(R.id.favorite_image_button);
        // Li Ming is removed and favorited again; the list on return is expected to put him first.
        waitForIcon(R.drawable.icon_favorite_no);
        click(R.id.favorite_image_button);
        waitForIcon(R.drawable.icon_favorite_yes);
        activity.onBackPressed();
        RecyclerView writersAfter = view(R.id.favorite_writers_list_recycler_view);
        waitUntil("Li Ming first again", () -> count(writersAfter) == 2
                && hasText(writersAfter.findViewHolderForAdapterPosition(0).itemView, "Li Ming"));
    }

    @Test
    public void signedOutMeShowsOnlyJoinAndWriterDetailOffersJoinInsteadOfFavorite() {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
        // A guest sees only the join view, and the user, readings and register-writer views are
        // GONE.
        assertEquals(View.VISIBLE, view(R.id.me_join_view).getVisibility());
        assertEquals(View.GONE, view(R.id.me_user_view).getVisibility());
        assertEquals(View.GONE, view(R.id.me_my_readings_view).getVisibility());
        assertEquals(View.GONE, view(R.id.me_register_writer_view).getVisibility());
        click(R.id.me_join_button);
        waitForDestination(R.id.account_prompt);

        // Book detail's guest path is DetailsTest's; the writer detail must not ask is-favorite either.
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_home);
        RecyclerView writers = view(R.id.featured_writers_recycler_view);
        waitUntil("writers", () -> count(writers) > 0);
        clickItem(writers, 0);
        waitForDestination(R.id.writer_detail);
        // The writer detail shows the no icon for a guest, and a tap opens the join dialog whose
        // positive button leads to the account prompt.
        waitForIcon(R.drawable.icon_favorite_no);
        click(R.id.favorite_image_button);
        joinDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDestination(R.id.account_prompt);
    }

    @Test
    public void emptyFavoritesRowSaysNoRecordsAndFavoriteListPagesToItsEnd() throws Exception {
        String token = signInAs("reader@example.com", "secret2").getToken();
        // Removing both of the reader's favorite writers empties that row, and adding four books
        // brings the favorite books to seven.
        post(token, "writers/1/favorite/undo");
        post(token, "writers/4/favorite/undo");
        for (int bid : new int[] {3, 4, 6, 7}) post(token, "books/" + bid + "/favorite");
        openMeTab();
        clickItem(view(R.id.me_my_readings_recycler_view), 0);
        // Tapping an empty row shows the no-records toast and does not navigate.
        waitForToast(R.string.no_records_found);
        assertEquals(R.id.navigation_me, nav().getCurrentDestination().getId());

        clickItem(view(R.id.me_my_readings_recycler_view), 1);
        waitForDestination(R.id.favorite_books_list);
        RecyclerView list = view(R.id.favorite_books_list_recycler_view);
        waitUntil("first page", () -> count(list) == 5);
        scrollToEnd(list);
        waitForToast(R.string.load_more_data);
        // Seven favorite books come as five and then two; the next scroll reports no more, ending
        // in 7.
        waitUntil("second page", () -> count(list) == 7);
        scrollToEnd(list);
        waitForToast(R.string.no_more_data_to_load);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("7"));
    }

    @Test
    public void myListsShowAFailedRequestAndOpenAgainOnline() throws Exception {
        signInAs("13800000001", "secret1");
        RecyclerView rows = openMeTab();
        int[] lists = {R.id.favorite_writers_list, R.id.favorite_books_list, R.id.my_reviews_list};
        int[] views = {R.id.favorite_writers_list_recycler_view, R.id.favorite_books_list_recycler_view,
                R.id.my_reviews_list_recycler_view};
        for (int i = 0; i < 3; i++) {
            goOffline();
            // The lambda needs an effectively final copy of the loop index.
            int row = i;
            failsOffline(() -> clickItem(view(R.id.me_my_readings_recycler_view), row));
            // Offline, each list is still navigated to while its request fails; back and a tap
            // online must then load its two items.
            assertEquals(lists[i], nav().getCurrentDestination().getId());
            goOnline();
            activity.onBackPressed();
            waitForDestination(R.id.navigation_me);
            clickItem(rows, i);
            RecyclerView list = view(views[i]);
            waitUntil("list online", () -> count(list) == 2);
            activity.onBackPressed();
            waitForDestination(R.id.navigation_me);
        }
        RecyclerView books = view(R.id.me_my_books_recycler_view);
        waitUntil("my books", () -> count(books) == 3);
        goOffline();
        failsOffline(() -> click(R.id.me_my_books_more_button));
        // The my-books list is also navigated to offline, and reopening it online brings the
        // account's three books.
        assertEquals(R.id.my_books_list, nav().getCurrentDestination().getId());
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.navigation_me);
        click(R.id.me_my_books_more_button);
        RecyclerView myBooks = view(R.id.my_books_list_recycler_view);
        waitUntil("my books online", () -> count(myBooks) == 3);
    }

    @Test
    public void favoriteWritersAndMyReviewsAskForEachNextPageOnce() throws Exception {
        String token = signInAs("reader@example.com", "secret2").getToken();
        // Adding five writers and four reviews gives seven favorite writers and six reviews, so
        // each list has one page of five and a partial second page.
        for (int wid : new int[] {2, 3, 5, 6, 7}) post(token, "writers/" + wid + "/favorite");
        for (int bid : new int[] {3, 4, 6, 7}) post(token, "books/" + bid + "/reviews/add?title=Note&content=Read&rating=3");
        openMeTab();

        clickItem(view(R.id.me_my_readings_recycler_view), 0);
        waitForDestination(R.id.favorite_writers_list);
        RecyclerView writers = view(R.id.favorite_writers_list_recycler_view);
        waitUntil("first page", () -> count(writers) == 5);
        FavoriteWritersListViewModel writersModel = new ViewModelProvider(currentFragment()).get(FavoriteWritersListViewModel.class);
        // The list settles at its bottom twice before the next page arrives.
        writersModel.appendNextPageOfFavoriteWriters();
        writersModel.appendNextPageOfFavoriteWriters();
        // The double append must add the second page once: seven writers and six reviews after
        // settling.
        waitUntil("7 favorite writers", () -> count(writers) == 7);
        settle(1500);
        assertEquals(7, count(writers));

        activity.onBackPressed();
        waitForDestination(R.id.navigation_me);
        clickItem(view(R.id.me_my_readings_recycler_view), 2);
        waitForDestination(R.id.my_reviews_list);
        RecyclerView reviews = view(R.id.my_reviews_list_recycler_view);
        waitUntil("first page", () -> count(reviews) == 5);
        MyReviewsListViewModel reviewsModel = new ViewModelProvider(currentFragment()).get(MyReviewsListViewModel.class);
        reviewsModel.appendNextPageOfMyReviews();
        reviewsModel.appendNextPageOfMyReviews();
        waitUntil("6 reviews", () -> count(reviews) == 6);
        settle(1500);
        assertEquals(6, count(reviews));
    }

    @Test
    public void meTabReportsFailedRequestsAndLoadsWhenOnlineAgain() throws Exception {
        signInAs("13800000001", "secret1");
        startApp();
        goOffline();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
        waitForRequestFailed();

        goOnline();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_home);
        waitForDestination(R.id.navigation_home);
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
        waitForText(string(R.string.welcome) + " Li Ming");
    }

    /** Starts the app, opens the Me tab and waits until its three first pages have arrived. */
    private RecyclerView openMeTab() {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
        // The ViewModel is shared with the Me fragment, so its first pages become non-null when
        // the rows have their data.
        NavMeViewModel vm = new ViewModelProvider(currentFragment()).get(NavMeViewModel.class);
        waitUntil("Me rows", () -> vm.getFirstPageOfFavoriteWriters() != null
                && vm.getFirstPageOfFavoriteBooks() != null && vm.getFirstPageOfMyReviews() != null);
        return view(R.id.me_my_readings_recycler_view);
    }

    private int icon() {
        return shadowOf(((ImageButton) view(R.id.favorite_image_button)).getDrawable()).getCreatedFromResId();
    }

    private void waitForIcon(int drawable) {
        // The button must also be enabled, so a favorite request still pending does not pass the
        // wait.
        waitUntil("favorite icon", () -> view(R.id.favorite_image_button).getVisibility() == View.VISIBLE
                && view(R.id.favorite_image_button).isEnabled() && icon() == drawable);
    }

    private AlertDialog joinDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Besides the message check, the dialog must be showing, so an earlier dismissed join
        // dialog does not pass.
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.join_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Sets up the user's favorites on the stand-in, as earlier sessions of the app would have. */
    private void post(String token, String path) throws Exception {
        // Paths are relative to the server's v1 API and are sent with the account's bearer token;
        // each must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(server.root() + "v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, c.getResponseCode());
        // The reply body is closed so the connection is released.
        c.getInputStream().close();
    }
}
