/*
 * Robolectric tests that drive the app's browse screens through its UI: the home rows and their
 * "more" lists, the writers and books tabs with their type tabs and search boxes, and the event
 * detail screen. Each test calls startApp first. It then alternates UI actions with polling waits
 * on item counts, titles or destinations, because pages arrive asynchronously. The expected counts
 * follow the data the app is served here, in pages of five: for example, 5 then 10 then 13 recent
 * writers. The titles helper reads the shown titles as a set, and drag feeds raw touch events to a
 * list.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solvimex.cwdb.ui.nav.NavBooksViewModel;
import com.solvimex.cwdb.ui.nav.NavWritersViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** J4 home "more" lists, J5 writers tab, J6 books tab, J9 event detail; paging end, no-match search. */
public class BrowseTest extends AppTest {

    @Test
    public void homeMoreListsShowTheRowPageOnAndOpenDetails() {
        startApp();
        // Each row holds the home row's recycler, its more button, the list destination, the
        // list's recycler, the total after two pages and the detail destination. For recent
        // events, 5 items grow to 8, so item 7 is opened.
        int[][] cases = {
            {R.id.featured_writers_recycler_view, R.id.featured_writers_more_button, R.id.featured_writers_list,
                R.id.featured_writers_list_recycler_view, 7, R.id.writer_detail},
            {R.id.recent_events_recycler_view, R.id.recent_events_more_button, R.id.recent_events_list,
                R.id.recent_events_list_recycler_view, 8, R.id.event_detail},
            {R.id.recent_writers_recycler_view, R.id.recent_writers_more_button, R.id.recent_writers_list,
                R.id.recent_writers_list_recycler_view, 10, R.id.writer_detail},
            {R.id.recent_books_recycler_view, R.id.recent_books_more_button, R.id.recent_books_list,
                R.id.recent_books_list_recycler_view, 10, R.id.book_detail}};
        for (int[] c : cases) {
            RecyclerView row = view(c[0]);
            waitUntil("row", () -> count(row) == 5);
            Set<String> shown = titles(row);
            click(c[1]);
            waitForDestination(c[2]);
            RecyclerView list = view(c[3]);
            waitUntil("first page", () -> count(list) == 5);
            // The list's first page must hold the same titles as the home row. Sets are compared,
            // so order is ignored.
            assertEquals(shown, titles(list));
            scrollToEnd(list);
            // Scrolling to the end shows the load-more toast before the second page arrives.
            waitForToast(R.string.load_more_data);
            waitUntil("second page", () -> count(list) == c[4]);
            // The last position holds an item that only the second page can have loaded.
            clickItem(list, c[4] - 1);
            waitForDestination(c[5]);
            // Two back presses lead from detail to list and then to home, so the next case finds
            // its row on the home screen.
            activity.onBackPressed();
            waitForDestination(c[2]);
            activity.onBackPressed();
            waitForDestination(R.id.navigation_home);
        }
    }

    @Test
    public void writersTabFiltersByTypeAndNamePagesAndOpensWriter() {
        // Writers tab: the first type is labelled Novelist and totals 7 after two pages. The query
        // matches only Anna Kovacs, who is one of the five writers of the second type.
        browseTab(R.id.navigation_writers, R.id.writer_types_tab_layout, R.id.all_writers_recycler_view,
                R.id.writer_search_view, "Novelist", 7, "anna", "Anna Kovacs", R.id.writer_detail,
                "Anna Kovacs", "Sofia Ramirez", "Greta Vogel", "Ayla Demir", "Wang Fang");
    }

    @Test
    public void booksTabFiltersByTypeAndNamePagesAndOpensBook() {
        // Books tab: the first type is labelled Novel and totals 8. The second type has four
        // books, and the query matches only Ink and Bone.
        browseTab(R.id.navigation_books, R.id.book_types_tab_layout, R.id.all_books_recycler_view,
                R.id.book_search_view, "Novel", 8, "ink", "Ink and Bone", R.id.book_detail,
                "Salt and Silence", "Morning Verses", "Ink and Bone", "Songs of the Delta");
    }

    @Test
    public void eventDetailShowsTheEventAndOpensItsLink() {
        startApp();
        RecyclerView events = view(R.id.recent_events_recycler_view);
        waitUntil("events", () -> count(events) == 5);
        clickItem(events, 0);
        waitForDestination(R.id.event_detail);
        // The detail fields fill in after navigation, so the test waits for the title before
        // reading the other labels.
        waitUntil("title", () -> text(R.id.title_label).equals("Summer Literary Festival"));
        assertEquals("Harbour Square", text(R.id.place_label));
        assertEquals("2026-07-10 12:00", text(R.id.time_label));
        assertEquals("Three days of talks, readings and book stalls.", text(R.id.details_label));
        assertEquals("Summer Literary Festival", activity.getSupportActionBar().getTitle());
        click(R.id.external_link_button);
        // Robolectric records started activities instead of launching them, so the intent fired by
        // the link button can be inspected here.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/events/summer-festival", opened.getDataString());
    }

    @Test
    public void pagingStopsAtTheLastPageAndShowsTheTotal() {
        startApp();
        RecyclerView row = view(R.id.recent_writers_recycler_view);
        waitUntil("row", () -> count(row) == 5);
        click(R.id.recent_writers_more_button);
        RecyclerView list = view(R.id.recent_writers_list_recycler_view);
        scrollToEnd(list);
        waitUntil("page 2", () -> count(list) == 10);
        scrollToEnd(list);
        // The third page adds only 3 items, which makes 13 the last page's total.
        waitUntil("page 3", () -> count(list) == 13);
        // A further scroll finds no page left. The toast text is the string resource followed by
        // the total, here 13.
        assertEquals(string(R.string.no_more_data_to_load) + "13", nextToast(() -> scrollToEnd(list)));
        idle();
        // After idling, the count still being 13 shows the final scroll added nothing.
        assertEquals(13, count(list));

        activity.onBackPressed();
        tab(R.id.navigation_writers);
        RecyclerView grid = view(R.id.all_writers_recycler_view);
        waitUntil("first page", () -> count(grid) == 5);
        ((TabLayout) view(R.id.writer_types_tab_layout)).getTabAt(2).select();
        waitUntil("scholars", () -> count(grid) == 5);
        assertEquals(string(R.string.no_more_data_to_load) + "5", nextToast(() -> scrollToEnd(grid)));
        idle();
        assertEquals(5, count(grid));
    }

    @Test
    public void searchWithNoMatchShowsAnEmptyGridThatScrollsSafely() {
        startApp();
        int[][] tabs = {{R.id.navigation_writers, R.id.writer_search_view, R.id.all_writers_recycler_view},
            {R.id.navigation_books, R.id.book_search_view, R.id.all_books_recycler_view}};
        for (int[] t : tabs) {
            tab(t[0]);
            RecyclerView grid = view(t[2]);
            waitUntil("first page", () -> count(grid) == 5);
            ((SearchView) view(t[1])).setQuery("zzz", true);
            drag(grid); // while the search is pending: nothing is loaded yet
            // The dialog is captured while it shows, so its dismissal marks the search reply.
            Dialog progress = ShadowDialog.getLatestDialog();
            waitUntil("search reply", () -> !progress.isShowing());
            assertEquals(0, count(grid));
            // Dragging the empty grid must report a total of 0 instead of loading another page.
            assertEquals(string(R.string.no_more_data_to_load) + "0", nextToast(() -> {
                drag(grid);
                idle();
            }));
        }
    }

    @Test
    public void writersAndBooksTabsReportAFailedPageAndPageOnWhenOnlineAgain() throws Exception {
        startApp();
        int[][] tabs = {{R.id.navigation_writers, R.id.all_writers_recycler_view, 7},
            {R.id.navigation_books, R.id.all_books_recycler_view, 8}};
        for (int[] t : tabs) {
            tab(t[0]);
            RecyclerView grid = view(t[1]);
            waitUntil("first page", () -> count(grid) == 5);
            // While offline, a scroll to the end reports a failed request and the grid keeps its 5
            // items. Once back online, the same scroll loads page two, reaching 7 writers or 8
            // books.
            goOffline();
            scrollToEnd(grid);
            waitForRequestFailed();
            assertEquals(5, count(grid));
            goOnline();
            scrollToEnd(grid);
            waitUntil("second page", () -> count(grid) == t[2]);
        }
    }

    @Test
    public void aSecondScrollToTheEndWhilePagingAndATypeChangeWhilePagingLoadEachPageOnce() {
        startApp();
        tab(R.id.navigation_writers);
        RecyclerView writers = view(R.id.all_writers_recycler_view);
        waitUntil("first page", () -> count(writers) == 5);
        // The fragment is used as the owner, so this returns the ViewModel instance the tab itself
        // uses. That lets the test request pages directly.
        NavWritersViewModel writersModel = new ViewModelProvider(currentFragment()).get(NavWritersViewModel.class);
        writersModel.appendNextPageOfAllWriters();
        // The second request comes while the first is pending and must not load page two again.
        writersModel.appendNextPageOfAllWriters();
        // The wait accepts more than expected, so a duplicated page would pass it and then fail
        // the exact check after settling.
        waitUntil("second page", () -> count(writers) >= 7);
        settle(1000);
        assertEquals(7, count(writers));
        ((TabLayout) view(R.id.writer_types_tab_layout)).getTabAt(1).select();
        waitUntil("second type", () -> count(writers) == 5);
        ((TabLayout) view(R.id.writer_types_tab_layout)).getTabAt(0).select();
        waitUntil("first type", () -> count(writers) == 5);
        writersModel.appendNextPageOfAllWriters(); // the first type's page 2 is pending
        ((TabLayout) view(R.id.writer_types_tab_layout)).getTabAt(1).select();
        waitUntil("second type", () -> count(writers) >= 5);
        settle(1000);
        assertEquals(new HashSet<>(Arrays.asList("Anna Kovacs", "Sofia Ramirez", "Greta Vogel", "Ayla Demir",
                "Wang Fang")), titles(writers));

        tab(R.id.navigation_books);
        RecyclerView books = view(R.id.all_books_recycler_view);
        waitUntil("first page", () -> count(books) == 5);
        NavBooksViewModel booksModel = new ViewModelProvider(currentFragment()).get(NavBooksViewModel.class);
        booksModel.appendNextPageOfAllBooks();
        booksModel.appendNextPageOfAllBooks();
        waitUntil("second page", () -> count(books) >= 8);
        settle(1000);
        assertEquals(8, count(books));
        ((TabLayout) view(R.id.book_types_tab_layout)).getTabAt(1).select();
        // The second book type totals four, one short of a full page.
        waitUntil("second type", () -> count(books) == 4);
        ((TabLayout) view(R.id.book_types_tab_layout)).getTabAt(0).select();
        waitUntil("first type", () -> count(books) == 5);
        booksModel.appendNextPageOfAllBooks(); // the first type's page 2 is pending
        ((TabLayout) view(R.id.book_types_tab_layout)).getTabAt(1).select();
        waitUntil("second type", () -> count(books) >= 4);
        settle(1000);
        assertEquals(new HashSet<>(Arrays.asList("Salt and Silence", "Morning Verses", "Ink and Bone",
                "Songs of the Delta")), titles(books));
    }

    @Test
    public void reCreatedTabShowsTheFirstPageOfTheFirstTypeAgain() {
        startApp();
        int[][] tabs = {{R.id.navigation_writers, R.id.writer_types_tab_layout, R.id.all_writers_recycler_view},
            {R.id.navigation_books, R.id.book_types_tab_layout, R.id.all_books_recycler_view}};
        for (int[] t : tabs) {
            tab(t[0]);
            RecyclerView grid = view(t[2]);
            waitUntil("first page", () -> count(grid) == 5);
            Set<String> firstPage = titles(grid);
            ((TabLayout) view(t[1])).getTabAt(1).select();
            // Requiring other titles and at least 4 items covers both tabs: five writers and four
            // books.
            waitUntil("second type", () -> !titles(grid).equals(firstPage) && count(grid) >= 4);
            controller.recreate(); // as on rotation: the tab's ViewModel is kept
            // Recreating destroys the old activity, so the field must point to the new one before
            // further lookups.
            activity = controller.get();
            waitForDestination(t[0]);
            RecyclerView again = view(t[2]);
            // The test waits for the first type's first page and checks again after settling, so a
            // later reload of the second type would fail.
            waitUntil("first type's first page", () -> count(again) == 5 && titles(again).equals(firstPage));
            settle(1000);
            assertEquals(firstPage, titles(again));
        }
    }

    @Test
    public void clearingTheSearchBoxDropsTheNameFilter() {
        startApp();
        // Each row holds the tab, search view, grid, type tabs and the second type's total: 5
        // writers or 4 books.
        int[][] tabs = {{R.id.navigation_writers, R.id.writer_search_view, R.id.all_writers_recycler_view,
                R.id.writer_types_tab_layout, 5}, {R.id.navigation_books, R.id.book_search_view,
                R.id.all_books_recycler_view, R.id.book_types_tab_layout, 4}};
        String[] queries = {"anna", "ink"};
        for (int i = 0; i < tabs.length; i++) {
            int[] t = tabs[i];
            tab(t[0]);
            RecyclerView grid = view(t[2]);
            waitUntil("first page", () -> count(grid) == 5);
            ((TabLayout) view(t[3])).getTabAt(1).select();
            waitUntil("second type", () -> count(grid) == t[4]);
            Set<String> secondType = titles(grid);
            ((SearchView) view(t[1])).setQuery(queries[i], true);
            waitUntil("search", () -> count(grid) == 1);
            ((SearchView) view(t[1])).setQuery("", false);
            waitUntil("unfiltered second type", () -> count(grid) == t[4]);
            assertEquals(secondType, titles(grid));
        }
    }

    /**
     * The grid is expected to fill pages of five. secondType lists the second type's titles, and
     * its length is the expected count.
     */
    private void browseTab(int tabId, int tabsId, int gridId, int searchId, String firstType, int firstTypeTotal,
                           String query, String found, int detail, String... secondType) {
        startApp();
        tab(tabId);
        TabLayout tabs = view(tabsId);
        // The first type tab's label is checked before any paging.
        assertEquals(firstType, tabs.getTabAt(0).getText());
        RecyclerView grid = view(gridId);
        waitUntil("first page", () -> count(grid) == 5);
        scrollToEnd(grid);
        waitForToast(R.string.load_more_data);
        waitUntil("second page", () -> count(grid) == firstTypeTotal);

        tabs.getTabAt(1).select();
        // The type switch replaces the two loaded pages with the second type's titles.
        waitUntil("second type", () -> count(grid) == secondType.length);
        assertEquals(new HashSet<>(Arrays.asList(secondType)), titles(grid));

        ((SearchView) view(searchId)).setQuery(query, true);
        waitUntil("search", () -> count(grid) == 1);
        clickItem(grid, 0);
        waitForDestination(detail);
        waitUntil("detail", () -> text(R.id.title_label).equals(found));
    }

    private Set<String> titles(RecyclerView list) {
        Set<String> titles = new HashSet<>();
        // count is re-read on each pass, so the loop follows the list's current size.
        for (int i = 0; i < count(list); i++) {
            // A holder exists only for laid-out positions, so each position is scrolled to and the
            // looper idled before the holder is read. Equal titles collapse into one entry of the
            // set.
            list.scrollToPosition(i);
            idle();
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.title_label)).getText().toString());
        }
        return titles;
    }

    /** A slow upward drag that comes to rest, with no looper idling in between. */
    private static void drag(RecyclerView list) {
        // The drag starts at the centre and moves up 40 px every 10 ms for five steps, 200 px in
        // all. It then holds still until the lift at 1000 ms, so the release has no speed and
        // starts no fling.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 990, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
