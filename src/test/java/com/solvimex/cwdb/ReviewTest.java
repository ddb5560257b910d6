/*
 * Drives the review screens through the running app and checks where navigation lands and what
 * each list shows. Two helpers reach the forms: one opens the add-review form from a favourite
 * book's detail page, and the other opens the edit form for the first row of the my-reviews list.
 * Each test fills fields, taps okay, delete or the page background, and then checks errors, the
 * current destination and list rows. The offline tests pass each failing submit to failsOffline
 * and check the form is still the current destination. They then go back online and repeat the
 * same tap, so each one ends on the same success path as the online tests.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.ui.nav.NavMeViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J20 adding a review from book detail, J21 my reviews; then the review form's limits. */
public class ReviewTest extends AppTest {

    @Test
    public void addedReviewShowsFirstInBookDetailReviewsRow() throws Exception {
        openReviewAddForRiverOfLanterns();
        // The form's title and subtitle labels name the chosen book, which shows the helper opened
        // the intended favourite.
        assertEquals("River of Lanterns", ((TextView) view(R.id.title_label)).getText().toString());
        assertEquals("Li Ming", ((TextView) view(R.id.subtitle_label)).getText().toString());
        ((RatingBar) view(R.id.review_add_rating_bar)).setRating(4);
        type(R.id.review_add_title_text_input_edit_text, "Bright river");
        type(R.id.review_add_content_text_input_edit_text, "Lanterns all night.");
        click(R.id.review_add_okay_button);

        // The detail page showed five reviews before the add and still counts five after it, with
        // the new one at position zero, so the row holds a fixed page with the newest review
        // first.
        waitForDestination(R.id.book_detail);
        RecyclerView after = view(R.id.reviews_recycler_view);
        // Row zero is read only after count > 0 short-circuits, so a missing view holder before
        // the list binds does not throw inside the wait.
        waitUntil("new review first", () -> count(after) > 0
                && hasText(after.findViewHolderForAdapterPosition(0).itemView, "Bright river"));
        assertEquals(5, count(after));
        // The signed-in reader's display name appears on the new row.
        assertTrue(hasText(after.findViewHolderForAdapterPosition(0).itemView, "Reader"));
    }

    @Test
    public void myReviewsListEditsAndDeletesReviews() throws Exception {
        openMeTabAsReader();
        // Position two of the Me tab's readings list opens my reviews; the reader owns exactly two
        // reviews, and the first is the one edited and then deleted below.
        clickItem(view(R.id.me_my_readings_recycler_view), 2);
        waitForDestination(R.id.my_reviews_list);
        RecyclerView list = view(R.id.my_reviews_list_recycler_view);
        waitUntil("2 reviews", () -> count(list) == 2);
        assertTrue(hasText(list.findViewHolderForAdapterPosition(0).itemView, "Letters from the North"));
        assertTrue(hasText(list.findViewHolderForAdapterPosition(0).itemView, "Warm letters"));

        // The edit form is filled in from the first review: its title, its content and its
        // four-star rating.
        editFirst(list);
        assertEquals("Letters from the North", ((TextView) view(R.id.title_label)).getText().toString());
        assertEquals("Warm letters", text(R.id.review_edit_title_text_input_edit_text));
        assertEquals("Two voices that feel real.", text(R.id.review_edit_content_text_input_edit_text));
        assertEquals(4f, ((RatingBar) view(R.id.review_edit_rating_bar)).getRating(), 0f);
        // Clearing the title blocks the save: the layout shows the invalid-input error and
        // navigation stays on the edit screen.
        type(R.id.review_edit_title_text_input_edit_text, "");
        click(R.id.review_edit_okay_button);
        assertEquals(string(R.string.invalid_input), error(R.id.review_edit_title_text_input_layout));
        assertEquals(R.id.review_edit, nav().getCurrentDestination().getId());
        type(R.id.review_edit_title_text_input_edit_text, "Warmer letters");
        click(R.id.review_edit_okay_button);
        // After the return, the list is fetched again instead of reusing the earlier reference,
        // and it must still hold two rows with the new title first.
        waitForDestination(R.id.my_reviews_list);
        RecyclerView edited = view(R.id.my_reviews_list_recycler_view);
        waitUntil("edited title", () -> count(edited) == 2
                && hasText(edited.findViewHolderForAdapterPosition(0).itemView, "Warmer letters"));

        editFirst(edited);
        // Delete is a menu item on the edit screen; idling lets the confirmation dialog show
        // before the latest dialog is read and its positive button is tapped.
        shadowOf(activity).clickMenuItem(R.id.item_review_delete);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDestination(R.id.my_reviews_list);
        RecyclerView left = view(R.id.my_reviews_list_recycler_view);
        // Only the other review is left, so the count drops from two to one.
        waitUntil("one review left", () -> count(left) == 1
                && hasText(left.findViewHolderForAdapterPosition(0).itemView, "My favourite this year"));
    }

    @Test
    public void reviewTitleAndContentMustBeNonEmptyAndWithinTheirLimits() throws Exception {
        openReviewAddForRiverOfLanterns();
        String invalid = string(R.string.invalid_input);
        // Submitting the empty form flags both fields; tapping the page's root layout clears both
        // errors, so each check below starts with no error showing.
        click(R.id.review_add_okay_button);
        assertEquals(invalid, error(R.id.review_add_title_text_input_layout));
        assertEquals(invalid, error(R.id.review_add_content_text_input_layout));
        click(R.id.whole_page_constraint_layout);
        assertNull(error(R.id.review_add_title_text_input_layout));
        assertNull(error(R.id.review_add_content_text_input_layout));

        // A 51-character title fails while 500 characters of content pass, so 500 is still inside
        // the content limit.
        type(R.id.review_add_title_text_input_edit_text, chars(51));
        type(R.id.review_add_content_text_input_edit_text, chars(500));
        click(R.id.review_add_okay_button);
        assertEquals(invalid, error(R.id.review_add_title_text_input_layout));
        assertNull(error(R.id.review_add_content_text_input_layout));
        click(R.id.whole_page_constraint_layout);
        // Then a 50-character title passes and 501 characters of content fail: both limits are
        // inclusive, 50 for the title and 500 for the content.
        type(R.id.review_add_title_text_input_edit_text, chars(50));
        type(R.id.review_add_content_text_input_edit_text, chars(501));
        click(R.id.review_add_okay_button);
        assertNull(error(R.id.review_add_title_text_input_layout));
        assertEquals(invalid, error(R.id.review_add_content_text_input_layout));
        // A failed check keeps the add form open.
        assertEquals(R.id.review_add, nav().getCurrentDestination().getId());

        // With both fields at their maximum length, the add succeeds and returns to book detail.
        type(R.id.review_add_content_text_input_edit_text, chars(500));
        click(R.id.review_add_okay_button);
        waitForDestination(R.id.book_detail);
    }

    @Test
    public void addingAReviewOfflineShowsTheFailureAndKeepsTheForm() throws Exception {
        openReviewAddForRiverOfLanterns();
        type(R.id.review_add_title_text_input_edit_text, "Bright river");
        type(R.id.review_add_content_text_input_edit_text, "Lanterns all night.");
        // Both fields are filled before going offline, so only the submit meets the offline state.
        goOffline();
        failsOffline(() -> click(R.id.review_add_okay_button));
        // The failed add leaves the form open with its text, since the same click succeeds once
        // online and the typed title then heads the reviews.
        assertEquals(R.id.review_add, nav().getCurrentDestination().getId());
        goOnline();
        click(R.id.review_add_okay_button);
        waitForDestination(R.id.book_detail);
        RecyclerView after = view(R.id.reviews_recycler_view);
        waitUntil("new review first", () -> count(after) > 0
                && hasText(after.findViewHolderForAdapterPosition(0).itemView, "Bright river"));
    }

    @Test
    public void editingAndDeletingOfflineShowTheFailureAndKeepTheReview() throws Exception {
        openMeTabAsReader();
        clickItem(view(R.id.me_my_readings_recycler_view), 2);
        waitForDestination(R.id.my_reviews_list);
        RecyclerView list = view(R.id.my_reviews_list_recycler_view);
        waitUntil("2 reviews", () -> count(list) == 2);
        editFirst(list);
        type(R.id.review_edit_title_text_input_edit_text, "Warmer letters");
        goOffline();
        // Both the save and the delete confirmation are checked with failsOffline, and neither one
        // leaves the edit screen.
        failsOffline(() -> click(R.id.review_edit_okay_button));
        assertEquals(R.id.review_edit, nav().getCurrentDestination().getId());
        // The whole menu, dialog and confirm sequence runs inside one block, with an idle after
        // the tap so pending work runs before the block ends.
        failsOffline(() -> {
            shadowOf(activity).clickMenuItem(R.id.item_review_delete);
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertEquals(R.id.review_edit, nav().getCurrentDestination().getId());
        goOnline();
        // Back online, the same form with its changed title saves, and the list still counts two,
        // so the offline delete removed nothing.
        click(R.id.review_edit_okay_button);
        waitForDestination(R.id.my_reviews_list);
        RecyclerView edited = view(R.id.my_reviews_list_recycler_view);
        waitUntil("edited title", () -> count(edited) == 2
                && hasText(edited.findViewHolderForAdapterPosition(0).itemView, "Warmer letters"));
    }

    /** Signs in as Reader, opens the Me tab and waits for its rows. */
    private void openMeTabAsReader() throws Exception {
        signInAs("reader@example.com", "secret2");
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
        // The view model comes from the current fragment's provider, so it is the instance the Me
        // screen uses; the wait ends once both first pages, favourites and my reviews, are set.
        NavMeViewModel me = new ViewModelProvider(currentFragment()).get(NavMeViewModel.class);
        waitUntil("Me rows", () -> me.getFirstPageOfFavoriteBooks() != null && me.getFirstPageOfMyReviews() != null);
    }

    /** Opens River of Lanterns (Reader's oldest favorite) and its add-review screen. */
    private void openReviewAddForRiverOfLanterns() throws Exception {
        openMeTabAsReader();
        // Position one of the readings list opens favourite books; the reader has three, and
        // position two is the last of them.
        clickItem(view(R.id.me_my_readings_recycler_view), 1);
        RecyclerView books = view(R.id.favorite_books_list_recycler_view);
        waitUntil("favorite books", () -> count(books) == 3);
        clickItem(books, 2);
        waitForDestination(R.id.book_detail);
        RecyclerView reviews = view(R.id.reviews_recycler_view);
        // Five reviews are awaited before adding, giving the count the first test compares against
        // afterwards.
        waitUntil("first page of reviews", () -> count(reviews) == 5);
        click(R.id.add_review_button);
        waitForDestination(R.id.review_add);
    }

    /**
     * Taps the edit button inside the first row, waits for the edit destination, then idles again
     * so callers read the form after pending work has run.
     */
    private void editFirst(RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.my_review_edit_image_button).performClick();
        waitForDestination(R.id.review_edit);
        idle();
    }

    /**
     * Converts the layout's error to a String so it compares with a resource string by
     * assertEquals, and returns null when no error is set.
     */
    private String error(int layout) {
        CharSequence error = ((TextInputLayout) view(layout)).getError();
        return error == null ? null : error.toString();
    }
}
