/*
 * Drives the book screens end to end against the stub server: adding a book with types, cover and
 * chapters, then previewing, editing and deleting it, plus the field rules of each form. Each test
 * signs in as a seeded phone account and opens the Me tab through openMe. It then moves between
 * navigation destinations with go, menu, back and edit, each of which waits until the expected
 * destination is current. Form rules are checked through errors, and results are confirmed by
 * reading the server's JSON with assertServer. The failure tests point cwdb.server at a dead port
 * or at an upload-only server, then expect a toast and expect the screen to stay.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Scanner;

/** J24 add a book, J25 my books and editing, J26 delete a book, and the rules of their forms. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTest extends AppTest {

    /**
     * The order of these layouts is the order of the flags passed to errors: name, types, year,
     * summary.
     */
    private static final int[] BOOK = {R.id.name_text_input_layout, R.id.types_text_input_layout,
            R.id.year_text_input_layout, R.id.summary_text_input_layout};
    /**
     * The order of these layouts is the order of the flags passed to errors: title, subtitle,
     * content.
     */
    private static final int[] CHAPTER = {R.id.title_text_input_layout, R.id.subtitle_text_input_layout,
            R.id.content_text_input_layout};

    @Test
    public void addBookWithCoverAndChapterThenMeShowsIt() throws Exception {
        openAddBook();
        type(R.id.name_text_input_edit_text, "Paper Boats");
        pickTypes(2);
        // Row 0 starts checked, so clicking row 2 adds a second type. The field joins the names
        // with " | ", and the server stores their ids as "1,3".
        assertEquals("Novel | Essay", text(R.id.types_text_input_edit_text));
        type(R.id.year_text_input_edit_text, "2024");
        type(R.id.summary_text_input_edit_text, "Harbour stories.");
        click(R.id.next_button);
        // Next leads to the cover screen, and the upload there moves on to the chapters list.
        coverStep(R.id.add_book_chapters_list);
        addChapter("Chapter 1", "", "It began at the harbour.", R.id.add_book_chapters_list);
        go(R.id.finish_button, R.id.navigation_me);
        waitForText("Paper Boats");
        // The stored book carries the signed-in writer as author, the uploaded cover path and the
        // one chapter added.
        assertServer("books/15", "\"types\":\"1,3\"", "\"year\":\"2024\"", "\"authors\":\"Li Ming\"",
                "files/upload1.png", "\"number_of_chapters\":1");
    }

    @Test
    public void myBooksOpenPreviewAndEditingReturnsThereWithTheChange() throws Exception {
        openMe();
        // The more button appears only after the Me data has loaded, and clicking it earlier would
        // fail the enabled check in click.
        waitUntil("more", () -> view(R.id.me_my_books_more_button).isShown());
        go(R.id.me_my_books_more_button, R.id.my_books_list);
        preview(R.id.my_books_list_recycler_view, 0, "Salt and Silence");
        // This book starts with no chapters, so start reading is hidden. It is shown at the end of
        // the test, once a chapter exists.
        assertFalse(view(R.id.start_reading_button).isShown());
        click(R.id.share_image_button);
        // Sharing starts a chooser, and the actual share intent with the book name rides in its
        // EXTRA_INTENT extra.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Salt and Silence"));

        edit(R.id.edit_book_basic_info_image_button, R.id.edit_book_basic_info);
        assertEquals("2023", text(R.id.year_text_input_edit_text));
        type(R.id.name_text_input_edit_text, "Salt and Light");
        // Saving basic info returns to the preview rather than to the edit menu, and the preview
        // shows the new name.
        go(R.id.okay_button, R.id.edit_book_preview);
        waitForText("Salt and Light");
        edit(R.id.edit_book_profile_photo_image_button, R.id.edit_book_profile_photo);
        coverStep(R.id.edit_book_preview);
        // The new cover path from the upload is stored on book 3 on the server.
        assertServer("books/3", "files/upload1.png");

        edit(R.id.edit_book_chapters_image_button, R.id.edit_book_chapters_list);
        addChapter("Dunes", "", "Wind over salt.", R.id.edit_book_chapters_list);
        addChapter("Tide", "", "Water.", R.id.edit_book_chapters_list);
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("two chapters", () -> count(chapters) == 2);
        // Two chapters were added to a book that had none, so row 0 is the first one added.
        openChapter(chapters, 0, "Dunes");
        type(R.id.title_text_input_edit_text, "Dunes at Dawn");
        go(R.id.okay_button, R.id.edit_book_chapters_list);
        waitForText("Dunes at Dawn");
        openChapter(view(R.id.chapters_list_recycler_view), 1, "Tide");
        // Deleting a chapter returns to the chapters list, and the count drops from two to one.
        answer(R.string.delete_alert, DialogInterface.BUTTON_POSITIVE);
        waitForDestination(R.id.edit_book_chapters_list);
        waitUntil("one chapter", () -> count(view(R.id.chapters_list_recycler_view)) == 1);
        go(R.id.finish_button, R.id.edit_book_preview);
        waitUntil("start reading", () -> view(R.id.start_reading_button).isShown());
        // Now that a chapter exists, start reading is shown and opens the chapter list.
        go(R.id.start_reading_button, R.id.chapter_list);
    }

    @Test
    public void deleteBookAsksThenDeletesAndMeNoLongerShowsIt() throws Exception {
        openMe();
        preview(R.id.me_my_books_recycler_view, 0, "Salt and Silence");
        menu(R.id.item_edit, R.id.edit_book_main);
        // Answering no leaves the edit screen in place, and nothing is deleted.
        answer(R.string.delete_book_alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.edit_book_main, nav().getCurrentDestination().getId());
        answer(R.string.delete_book_alert, DialogInterface.BUTTON_POSITIVE);
        waitForDestination(R.id.navigation_me);
        // The Me list drops from three books to two.
        waitUntil("two books", () -> count(view(R.id.me_my_books_recycler_view)) == 2);
        waitForText("Letters from the North");
        assertFalse(hasText(activity.getWindow().getDecorView(), "Salt and Silence"));
        // Book 3 now answers with the code that the deleted book gets.
        assertServer("books/3", "\"code\":1001");
    }

    @Test
    public void addBookRulesPickerResultAndCoverStepWithoutLoopingBack() throws Exception {
        openAddBook();
        go(R.id.edit_types_button, R.id.select_book_types);
        RecyclerView types = view(R.id.types_recycler_view);
        waitUntil("types", () -> count(types) == 4);
        // Row 0 is checked when the picker opens, and the click below unchecks it.
        assertTrue(types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.type_checked_image_view).isShown());
        clickItem(types, 0);
        go(R.id.okay_button, R.id.add_book_basic_info);
        // Confirming with nothing checked leaves the types field empty.
        assertEquals("", text(R.id.types_text_input_edit_text));
        go(R.id.edit_types_button, R.id.select_book_types);
        clickItem(view(R.id.types_recycler_view), 1);
        // Cancel discards the row 1 choice, so the field stays empty.
        go(R.id.cancel_button, R.id.add_book_basic_info);
        assertEquals("", text(R.id.types_text_input_edit_text));
        click(R.id.next_button);
        // An empty form marks all four fields.
        errors(BOOK, true, true, true, true);

        pickTypes(3);
        assertEquals("History", text(R.id.types_text_input_edit_text));
        // Tapping the page background clears all four errors.
        click(R.id.whole_page_constraint_layout);
        errors(BOOK, false, false, false, false);
        // Both texts are one character over the limits that pass later: 50 for the name and 500
        // for the summary.
        type(R.id.name_text_input_edit_text, chars(51));
        type(R.id.summary_text_input_edit_text, chars(501));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Each year is rejected: "abcd" has letters, "202" and "20240" have the wrong number of
        // digits, and next year is in the future. Types is the only valid field each time.
        for (String year : new String[] {"abcd", "202", "20240", String.valueOf(thisYear + 1)}) {
            type(R.id.year_text_input_edit_text, year);
            click(R.id.next_button);
            errors(BOOK, true, false, true, true);
        }
        // Exactly 50 and 500 characters and the current year pass, and next moves on to the cover
        // screen.
        type(R.id.name_text_input_edit_text, chars(50));
        type(R.id.summary_text_input_edit_text, chars(500));
        type(R.id.year_text_input_edit_text, String.valueOf(thisYear));
        go(R.id.next_button, R.id.add_book_profile_photo);
        // Uploading before an image is picked only shows a hint, and the screen stays.
        click(R.id.upload_button);
        waitForToast(R.string.image_tap_hint);
        coverStep(R.id.add_book_chapters_list);

        // The cover step is gone from the stack: Back does not bring the user here again.
        back(R.id.navigation_me);
        idle();
        assertEquals(R.id.navigation_me, nav().getCurrentDestination().getId());
        // Only History was checked when the form was sent, and it is stored as type 4.
        assertServer("books/15", "\"types\":\"4\"");
        // No second book exists, because books/16 answers with the same code as a deleted book.
        assertServer("books/16", "\"code\":1001");
    }

    @Test
    public void editBookAndChapterFormsKeepTheirRules() throws Exception {
        openMe();
        preview(R.id.me_my_books_recycler_view, 2, "River of Lanterns");
        edit(R.id.edit_book_basic_info_image_button, R.id.edit_book_basic_info);
        // A two-digit year and an empty name are both rejected.
        type(R.id.year_text_input_edit_text, "18");
        type(R.id.name_text_input_edit_text, "");
        click(R.id.okay_button);
        errors(BOOK, true, false, true, false);
        back(R.id.edit_book_main);
        go(R.id.edit_book_profile_photo_image_button, R.id.edit_book_profile_photo);
        click(R.id.upload_button);
        waitForToast(R.string.image_tap_hint);
        back(R.id.edit_book_main);
        go(R.id.edit_book_chapters_image_button, R.id.edit_book_chapters_list);

        menu(R.id.item_add, R.id.add_chapter);
        // An empty chapter form marks the title and the content, and the subtitle may be empty.
        click(R.id.okay_button);
        errors(CHAPTER, true, false, true);
        // All three fields are one character over the limits (50, 50 and 20000), so every field is
        // marked and the screen stays on add chapter.
        addChapter(chars(51), chars(51), chars(20001), R.id.add_chapter);
        errors(CHAPTER, true, true, true);
        // At the limits, with an empty subtitle, the chapter is saved, and the list grows from
        // three chapters to four.
        addChapter(chars(50), "", chars(20000), R.id.edit_book_chapters_list);
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("four chapters", () -> count(chapters) == 4);

        openChapter(chapters, 0, "Chapter 1");
        // The title "Chapter 1" is still valid, so only the subtitle and the content are marked.
        type(R.id.content_text_input_edit_text, "");
        type(R.id.subtitle_text_input_edit_text, chars(51));
        click(R.id.okay_button);
        errors(CHAPTER, false, true, true);
        answer(R.string.delete_alert, DialogInterface.BUTTON_NEGATIVE);
        // Answering no to the delete question keeps the chapter screen open.
        assertEquals(R.id.edit_chapter, nav().getCurrentDestination().getId());
        // Year "2018" and four chapters show that the rejected edits were never saved.
        assertServer("books/1", "\"year\":\"2018\"", "\"number_of_chapters\":4");
    }

    @Test
    public void editBookRequestsFailWithANoticeAndTheScreenStays() throws Exception {
        openMe();
        preview(R.id.me_my_books_recycler_view, 2, "River of Lanterns");
        edit(R.id.edit_book_basic_info_image_button, R.id.edit_book_basic_info);
        type(R.id.name_text_input_edit_text, "River of Lamps");
        goOffline();
        // Saving fails, and the typed name stays in the field so the user can retry.
        failsOffline(() -> click(R.id.okay_button), R.id.edit_book_basic_info);
        assertEquals("River of Lamps", text(R.id.name_text_input_edit_text));
        goOnline();
        back(R.id.edit_book_main);

        go(R.id.edit_book_profile_photo_image_button, R.id.edit_book_profile_photo);
        pickCover();
        goOffline();
        failsOffline(() -> click(R.id.upload_button), R.id.edit_book_profile_photo);
        // The image uploads, then saving it as the cover fails.
        goOfflineAfterUploads("files/cover1.png");
        // Once online again, the upload and the save both succeed.
        failsOffline(() -> click(R.id.upload_button), R.id.edit_book_profile_photo);
        goOnline();
        back(R.id.edit_book_main);

        goOffline();
        // Navigation still happens, but loading the chapters list fails.
        failsOffline(() -> go(R.id.edit_book_chapters_image_button, R.id.edit_book_chapters_list), R.id.edit_book_chapters_list);
        menu(R.id.item_add, R.id.add_chapter);
        type(R.id.title_text_input_edit_text, "Chapter 4");
        type(R.id.content_text_input_edit_text, "Lanterns.");
        // The failed add keeps the form and its typed title.
        failsOffline(() -> click(R.id.okay_button), R.id.add_chapter);
        assertEquals("Chapter 4", text(R.id.title_text_input_edit_text));
        goOnline();
        back(R.id.edit_book_chapters_list);
        // Going back online and returning reloads the three chapters.
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("three chapters", () -> count(chapters) == 3);

        goOffline();
        // The edit chapter screen opens, but fetching the chapter fails.
        failsOffline(() -> clickItem(chapters, 0), R.id.edit_chapter);
        goOnline();
        back(R.id.edit_book_chapters_list);
        RecyclerView again = view(R.id.chapters_list_recycler_view);
        waitUntil("three chapters", () -> count(again) == 3);
        openChapter(again, 0, "Chapter 1");
        type(R.id.title_text_input_edit_text, "Chapter One");
        goOffline();
        failsOffline(() -> click(R.id.okay_button), R.id.edit_chapter);
        assertEquals("Chapter One", text(R.id.title_text_input_edit_text));
        // Deleting the chapter fails too, and the screen stays.
        failsOffline(() -> answer(R.string.delete_alert, DialogInterface.BUTTON_POSITIVE), R.id.edit_chapter);
        goOnline();
        back(R.id.edit_book_chapters_list);
        back(R.id.edit_book_main);

        goOffline();
        failsOffline(() -> answer(R.string.delete_book_alert, DialogInterface.BUTTON_POSITIVE), R.id.edit_book_main);
        goOnline();
        // None of the offline edits reached the server: the name and chapter count are unchanged.
        assertServer("books/1", "\"name\":\"River of Lanterns\"", "\"number_of_chapters\":3");
    }

    @Test
    public void addBookRequestsFailWithANoticeAndTheScreenStays() throws Exception {
        openAddBook();
        type(R.id.name_text_input_edit_text, "Paper Boats");
        pickTypes(2);
        type(R.id.year_text_input_edit_text, "2024");
        type(R.id.summary_text_input_edit_text, "Harbour stories.");
        go(R.id.next_button, R.id.add_book_profile_photo);
        pickCover();
        goOffline();
        // With no server reachable, even the upload fails.
        failsOffline(() -> click(R.id.upload_button), R.id.add_book_profile_photo);
        // The image uploads, then adding the book fails.
        goOfflineAfterUploads("files/cover1.png");
        failsOffline(() -> click(R.id.upload_button), R.id.add_book_profile_photo);
        // Book 15 was not created, because it answers with the same code as a deleted book.
        assertServer("books/15", "\"code\":1001");
        goOnline();
        // Back online, the same upload succeeds and moves on to chapters.
        go(R.id.upload_button, R.id.add_book_chapters_list);

        menu(R.id.item_add, R.id.add_chapter);
        type(R.id.title_text_input_edit_text, "Chapter 1");
        type(R.id.content_text_input_edit_text, "It began at the harbour.");
        goOffline();
        failsOffline(() -> click(R.id.okay_button), R.id.add_chapter);
        // Going back to the list reloads it while offline, so a failure notice shows there too.
        failsOffline(() -> back(R.id.add_book_chapters_list), R.id.add_book_chapters_list);
        goOnline();
        // The current screen is the chapters list, so addChapter opens the add form through the
        // menu.
        addChapter("Chapter 1", "", "It began at the harbour.", R.id.add_book_chapters_list);
        waitUntil("one chapter", () -> count(view(R.id.chapters_list_recycler_view)) == 1);
    }

    @Test
    public void previewShareAndEditWaitForTheBook() throws Exception {
        openMe();
        RecyclerView books = view(R.id.me_my_books_recycler_view);
        waitUntil("my books", () -> count(books) == 3);
        goOffline();
        // Clicking the book still opens the preview, but the fetch fails with a toast.
        nextToast(() -> clickItem(books, 0));
        waitForDestination(R.id.edit_book_preview);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is still showing", dialog == null || !dialog.isShowing());
        goOnline();
        // The book never loaded, so share starts nothing and edit does not navigate, even though
        // the server is reachable again.
        click(R.id.share_image_button);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.item_edit);
        idle();
        assertEquals(R.id.edit_book_preview, nav().getCurrentDestination().getId());
    }

    @Test
    public void editChapterKeepsTheTypedTextWhenTheScreenIsRecreated() throws Exception {
        openMe();
        preview(R.id.me_my_books_recycler_view, 2, "River of Lanterns");
        edit(R.id.edit_book_chapters_image_button, R.id.edit_book_chapters_list);
        RecyclerView chapters = view(R.id.chapters_list_recycler_view);
        waitUntil("three chapters", () -> count(chapters) == 3);
        openChapter(chapters, 0, "Chapter 1");
        type(R.id.title_text_input_edit_text, "Chapter One");
        controller.recreate();
        // recreate swaps in a new activity instance, so the field must be updated before view
        // lookups.
        activity = controller.get();
        waitForDestination(R.id.edit_chapter);
        // This gives a chapter refetch time to arrive, so a reply that overwrote the field would
        // show up in the check below.
        settle(1000);
        // The text typed before recreation survives.
        assertEquals("Chapter One", text(R.id.title_text_input_edit_text));
        go(R.id.okay_button, R.id.edit_book_chapters_list);
        waitForText("Chapter One");
    }

    private void openMe() throws Exception {
        // Signing in before startApp puts the profile in TokenManager when the app first starts.
        signInAs("13800000001", "secret1");
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
    }

    private void openAddBook() throws Exception {
        openMe();
        // Waiting for the writer name ensures the profile has loaded before a book is added with
        // this writer as author.
        waitUntil("writer card", () -> text(R.id.me_my_writer_name_label).equals("Li Ming"));
        go(R.id.me_my_books_add_button, R.id.add_book_basic_info);
    }

    private void preview(int listId, int position, String name) {
        RecyclerView list = view(listId);
        // The seeded account has three books, and position selects which one is opened.
        waitUntil("my books", () -> count(list) == 3);
        clickItem(list, position);
        waitForDestination(R.id.edit_book_preview);
        waitForText(name);
    }

    private void go(int button, int destination) {
        click(button);
        waitForDestination(destination);
    }

    private void menu(int item, int destination) {
        shadowOf(activity).clickMenuItem(item);
        waitForDestination(destination);
    }

    private void back(int destination) {
        activity.onBackPressed();
        waitForDestination(destination);
    }

    private void edit(int button, int destination) {
        menu(R.id.item_edit, R.id.edit_book_main);
        go(button, destination);
    }

    /**
     * Each row click toggles a type on top of the preselected row 0. Confirming always returns to
     * the add form, so this helper fits only the add flow.
     */
    private void pickTypes(int... rows) {
        go(R.id.edit_types_button, R.id.select_book_types);
        RecyclerView list = view(R.id.types_recycler_view);
        waitUntil("types", () -> count(list) == 4);
        for (int row : rows) {
            clickItem(list, row);
        }
        go(R.id.okay_button, R.id.add_book_basic_info);
    }

    /** Answers the 5:7 cropper with a seed image in the cache dir, then uploads. */
    private void coverStep(int next) throws Exception {
        pickCover();
        go(R.id.upload_button, next);
    }

    /** Answers the 5:7 cropper with a seed image in the cache dir. */
    private void pickCover() throws Exception {
        click(R.id.book_avatar_card_view);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The cropper must be asked for a 5:7 cover.
        assertEquals(5, started.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO_X", 0));
        assertEquals(7, started.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO_Y", 0));
        // A seed PNG is copied into the cache and handed back as the crop result URI, as the
        // cropper would.
        File file = new File(context().getCacheDir(), "cover.png");
        Files.copy(Paths.get("stubs/server/files/cover4.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(file)));
    }

    /** From a chapters list (menu add) or on add chapter: fills the form and confirms. */
    private void addChapter(String title, String subtitle, String content, int then) {
        // After a rejected form the test is already on add chapter, so the menu step is skipped.
        if (nav().getCurrentDestination().getId() != R.id.add_chapter) {
            menu(R.id.item_add, R.id.add_chapter);
        }
        type(R.id.title_text_input_edit_text, title);
        type(R.id.subtitle_text_input_edit_text, subtitle);
        type(R.id.content_text_input_edit_text, content);
        go(R.id.okay_button, then);
    }

    private void openChapter(RecyclerView chapters, int position, String title) {
        clickItem(chapters, position);
        waitForDestination(R.id.edit_chapter);
        // The fields are filled only when the chapter reply arrives, so this waits for the
        // expected title.
        waitUntil("chapter fetched", () -> text(R.id.title_text_input_edit_text).equals(title));
    }

    /** Menu item_delete: checks the question and answers it. */
    private void answer(int message, int button) {
        shadowOf(activity).clickMenuItem(R.id.item_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must ask the expected question before it is answered.
        assertEquals(string(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private void assertServer(String path, String... parts) throws Exception {
        try (Scanner in = new Scanner(new URL(server.root() + "v1/" + path).openStream(), "UTF-8")) {
            // With "\A" as the delimiter, one next() call reads the whole body.
            String body = in.useDelimiter("\\A").next();
            for (String part : parts) {
                assertTrue(body, body.contains(part));
            }
        }
    }

    /**
     * expected[i] belongs to layouts[i]. A flagged field must show exactly the invalid_input text,
     * and every other field must show no error at all.
     */
    private void errors(int[] layouts, boolean... expected) {
        for (int i = 0; i < layouts.length; i++) {
            CharSequence error = ((TextInputLayout) view(layouts[i])).getError();
            if (expected[i]) {
                assertEquals(string(R.string.invalid_input), String.valueOf(error));
            } else {
                assertNull(error);
            }
        }
    }
}
