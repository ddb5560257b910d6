/*
 * Drives the writer flows end to end under Robolectric: registering a reader as a writer, editing
 * a writer's basic info, photo and video, and how the forms and uploads react to bad input or a
 * lost connection. Each test starts with signInAs and opens the Me tab, then moves between
 * navigation destinations by clicking views. It answers the image cropper and the video picker
 * itself by feeding results into the shadow activity. Results are checked on screen and by reading
 * the writer back from the stub server with get, whose JSON shows the stored fields and the names
 * the server gave to uploaded files.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.global.TokenManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

/** J22 register as a writer, J23 edit the writer, and the rules of their forms and uploads. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriterTest extends AppTest {

    @Test
    public void registerAsWriterUploadsPhotoAddsWriterAndShowsItsCard() throws Exception {
        // This account has no writer yet, so Me offers the register button; the JSON check at the
        // end expects its uid to be 2.
        signInAs("reader@example.com", "secret2");
        openMe();
        clickShown(R.id.me_register_button);
        waitForDestination(R.id.register_writer_basic_info);
        type(R.id.name_text_input_edit_text, "Ann Lee");
        // Toggling row 1 is expected to give "Novelist | Poet", and in the rules test toggling row
        // 0 empties the field, so the register form must start with the first type selected; the
        // stored types then read "1,2".
        pickTypes(R.id.register_writer_basic_info, 1);
        assertEquals("Novelist | Poet", text(R.id.types_text_input_edit_text));
        type(R.id.affiliation_text_input_edit_text, "Town Library");
        type(R.id.summary_text_input_edit_text, "Short stories.");
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_profile_photo);
        click(R.id.writer_avatar_card_view);
        // crop fails unless the app asked the cropper for a 1:1 ratio, then returns a copy of
        // avatar2.png.
        crop(1, 1, "avatar2.png");
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_finish);
        click(R.id.finish_button);
        waitForDestination(R.id.navigation_me);
        waitUntil("writer card", () -> view(R.id.me_my_writer_view).isShown()
                && text(R.id.me_my_writer_name_label).equals("Ann Lee"));
        assertEquals("Town Library", text(R.id.me_my_writer_affiliation_label));
        // The stub gives a new writer nextId, one above the highest wid it holds, so 14 expects
        // the seeded writers to end at 13; the app must also keep that wid in TokenManager.
        assertEquals(14, TokenManager.getInstance(context()).getWid());
        // upload1.png is the name the stub's upload counter gives the first upload of this test,
        // with the extension taken from the PNG header bytes.
        String writer = get("writers/14");
        assertTrue(writer, writer.contains("\"uid\":2") && writer.contains("\"types\":\"1,2\"")
                && writer.contains("files/upload1.png"));
    }

    @Test
    public void editWriterSavesBasicInfoPhotoAndVideoBackOnPreview() throws Exception {
        signInAs("13800000001", "secret1");
        openMe();
        // The account behind this phone number owns writer 1, which this test edits and reads back
        // through writers/1.
        clickShown(R.id.me_my_writer_edit_image_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Shanghai Writers Association");
        assertTrue(view(R.id.video_frame_layout).isShown());
        click(R.id.share_image_button);
        // The share button starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT, and it must carry the writer's name.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Li Ming"));

        edit(R.id.edit_writer_main_profile_basic_image_button, R.id.edit_writer_basic_info);
        assertEquals("Member", text(R.id.position_text_input_edit_text));
        type(R.id.name_text_input_edit_text, "Li Ming II");
        // Toggling row 2 is expected to leave only "Novelist" as the subtitle, so this test
        // expects the third type to be selected before the toggle.
        pickTypes(R.id.edit_writer_basic_info, 2);
        click(R.id.okay_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Li Ming II");
        assertEquals("Novelist", text(R.id.subtitle_label));

        edit(R.id.edit_writer_main_profile_photo_image_button, R.id.edit_writer_profile_photo);
        click(R.id.writer_avatar_card_view);
        crop(1, 1, "avatar3.png");
        // The edit photo screen uploads the image and then saves it as the avatar as two requests,
        // then returns to the preview.
        click(R.id.upload_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Li Ming II");
        // The stub stores media paths relative and prefixes server.root() on the way out, so the
        // response carries the full URL; it is upload1 again because this test made no earlier
        // upload.
        assertTrue(get("writers/1").contains("\"avatar_url\":\"" + server.root() + "files/upload1.png"));

        edit(R.id.edit_writer_main_profile_video_image_button, R.id.edit_writer_profile_video);
        click(R.id.pick_video_button);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // The picker result is a file Uri in the cache dir; waiting for its name makes sure the
        // app has taken the result before upload is clicked.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(copy("intro.mp4")));
        waitUntil("video name", () -> text(R.id.video_name_label).equals("intro.mp4"));
        click(R.id.upload_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Li Ming II");
        assertTrue(view(R.id.video_frame_layout).isShown());
        String writer = get("writers/1");
        // The video is the second upload of this test, so it becomes upload2.mp4, and the stub
        // names the thumbnail it grabs from it with the same counter, upload2_thumb.png.
        assertTrue(writer, writer.contains("files/upload2.mp4") && writer.contains("files/upload2_thumb.png"));
    }

    @Test
    public void registerRulesMarkBadFieldsAndPhotoStepNeedsAGoodImage() throws Exception {
        signInAs("reader@example.com", "secret2");
        openMe();
        clickShown(R.id.me_register_button);
        waitForDestination(R.id.register_writer_basic_info);
        // Toggling row 0 clears the preselected first type and leaves the types field empty.
        pickTypes(R.id.register_writer_basic_info, 0);
        assertEquals("", text(R.id.types_text_input_edit_text));
        // Fifty-one characters exceed the 50-character limit that the later steps show for
        // affiliation and position; name and summary stay empty, so all five fields are expected
        // to be marked.
        type(R.id.affiliation_text_input_edit_text, chars(51));
        type(R.id.position_text_input_edit_text, chars(51));
        click(R.id.next_button);
        assertErrors(true, true, true, true, true);
        // Tapping the page background clears every error mark even though the fields are still
        // invalid.
        click(R.id.whole_page_constraint_layout);
        assertErrors(false, false, false, false, false);

        // Types now has a selection, and affiliation and position at exactly 50 characters pass,
        // so only the name at 51 and the summary at 501 are expected to be marked.
        pickTypes(R.id.register_writer_basic_info, 2);
        type(R.id.name_text_input_edit_text, chars(51));
        type(R.id.affiliation_text_input_edit_text, chars(50));
        type(R.id.position_text_input_edit_text, chars(50));
        type(R.id.summary_text_input_edit_text, chars(501));
        click(R.id.next_button);
        assertErrors(true, false, false, false, true);

        // At 50 and 500 characters both fields pass and the form moves on to the photo step.
        type(R.id.name_text_input_edit_text, chars(50));
        type(R.id.summary_text_input_edit_text, chars(500));
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_profile_photo);
        // Next with no image picked shows the tap hint and does not leave the photo screen.
        click(R.id.next_button);
        waitForToast(R.string.image_tap_hint);
        assertEquals(R.id.register_writer_profile_photo, nav().getCurrentDestination().getId());

        // An empty image is refused by the server (1001): the user is told and stays.
        click(R.id.writer_avatar_card_view);
        // A null seed makes crop return a zero-byte PNG; the photo step lets it through, and the
        // stub's upload refuses it only when finish is clicked.
        crop(1, 1, null);
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_finish);
        click(R.id.finish_button);
        waitForToast(R.string.unexpected_error_occurs);
        assertEquals(R.id.register_writer_finish, nav().getCurrentDestination().getId());
        // No writer was created, so the stored wid stays 0.
        assertEquals(0, TokenManager.getInstance(context()).getWid());
    }

    @Test
    public void editScreensRefuseBadSummaryAndUploadsWithoutAPick() throws Exception {
        signInAs("13800000001", "secret1");
        openMe();
        clickShown(R.id.me_my_writer_edit_image_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Li Ming");
        edit(R.id.edit_writer_main_profile_basic_image_button, R.id.edit_writer_basic_info);
        // A summary over 500 characters and an empty name: only those two fields are marked, and
        // okay keeps the user on basic info.
        type(R.id.summary_text_input_edit_text, chars(501));
        type(R.id.name_text_input_edit_text, "");
        click(R.id.okay_button);
        assertErrors(true, false, false, false, true);
        assertEquals(R.id.edit_writer_basic_info, nav().getCurrentDestination().getId());

        // Back from basic info returns to edit main, not to the preview.
        activity.onBackPressed();
        waitForDestination(R.id.edit_writer_main);
        click(R.id.edit_writer_main_profile_photo_image_button);
        waitForDestination(R.id.edit_writer_profile_photo);
        click(R.id.upload_button);
        waitForToast(R.string.image_tap_hint);
        activity.onBackPressed();
        click(R.id.edit_writer_main_profile_video_image_button);
        waitForDestination(R.id.edit_writer_profile_video);
        click(R.id.upload_button);
        waitForToast(R.string.video_tap_hint);
        // Every attempt was refused, so the server still holds the seeded name.
        assertTrue(get("writers/1").contains("\"name\":\"Li Ming\""));
    }

    @Test
    public void previewWaitsForTheWriterAndEditRequestsFailWithANotice() throws Exception {
        signInAs("13800000001", "secret1");
        openMe();
        waitUntil("shown edit", () -> view(R.id.me_my_writer_edit_image_button).isShown());
        goOffline();
        // The preview is opened offline, so the writer never loads; the next steps expect such a
        // preview to ignore share, play and the edit menu.
        failsOffline(() -> click(R.id.me_my_writer_edit_image_button), R.id.edit_writer_preview);
        goOnline();
        click(R.id.share_image_button);
        // Without a loaded writer the share button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(R.id.play_video_image_view);
        shadowOf(activity).clickMenuItem(R.id.item_edit);
        // idle runs the queued main-looper work, so any navigation the menu item caused would
        // already show in the check.
        idle();
        assertEquals(R.id.edit_writer_preview, nav().getCurrentDestination().getId());
        activity.onBackPressed();
        waitForDestination(R.id.navigation_me);
        // Leaving and reopening the preview while online loads the writer for the remaining steps.
        clickShown(R.id.me_my_writer_edit_image_button);
        waitForDestination(R.id.edit_writer_preview);
        waitForText("Shanghai Writers Association");

        edit(R.id.edit_writer_main_profile_basic_image_button, R.id.edit_writer_basic_info);
        type(R.id.name_text_input_edit_text, "Li Ming II");
        goOffline();
        failsOffline(() -> click(R.id.okay_button), R.id.edit_writer_basic_info);
        // A failed save keeps the typed name in the field.
        assertEquals("Li Ming II", text(R.id.name_text_input_edit_text));
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.edit_writer_main);

        click(R.id.edit_writer_main_profile_photo_image_button);
        waitForDestination(R.id.edit_writer_profile_photo);
        click(R.id.writer_avatar_card_view);
        crop(1, 1, "avatar3.png");
        goOffline();
        // Fully offline, the image upload itself fails and the photo screen stays.
        failsOffline(() -> click(R.id.upload_button), R.id.edit_writer_profile_photo);
        // The image uploads, then saving it as the avatar fails.
        goOfflineAfterUploads("files/avatar1.png");
        failsOffline(() -> click(R.id.upload_button), R.id.edit_writer_profile_photo);
        goOnline();
        activity.onBackPressed();
        waitForDestination(R.id.edit_writer_main);

        click(R.id.edit_writer_main_profile_video_image_button);
        waitForDestination(R.id.edit_writer_profile_video);
        click(R.id.pick_video_button);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(copy("intro.mp4")));
        waitUntil("video name", () -> text(R.id.video_name_label).equals("intro.mp4"));
        // The video uploads, then saving it on the writer fails.
        goOfflineAfterUploads("files/avatar1.png");
        failsOffline(() -> click(R.id.upload_button), R.id.edit_writer_profile_video);
        goOnline();
        // None of the failed edits reached the server, so the seeded name is still stored.
        assertTrue(get("writers/1").contains("\"name\":\"Li Ming\""));
    }

    @Test
    public void registerRequestsFailWithANoticeAndTheFinishScreenStays() throws Exception {
        signInAs("reader@example.com", "secret2");
        openMe();
        clickShown(R.id.me_register_button);
        waitForDestination(R.id.register_writer_basic_info);
        type(R.id.name_text_input_edit_text, "Ann Lee");
        pickTypes(R.id.register_writer_basic_info, 1);
        type(R.id.affiliation_text_input_edit_text, "Town Library");
        type(R.id.summary_text_input_edit_text, "Short stories.");
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_profile_photo);
        click(R.id.writer_avatar_card_view);
        crop(1, 1, "avatar2.png");
        click(R.id.next_button);
        waitForDestination(R.id.register_writer_finish);
        goOffline();
        failsOffline(() -> click(R.id.finish_button), R.id.register_writer_finish);
        // The image uploads, then registering fails.
        goOfflineAfterUploads("files/avatar1.png");
        failsOffline(() -> click(R.id.finish_button), R.id.register_writer_finish);
        // After both failures the app still has no wid.
        assertEquals(0, TokenManager.getInstance(context()).getWid());
        goOnline();
        // Back online, the same finish screen can retry and succeed without the form being filled
        // in again.
        click(R.id.finish_button);
        waitForDestination(R.id.navigation_me);
        waitUntil("writer card", () -> text(R.id.me_my_writer_name_label).equals("Ann Lee"));
    }

    private void openMe() {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        waitForDestination(R.id.navigation_me);
    }

    private void clickShown(int id) {
        // The wait label uses the resource entry name, so a timeout names the view that never
        // appeared.
        waitUntil("shown " + activity.getResources().getResourceEntryName(id), () -> view(id).isShown());
        click(id);
    }

    /** From the preview: menu edit, then one of edit main's buttons. */
    private void edit(int button, int destination) {
        // The edit menu item is clicked through the shadow activity, and edit main must open
        // before one of its buttons can be clicked.
        shadowOf(activity).clickMenuItem(R.id.item_edit);
        waitForDestination(R.id.edit_writer_main);
        click(button);
        waitForDestination(destination);
    }

    /** Opens the writer-types picker, toggles the rows and confirms. */
    private void pickTypes(int back, int... rows) {
        click(R.id.edit_types_button);
        waitForDestination(R.id.select_writer_types);
        RecyclerView list = view(R.id.types_recycler_view);
        // The rows arrive after the list opens, so no row is clicked before all three are present.
        waitUntil("types", () -> count(list) == 3);
        // Each listed row is clicked once in order, so a row given twice toggles back; with no
        // rows the picker only confirms the current selection.
        for (int row : rows) {
            clickItem(list, row);
        }
        click(R.id.okay_button);
        waitForDestination(back);
    }

    /** Answers the cropper with a copy of a seed image (or an empty file) in the cache dir. */
    private void crop(int x, int y, String seedFile) throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // These keys are the ones the stub cropper's builder writes; getIntExtra falls back to 0,
        // so a missing ratio fails the check against 1.
        assertEquals(x, started.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO_X", 0));
        assertEquals(y, started.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_RATIO_Y", 0));
        // Without a seed the result is a fresh zero-byte temp file, which the stub server's upload
        // refuses.
        Uri image = seedFile == null ? Uri.fromFile(File.createTempFile("empty", ".png", context().getCacheDir()))
                : copy(seedFile);
        // Returns the result the way the stub cropper does on success, a file Uri under
        // CROP_IMAGE_EXTRA_RESULT_URI; idle then lets the app handle it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", image));
        idle();
    }

    private static Uri copy(String seedFile) throws Exception {
        File file = new File(context().getCacheDir(), seedFile);
        // The source path is relative to the working directory of the test run; REPLACE_EXISTING
        // stops a second copy of the same seed from failing with FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/server/files", seedFile), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(file);
    }

    private String get(String path) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole body,
        // the server's JSON envelope that callers search as text; an empty body makes next()
        // throw.
        try (Scanner in = new Scanner(new URL(server.root() + "v1/" + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Flags follow the order name, types, affiliation, position, summary; passing fewer than five
     * throws ArrayIndexOutOfBoundsException.
     */
    private void assertErrors(boolean... expected) {
        int[] layouts = {R.id.name_text_input_layout, R.id.types_text_input_layout,
                R.id.affiliation_text_input_layout, R.id.position_text_input_layout, R.id.summary_text_input_layout};
        for (int i = 0; i < layouts.length; i++) {
            CharSequence error = ((TextInputLayout) view(layouts[i])).getError();
            if (expected[i]) {
                // getError returns a CharSequence, so it is compared through String.valueOf; a
                // missing error becomes "null" and fails the check.
                assertEquals(string(R.string.invalid_input), String.valueOf(error));
            } else {
                assertNull(error);
            }
        }
    }
}
