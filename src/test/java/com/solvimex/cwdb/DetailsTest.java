/*
 * Robolectric tests that drive the app through its book detail, writer detail, chapter list and
 * chapter reader, reaching each detail screen by searching a bottom-navigation tab and tapping the
 * single result. Each test starts the app with startApp, and signed-in tests call signInAs before
 * it. Rows and replies arrive asynchronously, so the tests wait on view state or navigation
 * instead of checking right away. Paging checks get the screen's ViewModel through
 * ViewModelProvider on the current fragment and call its append methods directly, as if the row
 * were swiped twice. Offline checks wrap one action in failsOffline and then expect the screen to
 * move on, or the favorite icon to stay as it was.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solvimex.cwdb.global.ReadingPrefsManager;
import com.solvimex.cwdb.ui.details.BookDetailViewModel;
import com.solvimex.cwdb.ui.details.WriterDetailViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 book detail, J8 writer detail, J10 chapters and reader; detail screens without chapters, reviews or video. */
public class DetailsTest extends AppTest {

    @Test
    public void bookDetailShowsBookRowsShareReadingAndAsksGuestsToJoin() {
        startApp();
        // The search for "River" must narrow the books grid to exactly one item, which open taps
        // to reach the book detail.
        open(R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view, "River", R.id.book_detail);
        waitUntil("book", () -> text(R.id.title_label).equals("River of Lanterns"));
        assertEquals("Novel", text(R.id.subtitle_label));
        assertEquals("2018", text(R.id.extra_label));
        assertEquals("Li Ming", text(R.id.extra2_label));
        assertEquals("A family keeps a lantern shop on a changing river.", text(R.id.summary_label));
        RecyclerView authors = view(R.id.authors_recycler_view);
        RecyclerView reviews = view(R.id.reviews_recycler_view);
        RecyclerView similar = view(R.id.similar_books_recycler_view);
        // A detail row's first page holds five items; this book has one author, and more than five
        // reviews and similar books.
        waitUntil("rows", () -> count(authors) == 1 && count(reviews) == 5 && count(similar) == 5);
        // Reaching the end of the reviews row asks for the next page, which here adds one review
        // for a total of six.
        swipeToEnd(reviews);
        waitUntil("more reviews", () -> count(reviews) == 6);
        // With every review loaded, a further swipe asks for nothing and shows a toast ending in
        // the total count.
        assertEquals("No more to load. Total: 6", nextToast(() -> swipeToEnd(reviews)));

        // The share button starts a chooser; shared() unwraps the ACTION_SEND text from it.
        click(R.id.share_image_button);
        assertEquals("Read “River of Lanterns” on CWDB", shared());

        ImageButton favorite = view(R.id.favorite_image_button);
        // A guest sees the not-favorite drawable, because no favorite state is fetched without an
        // account.
        assertEquals(R.drawable.icon_favorite_no, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        click(R.id.favorite_image_button);
        // For a guest, the favorite tap opens the join dialog instead of a request, and its
        // negative button leaves the detail screen in place for the next tap.
        joinDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(R.id.add_review_button);
        // The same dialog from the add-review button, this time accepted, leads to the account
        // prompt.
        joinDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDestination(R.id.account_prompt);
        activity.onBackPressed();

        // Start reading moves to the chapter list; back must return to this same book detail.
        click(R.id.start_reading_button);
        waitForDestination(R.id.chapter_list);
        activity.onBackPressed();
        waitForDestination(R.id.book_detail);
        click(R.id.back_to_home_image_button);
        waitForDestination(R.id.navigation_home);
    }

    @Test
    public void writerDetailShowsWriterVideoRowsAndShare() {
        startApp();
        open(R.id.navigation_writers, R.id.writer_search_view, R.id.all_writers_recycler_view, "Li Ming", R.id.writer_detail);
        waitUntil("writer", () -> text(R.id.title_label).equals("Li Ming"));
        assertEquals("Novelist | Scholar", text(R.id.subtitle_label));
        assertEquals("Shanghai Writers Association", text(R.id.extra_label));
        assertEquals("Member", text(R.id.extra2_label));
        assertEquals("Writes river-town novels and essays on memory.", text(R.id.summary_label));

        // Li Ming has an intro video, so the video frame is shown; the writer without one is
        // checked in detailsHideWhatTheItemLacks.
        assertEquals(View.VISIBLE, view(R.id.video_frame_layout).getVisibility());
        click(R.id.play_video_image_view);
        VideoView video = view(R.id.video_view);
        // The play tap hands the VideoView the video's URL on the test server, and the thumbnail
        // turns INVISIBLE rather than GONE.
        assertEquals(server.root() + "files/intro.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, view(R.id.video_thumbnail_image_view).getVisibility());

        RecyclerView books = view(R.id.owned_books_recycler_view);
        RecyclerView similar = view(R.id.similar_writers_recycler_view);
        // Li Ming owns three books; similar writers come five to a page, so one swipe to the end
        // brings ten.
        waitUntil("rows", () -> count(books) == 3 && count(similar) == 5);
        swipeToEnd(similar);
        waitUntil("more writers", () -> count(similar) == 10);

        click(R.id.share_image_button);
        assertEquals("Meet the writer Li Ming on CWDB", shared());

        // An owned book opens its detail, and back returns to the writer it was opened from.
        clickItem(books, 0);
        waitForDestination(R.id.book_detail);
        activity.onBackPressed();
        waitForDestination(R.id.writer_detail);
        click(R.id.back_to_home_image_button);
        waitForDestination(R.id.navigation_home);
    }

    @Test
    public void readerShowsChapterRestylesAndKeepsStyleForNextChapter() throws Exception {
        // Clears the INSTANCE field of ReadingPrefsManager so that the reader starts from its
        // first style (type 2, 18 sp) rather than one left over from an earlier test.
        Backend.clear(ReadingPrefsManager.class, "INSTANCE");
        startApp();
        open(R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view, "River", R.id.book_detail);
        click(R.id.start_reading_button);
        waitForDestination(R.id.chapter_list);
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("chapters", () -> count(chapters) == 3);
        // The chapter list puts the book's title in the action bar.
        assertEquals("River of Lanterns", activity.getSupportActionBar().getTitle());
        // Index 1 opens the second of the three chapters, whose text is awaited next.
        clickItem(chapters, 1);
        waitForDestination(R.id.chapter_detail);
        waitForText("That spring the river rose to the third step.");
        assertStyle(2, 18);

        View panel = view(R.id.font_adjust_constraint_layout);
        // The change-font menu item toggles the adjust panel between VISIBLE and INVISIBLE; the
        // third tap leaves it open for the buttons below.
        shadowOf(activity).clickMenuItem(R.id.item_change_font);
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.item_change_font);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.item_change_font);
        // The white button switches to colour type 1 and keeps the size at 18 sp.
        click(R.id.white_font_image_button);
        assertStyle(1, 18);
        // The night-owl button selects colour type 3, and size-bar progress 80 is expected to give
        // 21 sp.
        click(R.id.nightowl_font_image_button);
        ((SeekBar) view(R.id.font_size_seek_bar)).setProgress(80);
        assertStyle(3, 21);
        ((SeekBar) view(R.id.brightness_seek_bar)).setProgress(51);
        // The brightness bar sets the window's screenBrightness attribute, compared within 0.001.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Back to the list, then the third chapter: it must open in the last style chosen (type 3,
        // 21 sp), not the first one.
        activity.onBackPressed();
        waitForDestination(R.id.chapter_list);
        clickItem(view(R.id.chapters_list_recycler_view), 2);
        waitForText("A thousand lanterns went downstream in one night.");
        assertStyle(3, 21);
    }

    @Test
    public void detailsHideWhatTheItemLacks() {
        startApp();
        tab(R.id.navigation_writers);
        RecyclerView grid = view(R.id.all_writers_recycler_view);
        waitUntil("first page", () -> count(grid) == 5);
        ((TabLayout) view(R.id.writer_types_tab_layout)).getTabAt(1).select();
        waitUntil("poets", () -> count(grid) == 5);
        ((SearchView) view(R.id.writer_search_view)).setQuery("Anna", true);
        waitUntil("search", () -> count(grid) == 1);
        clickItem(grid, 0);
        waitUntil("writer without video", () -> text(R.id.title_label).equals("Anna Kovacs"));
        // Anna Kovacs has no video, so the whole frame is GONE rather than merely hiding its
        // thumbnail.
        assertEquals(View.GONE, view(R.id.video_frame_layout).getVisibility());

        RecyclerView books = view(R.id.owned_books_recycler_view);
        waitUntil("owned book", () -> count(books) == 1);
        clickItem(books, 0);
        waitUntil("book without chapters", () -> text(R.id.title_label).equals("Morning Verses"));
        // Her one book has no reviews and no chapters: a hint takes the place of the reviews row,
        // and the start-reading button is GONE.
        waitUntil("no reviews hint", () -> view(R.id.no_reviews_hint_text_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.reviews_recycler_view).getVisibility());
        assertEquals(View.GONE, view(R.id.start_reading_button).getVisibility());
    }

    @Test
    public void detailScreensShowFailedRequestsAndWorkAgainOnline() throws Exception {
        // The reader account has this book and Li Ming among its favorites, so both detail screens
        // start with the yes icon.
        signInAs("reader@example.com", "secret2");
        startApp();
        open(R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view, "River", R.id.book_detail);
        // River of Lanterns and Li Ming are among Reader's favorites.
        waitForIcon(R.drawable.icon_favorite_yes);
        // A favorite tap that fails offline must leave the icon at yes and the button enabled
        // again; the same tap online then turns it to no.
        goOffline();
        failsOffline(() -> click(R.id.favorite_image_button));
        waitForIcon(R.drawable.icon_favorite_yes);
        goOnline();
        click(R.id.favorite_image_button);
        waitForIcon(R.drawable.icon_favorite_no);

        goOffline();
        // The chapter list is still navigated to while its request fails; the test leaves it and
        // reopens it online to get the three chapters.
        failsOffline(() -> click(R.id.start_reading_button));
        assertEquals(R.id.chapter_list, nav().getCurrentDestination().getId());
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.book_detail);
        click(R.id.start_reading_button);
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("chapters", () -> count(chapters) == 3);
        goOffline();
        // Offline, a chapter tap still reaches the chapter detail screen, whose content request
        // fails.
        failsOffline(() -> clickItem(chapters, 0));
        assertEquals(R.id.chapter_detail, nav().getCurrentDestination().getId());
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.chapter_list);
        activity.onBackPressed();
        waitForDestination(R.id.book_detail);

        RecyclerView authors = view(R.id.authors_recycler_view);
        waitUntil("author", () -> count(authors) == 1);
        goOffline();
        // The author tap likewise reaches the writer detail, which is reopened online so its
        // favorite state can load.
        failsOffline(() -> clickItem(authors, 0));
        assertEquals(R.id.writer_detail, nav().getCurrentDestination().getId());
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.book_detail);
        clickItem(view(R.id.authors_recycler_view), 0);
        waitForDestination(R.id.writer_detail);
        waitForIcon(R.drawable.icon_favorite_yes);
        goOffline();
        failsOffline(() -> click(R.id.favorite_image_button));
        waitForIcon(R.drawable.icon_favorite_yes);
        goOnline();
        click(R.id.favorite_image_button);
        waitForIcon(R.drawable.icon_favorite_no);

        RecyclerView books = view(R.id.owned_books_recycler_view);
        waitUntil("owned books", () -> count(books) == 3);
        goOffline();
        // The last offline tap opens an owned book's detail while its requests fail; nothing is
        // reopened after it.
        failsOffline(() -> clickItem(books, 0));
        assertEquals(R.id.book_detail, nav().getCurrentDestination().getId());
        goOnline();
    }

    @Test
    public void favoriteButtonWaitsForTheResultOfItsOwnTap() throws Exception {
        signInAs("reader@example.com", "secret2");
        startApp();
        open(R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view, "River", R.id.book_detail);
        // Runs the same tap sequence on the book detail and then on the writer detail, both
        // favorites of this account.
        toggleThreeTimes();
        open(R.id.navigation_writers, R.id.writer_search_view, R.id.all_writers_recycler_view, "Li Ming", R.id.writer_detail);
        toggleThreeTimes();
    }

    @Test
    public void detailRowsAskForEachNextPageOnce() {
        startApp();
        // Paging is checked through the ViewModels so that the second call comes before the first
        // page's reply.
        open(R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view, "River", R.id.book_detail);
        RecyclerView reviews = view(R.id.reviews_recycler_view);
        waitUntil("first page of reviews", () -> count(reviews) == 5);
        BookDetailViewModel book = new ViewModelProvider(currentFragment()).get(BookDetailViewModel.class);
        // The row is swiped at its end again before the next page arrives.
        book.appendNextPageOfReviews();
        // This second call, made while the first is pending, must not add a second copy of page 2:
        // after a settle the count is still six.
        book.appendNextPageOfReviews();
        waitUntil("6 reviews", () -> count(reviews) == 6);
        settle(1500);
        assertEquals(6, count(reviews));
        // A swipe right after the reviews are reloaded (as after adding one) waits for page 1.
        book.fetchReviewsFromScratch();
        // An append right after fetchReviewsFromScratch must not add page 2 to an empty list; only
        // page 1's five reviews remain.
        book.appendNextPageOfReviews();
        waitUntil("page 1 again", () -> count(reviews) == 5);
        settle(1500);
        assertEquals(5, count(reviews));

        activity.onBackPressed();
        open(R.id.navigation_writers, R.id.writer_search_view, R.id.all_writers_recycler_view, "Li Ming", R.id.writer_detail);
        RecyclerView similar = view(R.id.similar_writers_recycler_view);
        waitUntil("first page of similar writers", () -> count(similar) == 5);
        WriterDetailViewModel writer = new ViewModelProvider(currentFragment()).get(WriterDetailViewModel.class);
        // The same double call on similar writers must end at exactly ten, the first page plus one
        // more.
        writer.appendNextPageOfSimilarWriters();
        writer.appendNextPageOfSimilarWriters();
        waitUntil("10 similar writers", () -> count(similar) == 10);
        settle(1500);
        assertEquals(10, count(similar));
    }

    /**
     * Undoes, does and undoes the favorite (Reader's at the start): each tap leaves the button
     * disabled until that tap's own reply has come.
     */
    private void toggleThreeTimes() {
        // Each tap's expected icon follows the one before: yes to no, no to yes, yes to no, ending
        // with the favorite removed.
        waitForIcon(R.drawable.icon_favorite_yes);
        int[] icons = {R.drawable.icon_favorite_no, R.drawable.icon_favorite_yes, R.drawable.icon_favorite_no};
        // The toast count before the taps is recorded, so that after the taps it can be checked
        // that none of the replies showed a toast.
        int toasts = ShadowToast.shownToastCount();
        for (int icon : icons) {
            ImageButton favorite = view(R.id.favorite_image_button);
            favorite.performClick();
            // The button is disabled at once on tap, so a second tap cannot be sent before the
            // reply; waitForIcon then needs it enabled again.
            assertFalse("enabled before the reply", favorite.isEnabled());
            waitForIcon(icon);
        }
        settle(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private int icon() {
        // getCreatedFromResId gives the drawable resource the button's image was made from, so
        // icons are compared as resource ids.
        return shadowOf(((ImageButton) view(R.id.favorite_image_button)).getDrawable()).getCreatedFromResId();
    }

    private void waitForIcon(int drawable) {
        // All three conditions must hold at once: the icon alone may show the new state while the
        // request is still pending and the button is disabled.
        waitUntil("favorite icon", () -> view(R.id.favorite_image_button).getVisibility() == View.VISIBLE
                && view(R.id.favorite_image_button).isEnabled() && icon() == drawable);
    }

    private void assertStyle(int colorType, int sizeSp) {
        TextView content = view(R.id.content_text_view);
        // Colours are looked up by name, font_background_N and font_text_N for colour type N; a
        // type with no such colour gives id 0, and getColor then throws.
        int bg = activity.getResources().getIdentifier("font_background_" + colorType, "color", activity.getPackageName());
        int fg = activity.getResources().getIdentifier("font_text_" + colorType, "color", activity.getPackageName());
        // The content's background must be a ColorDrawable, or the cast fails.
        assertEquals(activity.getColor(bg), ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(activity.getColor(fg), content.getCurrentTextColor());
        // The size in sp is turned into pixels with the current display metrics, since getTextSize
        // reports pixels; 0.01 allows for rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                activity.getResources().getDisplayMetrics()), content.getTextSize(), 0.01f);
    }

    /** Searches a tab for one item and opens it. */
    private void open(int tabId, int searchId, int gridId, String query, int detail) {
        tab(tabId);
        RecyclerView grid = view(gridId);
        // The grid's first page of five must have arrived before the search, so that the count of
        // one awaited next can only come from the search.
        waitUntil("first page", () -> count(grid) == 5);
        ((SearchView) view(searchId)).setQuery(query, true);
        waitUntil("search", () -> count(grid) == 1);
        clickItem(grid, 0);
        waitForDestination(detail);
    }

    private AlertDialog joinDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the join_content string, which tells the join dialog apart
        // from any other AlertDialog.
        assertEquals(string(R.string.join_content), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** The text of the ACTION_SEND the share chooser was started with. */
    private String shared() {
        // getNextStartedActivity takes the next intent the activity started, so each call consumes
        // one share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the shared text is in
        // that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A horizontal scroll to the end of a row, as a swipe to the left ends. */
    private static void swipeToEnd(RecyclerView row) {
        // A distance of 100000 px is larger than any row, so the scroll stops at the last item;
        // idle then runs the tasks the scroll posted.
        row.scrollBy(100000, 0);
        idle();
    }
}
