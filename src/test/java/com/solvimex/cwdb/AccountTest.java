/*
 * Drives the app's account screens end to end under Robolectric and checks each outcome both on
 * screen and in the server's own records. Each test reaches its start through openPrompt, openEdit
 * or a sign-in, then types, clicks and waits on navigation destinations, toasts and dialogs.
 * Shared helpers send and enter four-digit codes, check a field's rejection on its
 * TextInputLayout, answer the image cropper with a real PNG, and read users back over HTTP. The
 * failure tests call goOffline around single steps and goOnline before finishing the same flow, so
 * every screen has to stay usable after a failed request.
 */
package com.solvimex.cwdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.ui.account.AccountCreateAvatarViewModel;
import com.solvimex.cwdb.ui.account.AccountEditViewModel;
import com.solvimex.cwdb.ui.account.AccountEmailBindingViewModel;
import com.solvimex.cwdb.ui.account.AccountPhoneBindingViewModel;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

/** J14 create account, J15 reset password, J16 edit account, J17 bind phone/email, and their rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the edit screen decodes the cropped file itself
public class AccountTest extends AppTest {

    /**
     * new char[51] holds 51 '\0' characters, and replacing each with 'n' gives 51 n's. The tests
     * reject this and accept LONG_NAME.substring(1), which is 50 long, so the name limit sits
     * between the two.
     */
    private static final String LONG_NAME = new String(new char[51]).replace('\0', 'n');

    /**
     * Reaches the account prompt the way a signed-out user does, through the Me tab's join button.
     */
    private void openPrompt() {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        click(R.id.me_join_button);
        waitForDestination(R.id.account_prompt);
    }

    /**
     * Waiting for the name means the edit screen has shown the fetched user. The binding buttons
     * need that user's phone and email, as the offline edit test shows.
     */
    private void openEdit(String name) {
        startApp();
        ((BottomNavigationView) view(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_me);
        click(R.id.me_user_edit_image_button);
        waitForDestination(R.id.account_edit);
        waitForText(name);
    }

    /** Sends a code to the typed phone or email; the countdown starts and the code boxes show. */
    private void sendCode(int sendButton) {
        click(sendButton);
        // The send button is disabled while the countdown runs, so waiting on it shows the send
        // was accepted without relying on a fixed delay.
        waitUntil("countdown", () -> !view(sendButton).isEnabled());
        // The code boxes become visible only after a successful send.
        assertEquals(View.VISIBLE, view(R.id.veri_submit_view).getVisibility());
    }

    /** Types the code the stand-in sent to this phone or email (or a wrong one) and verifies. */
    private void verify(String to, boolean right) {
        String code = server.lastCode(to);
        // A wrong code must never equal the sent one. If the sent code is "4821", the wrong one is
        // "1111"; if the sent code is "1111", it is "2222".
        code = right ? code : code.equals("1111") ? "2222" : "1111";
        int[] boxes = {R.id.veri_code_1, R.id.veri_code_2, R.id.veri_code_3, R.id.veri_code_4};
        for (int i = 0; i < 4; i++) {
            // Each box takes one character, so the code must be four characters long; substring(i,
            // i + 1) picks the i-th.
            type(boxes[i], code.substring(i, i + 1));
        }
        click(R.id.verify_button);
    }

    /** Enters a value, clicks, and expects invalid_input on the field's layout. */
    private void reject(int edit, String value, int button) {
        type(edit, value);
        click(button);
        View field = view(edit);
        // The edit text can sit several levels inside its TextInputLayout, and the error message
        // is read from the layout, so the loop climbs parents until it finds one.
        while (!(field instanceof TextInputLayout)) {
            field = (View) field.getParent();
        }
        assertEquals(string(R.string.invalid_input), ((TextInputLayout) field).getError());
    }

    /** Answers the cropper stand-in as CropImageActivity does: a small PNG file in the cache dir. */
    private void cropAvatar() throws Exception {
        click(R.id.user_avatar_image_view);
        // Checking the component makes sure the click really started the cropper and not some
        // other activity.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        File png = new File(context().getCacheDir(), "cropped.png");
        // A real 8 by 8 RGB PNG is written because the screens decode the cropped file under
        // native graphics.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent data = new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(png));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, data);
    }

    /** The user the stand-in returns for GET path, or for a form POST to path. */
    private User user(String path, String form) throws Exception {
        // Goes straight to the server, bypassing the app, so a test can check what was actually
        // saved.
        HttpURLConnection c = (HttpURLConnection) new URL(server.root() + "v1/" + path).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST, so a non-null form turns the
            // read into a form submission.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            // The reply's "data" member is parsed as a UserWrapper, and the user inside it is
            // returned.
            return gson.fromJson(gson.fromJson(in, JsonObject.class).get("data"), UserWrapper.class).getUser();
        }
    }

    /** The showing dialog, once it shows its message; its okay button is pressed. */
    private void pressOkay(int message) {
        // The dialog may show only after a request finishes, so the wait checks both its type and
        // that it is showing.
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Comparing the message makes sure the expected dialog is the one being confirmed, not
        // some other alert.
        assertEquals(string(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog is expected to take the app back to the Me tab.
        waitForDestination(R.id.navigation_me);
    }

    @Test
    public void createAccountWithEmailThenUploadAvatarLeavesTheFlow() throws Exception {
        openPrompt();
        click(R.id.create_new_account_button);
        waitForDestination(R.id.account_create_username);
        type(R.id.name_text_input_edit_text, "Nora");
        click(R.id.next_button);
        waitForDestination(R.id.account_create_verification);
        click(R.id.email_veri_button);
        type(R.id.email_text_input_edit_text, "nora@example.com");
        sendCode(R.id.send_email_code_button);
        // While counting down, the send button's label ends in " s" in place of its normal text.
        assertTrue(text(R.id.send_email_code_button).endsWith(" s"));
        assertEquals("A code was sent to nora@example.com — please enter the verification code.",
                text(R.id.veri_code_sent_hint_label));
        verify("nora@example.com", true);
        waitForDestination(R.id.account_create_password);
        type(R.id.password_text_input_edit_text, "secret9");
        click(R.id.next_button);
        waitForDestination(R.id.account_create_finish);
        click(R.id.finish_button);
        waitForToast(R.string.operate_successfully);
        waitForDestination(R.id.account_create_avatar);
        // The new account becomes user 4 in the server's data, and the app must now hold that
        // user's token, which means it is signed in.
        assertEquals(server.tokenOf(4), TokenManager.getInstance(context()).getToken());

        cropAvatar();
        click(R.id.upload_button);
        waitForDestination(R.id.navigation_me);
        // Idling lets pending work run, and the repeated check shows nothing navigates away from
        // Me afterwards.
        idle();
        assertEquals(R.id.navigation_me, nav().getCurrentDestination().getId());
        User created = user("users/4", null);
        assertEquals("Nora nora@example.com", created.getName() + " " + created.getEmail());
        // The avatar URL points into the upload area only after the cropped file has been uploaded
        // and saved on the user.
        assertTrue(created.getAvatarUrl().contains("upload"));
        // The flow's screens are gone from the back stack.
        activity.onBackPressed();
        waitForDestination(R.id.navigation_home);
    }

    @Test
    public void createAccountRejectsBadNamesContactsCodesAndPasswords() {
        openPrompt();
        click(R.id.create_new_account_button);
        // An empty name and a 51-character name are both rejected on the name field.
        reject(R.id.name_text_input_edit_text, "", R.id.next_button);
        reject(R.id.name_text_input_edit_text, LONG_NAME, R.id.next_button);
        type(R.id.name_text_input_edit_text, LONG_NAME.substring(1));
        click(R.id.next_button);
        waitForDestination(R.id.account_create_verification);

        // Ten digits are one short of a valid number, so this fails locally before any request is
        // made.
        reject(R.id.phone_text_input_edit_text, "1380000000", R.id.send_phone_code_button);
        // This number belongs to the account that signInAs uses elsewhere, so the server reports
        // it as in use.
        type(R.id.phone_text_input_edit_text, "13800000001");
        click(R.id.send_phone_code_button);
        waitForToast(R.string.failed_phone_in_use_by_another);
        click(R.id.email_veri_button);
        // "nora@" has no domain after the @, so it is rejected before sending.
        reject(R.id.email_text_input_edit_text, "nora@", R.id.send_email_code_button);
        type(R.id.email_text_input_edit_text, "reader@example.com");
        click(R.id.send_email_code_button);
        waitForToast(R.string.failed_email_in_use_by_another);
        click(R.id.phone_veri_button);
        type(R.id.phone_text_input_edit_text, "13900000004");
        sendCode(R.id.send_phone_code_button);
        verify("13900000004", false);
        waitForToast(R.string.failed_verification_code);
        verify("13900000004", true);
        waitForDestination(R.id.account_create_password);

        // "five5" has 5 characters, "has space" contains white space, and "twentyone-characters!"
        // has 21, so each falls outside 6 to 20 non-space characters.
        reject(R.id.password_text_input_edit_text, "five5", R.id.next_button);
        reject(R.id.password_text_input_edit_text, "has space", R.id.next_button);
        reject(R.id.password_text_input_edit_text, "twentyone-characters!", R.id.next_button);
        // After three rejections the flow must still be on the password step.
        assertEquals(R.id.account_create_password, nav().getCurrentDestination().getId());
    }

    @Test
    public void resetPasswordByPhoneSignsInWithTheNewPassword() throws Exception {
        openPrompt();
        click(R.id.forget_password_button);
        waitForDestination(R.id.account_reset_password_verification);
        type(R.id.phone_text_input_edit_text, "13800000001");
        sendCode(R.id.send_phone_code_button);
        verify("13800000001", true);
        waitForDestination(R.id.account_reset_password_finish);
        type(R.id.password_text_input_edit_text, "newpass1");
        click(R.id.finish_button);
        waitForToast(R.string.operate_successfully);
        waitForDestination(R.id.navigation_me);
        // Finishing a reset signs the user in, so the app holds user 1's token.
        assertEquals(server.tokenOf(1), TokenManager.getInstance(context()).getToken());
        // Signing in with the new password through the server returns uid 1, which proves the
        // password really changed.
        assertEquals(1, user("account/sign-in-internal", "type=1&phone=13800000001&password=newpass1").getUid());
    }

    @Test
    public void resetPasswordRejectsUnknownContactsWrongCodeAndBadPassword() {
        openPrompt();
        click(R.id.forget_password_button);
        // Twelve digits are rejected locally; the next number is well formed but belongs to no
        // account.
        reject(R.id.phone_text_input_edit_text, "138000000011", R.id.send_phone_code_button);
        type(R.id.phone_text_input_edit_text, "13900000000");
        click(R.id.send_phone_code_button);
        waitForToast(R.string.phone_not_exists);
        click(R.id.email_veri_button);
        // Without an @ the address is rejected before any request is made.
        reject(R.id.email_text_input_edit_text, "reader.example.com", R.id.send_email_code_button);
        type(R.id.email_text_input_edit_text, "nobody@example.com");
        click(R.id.send_email_code_button);
        waitForToast(R.string.email_not_exists);
        type(R.id.email_text_input_edit_text, "reader@example.com");
        sendCode(R.id.send_email_code_button);
        verify("reader@example.com", false);
        waitForToast(R.string.failed_verification_code);
        verify("reader@example.com", true);
        waitForDestination(R.id.account_reset_password_finish);
        reject(R.id.password_text_input_edit_text, "short", R.id.finish_button);
        // A reset that stops at a bad password never signs in, so no token is stored.
        assertNull(TokenManager.getInstance(context()).getToken());
    }

    @Test
    public void editAccountSavesNameAndAvatarThenSignsOut() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        // A phone-only user sees the number with a change button, while the email row shows the
        // none label with a bind button.
        assertEquals("13800000001 " + string(R.string.change) + " " + string(R.string.none) + " " + string(R.string.bind),
                text(R.id.bind_phone_text_view) + " " + text(R.id.bind_phone_button) + " "
                        + text(R.id.bind_email_text_view) + " " + text(R.id.bind_email_button));
        cropAvatar();
        type(R.id.user_name_text_input_edit_text, "Li Ming Jr");
        click(R.id.user_edit_okay_button);
        waitForDestination(R.id.navigation_me);
        waitForText("Li Ming Jr");
        assertTrue(user("users/1", null).getAvatarUrl().contains("upload"));

        click(R.id.me_user_edit_image_button);
        waitForDestination(R.id.account_edit);
        // Sign-out is a menu item on the edit screen, and pressOkay confirms its question.
        shadowOf(activity).clickMenuItem(R.id.item_sign_out);
        pressOkay(R.string.sure_to_sign_out);
        assertNull(TokenManager.getInstance(context()).getToken());
        // The join view shows again only when the Me tab finds no signed-in user.
        assertEquals(View.VISIBLE, view(R.id.me_join_view).getVisibility());
    }

    @Test
    public void editAndBindingRejectBadNamesContactsAndCodes() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        reject(R.id.user_name_text_input_edit_text, "", R.id.user_edit_okay_button);
        // Tapping the page background clears the name field's error.
        click(R.id.whole_page_constraint_layout);
        assertNull(((TextInputLayout) view(R.id.user_name_text_input_layout)).getError());
        reject(R.id.user_name_text_input_edit_text, LONG_NAME, R.id.user_edit_okay_button);

        click(R.id.bind_phone_button);
        waitForDestination(R.id.account_phone_binding);
        // A letter in the last place makes the number invalid, even though it has 11 characters.
        reject(R.id.phone_text_input_edit_text, "1380000000a", R.id.send_phone_code_button);
        // Another account already owns this number, so the send is refused.
        type(R.id.phone_text_input_edit_text, "13800000003");
        click(R.id.send_phone_code_button);
        waitForToast(R.string.failed_phone_in_use_by_another);
        type(R.id.phone_text_input_edit_text, "13900000005");
        sendCode(R.id.send_phone_code_button);
        verify("13900000005", false);
        waitForToast(R.string.failed_verification_code);

        // Going back returns to the edit screen, so the email binding starts from there.
        activity.onBackPressed();
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        // The space inside the local part makes the address invalid.
        reject(R.id.email_text_input_edit_text, "li ming@example.com", R.id.send_email_code_button);
        type(R.id.email_text_input_edit_text, "reader@example.com");
        click(R.id.send_email_code_button);
        waitForToast(R.string.failed_email_in_use_by_another);
    }

    @Test
    public void bindEmailToPhoneUserSavesItThroughEditUser() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        type(R.id.email_text_input_edit_text, "li@example.com");
        sendCode(R.id.send_email_code_button);
        verify("li@example.com", true);
        pressOkay(R.string.bind_email_succeeded);
        User saved = user("users/1", null);
        // The binding keeps the existing phone and adds the email, both saved through the user
        // edit.
        assertEquals("13800000001 li@example.com", saved.getPhone() + " " + saved.getEmail());
    }

    @Test
    public void bindPhoneToGoogleUserAppendsAnInternalAccount() throws Exception {
        // Signing in externally through the server gives an account with no password, which the
        // app then takes on by storing its token, uid and wid.
        User google = user("account/sign-in-external", "type=1&id=g-5&name=Gus");
        TokenManager.getInstance(context()).setProfile(google.getToken(), google.getUid(), google.getWid());
        openEdit("Gus");
        click(R.id.bind_phone_button);
        waitForDestination(R.id.account_phone_binding);
        type(R.id.phone_text_input_edit_text, "13900000006");
        sendCode(R.id.send_phone_code_button);
        verify("13900000006", true);
        // A user without an internal account is sent on to set a password before the phone is
        // bound.
        waitForDestination(R.id.account_append_internal_account);
        // Five characters are too short for the new password.
        reject(R.id.password_text_input_edit_text, "12345", R.id.finish_button);
        type(R.id.password_text_input_edit_text, "gus-pass");
        click(R.id.finish_button);
        pressOkay(R.string.bind_phone_succeeded);
        // The phone and password now sign in to the same uid as the external account, so an
        // internal account was appended to that user.
        assertEquals(google.getUid(), user("account/sign-in-internal", "type=1&phone=13900000006&password=gus-pass").getUid());
    }

    /** Leaves the screen while its countdown runs; the countdown's end then must not throw. */
    private void leaveWhileCountingDown() {
        // Going back leaves the screen while its countdown is still running.
        activity.onBackPressed();
        idle();
        // Jumping the clock 61 seconds and idling again lets timer callbacks due by then run after
        // the screen is gone.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        idle();
    }

    @Test
    public void createAccountShowsFailedRequestsAndCanGoOn() throws Exception {
        openPrompt();
        click(R.id.create_new_account_button);
        type(R.id.name_text_input_edit_text, "Nora");
        click(R.id.next_button);
        waitForDestination(R.id.account_create_verification);
        type(R.id.phone_text_input_edit_text, "13900000004");
        goOffline();
        // Each failsOffline wraps one step whose request cannot succeed, and the flow then carries
        // on from the same screen.
        failsOffline(() -> click(R.id.send_phone_code_button));
        click(R.id.email_veri_button);
        type(R.id.email_text_input_edit_text, "nora@example.com");
        failsOffline(() -> click(R.id.send_email_code_button));
        // Once back online, the same email send works, so the failed attempts left nothing stuck.
        goOnline();
        sendCode(R.id.send_email_code_button);
        goOffline();
        failsOffline(() -> verify("nora@example.com", true));
        goOnline();
        verify("nora@example.com", true);
        waitForDestination(R.id.account_create_password);
        type(R.id.password_text_input_edit_text, "secret9");
        click(R.id.next_button);
        waitForDestination(R.id.account_create_finish);
        goOffline();
        failsOffline(() -> click(R.id.finish_button));
        goOnline();
        click(R.id.finish_button);
        waitForDestination(R.id.account_create_avatar);

        cropAvatar();
        goOffline();
        failsOffline(() -> click(R.id.upload_button));
        // The ViewModel is looked up on the current fragment, so this is the avatar screen's own
        // instance.
        AccountCreateAvatarViewModel avatar = new ViewModelProvider(currentFragment()).get(AccountCreateAvatarViewModel.class);
        // Calling editUser directly tests that request's failure on its own, apart from the upload
        // button.
        failsOffline(() -> avatar.editUser("Nora", "upload/a.png", null, "nora@example.com"));
        goOnline();
        click(R.id.upload_button);
        waitForDestination(R.id.navigation_me);
    }

    @Test
    public void resetPasswordShowsFailedRequestsAndCanGoOn() throws Exception {
        openPrompt();
        click(R.id.forget_password_button);
        waitForDestination(R.id.account_reset_password_verification);
        type(R.id.phone_text_input_edit_text, "13800000001");
        goOffline();
        failsOffline(() -> click(R.id.send_phone_code_button));
        click(R.id.email_veri_button);
        type(R.id.email_text_input_edit_text, "reader@example.com");
        failsOffline(() -> click(R.id.send_email_code_button));
        goOnline();
        sendCode(R.id.send_email_code_button);
        goOffline();
        failsOffline(() -> verify("reader@example.com", true));
        goOnline();
        verify("reader@example.com", true);
        waitForDestination(R.id.account_reset_password_finish);
        type(R.id.password_text_input_edit_text, "newpass2");
        goOffline();
        failsOffline(() -> click(R.id.finish_button));
        goOnline();
        click(R.id.finish_button);
        waitForDestination(R.id.navigation_me);
    }

    @Test
    public void editAccountShowsFailedRequestsAndNeedsTheFetchedUser() throws Exception {
        signInAs("13800000001", "secret1");
        startApp();
        tab(R.id.navigation_me);
        waitForText("Li Ming");
        goOffline();
        // Offline, the edit screen still opens, but its user fetch fails.
        failsOffline(() -> click(R.id.me_user_edit_image_button));
        assertEquals(R.id.account_edit, nav().getCurrentDestination().getId());
        // Without the fetched user there is no phone or email to send along, nor to bind to.
        type(R.id.user_name_text_input_edit_text, "Li Ming Jr");
        // Saving, binding a phone and binding an email all fail while no user has been fetched,
        // and the screen stays put.
        failsOffline(() -> click(R.id.user_edit_okay_button));
        failsOffline(() -> click(R.id.bind_phone_button));
        failsOffline(() -> click(R.id.bind_email_button));
        assertEquals(R.id.account_edit, nav().getCurrentDestination().getId());

        goOnline();
        // Leaving and reopening the screen online fetches the user again, so the next offline
        // failures come from the save itself.
        activity.onBackPressed();
        click(R.id.me_user_edit_image_button);
        waitForDestination(R.id.account_edit);
        waitForText("Li Ming");
        type(R.id.user_name_text_input_edit_text, "Li Ming Jr");
        goOffline();
        failsOffline(() -> click(R.id.user_edit_okay_button));
        cropAvatar();
        // With a cropped avatar, saving takes the upload path, which also fails offline.
        failsOffline(() -> click(R.id.user_edit_okay_button));
        goOnline();
        click(R.id.user_edit_okay_button);
        waitForDestination(R.id.navigation_me);
        waitForText("Li Ming Jr");
    }

    @Test
    public void bindingShowsFailedRequests() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        click(R.id.bind_phone_button);
        waitForDestination(R.id.account_phone_binding);
        type(R.id.phone_text_input_edit_text, "13900000005");
        goOffline();
        failsOffline(() -> click(R.id.send_phone_code_button));
        goOnline();
        sendCode(R.id.send_phone_code_button);
        goOffline();
        failsOffline(() -> verify("13900000005", true));
        AccountPhoneBindingViewModel phone = new ViewModelProvider(currentFragment()).get(AccountPhoneBindingViewModel.class);
        // The phone edit is also called directly, so its failure is covered even though the code
        // check before it already failed.
        failsOffline(() -> phone.editUser("13900000005"));
        goOnline();

        activity.onBackPressed();
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        type(R.id.email_text_input_edit_text, "li@example.com");
        goOffline();
        failsOffline(() -> click(R.id.send_email_code_button));
        goOnline();
        sendCode(R.id.send_email_code_button);
        goOffline();
        failsOffline(() -> verify("li@example.com", true));
        AccountEmailBindingViewModel email = new ViewModelProvider(currentFragment()).get(AccountEmailBindingViewModel.class);
        failsOffline(() -> email.editUser("li@example.com"));
        goOnline();
        // After going back online the same code still verifies, so a failed check does not use it
        // up.
        verify("li@example.com", true);
        pressOkay(R.string.bind_email_succeeded);
    }

    @Test
    public void appendInternalAccountShowsAFailedRequest() throws Exception {
        User google = user("account/sign-in-external", "type=1&id=g-5&name=Gus");
        TokenManager.getInstance(context()).setProfile(google.getToken(), google.getUid(), google.getWid());
        openEdit("Gus");
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        type(R.id.email_text_input_edit_text, "gus@example.com");
        sendCode(R.id.send_email_code_button);
        verify("gus@example.com", true);
        waitForDestination(R.id.account_append_internal_account);
        type(R.id.password_text_input_edit_text, "gus-pass");
        goOffline();
        failsOffline(() -> click(R.id.finish_button));
        goOnline();
        click(R.id.finish_button);
        pressOkay(R.string.bind_email_succeeded);
    }

    @Test
    public void bindingAnExistingUserSendsTheEditOnceWhenTheScreenIsRecreated() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        type(R.id.email_text_input_edit_text, "li@example.com");
        sendCode(R.id.send_email_code_button);
        verify("li@example.com", true);
        // Recreating the activity after the edit must not send it again before the dialog is
        // confirmed.
        recreateAfterTheEdit();
        pressOkay(R.string.bind_email_succeeded);

        click(R.id.me_user_edit_image_button);
        waitForDestination(R.id.account_edit);
        AccountEditViewModel edit = new ViewModelProvider(currentFragment()).get(AccountEditViewModel.class);
        // Binding needs the fetched user, so the test waits until the ViewModel holds one before
        // clicking bind.
        waitUntil("fetched user", () -> edit.getUser() != null);
        click(R.id.bind_phone_button);
        waitForDestination(R.id.account_phone_binding);
        type(R.id.phone_text_input_edit_text, "13900000007");
        sendCode(R.id.send_phone_code_button);
        verify("13900000007", true);
        recreateAfterTheEdit();
        pressOkay(R.string.bind_phone_succeeded);
        // The server holds the new phone, which shows the single edit went through.
        assertEquals("13900000007", user("users/1", null).getPhone());
    }

    /** Waits for the edit's congratulation, rotates, and checks no further request was sent. */
    private void recreateAfterTheEdit() {
        waitUntil("congratulation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Each request shows a ProgressDialog, so the number of those shown so far counts the
        // requests sent.
        long requests = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
        controller.recreate();
        // recreate builds a new activity, so the field must point at it before the helpers use it
        // again.
        activity = controller.get();
        idle();
        // An equal count after recreation means the rebuilt screen sent no further request.
        assertEquals(requests, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
    }

    @Test
    public void leavingWhileACodeCountdownRunsIsSafe() throws Exception {
        openPrompt();
        click(R.id.create_new_account_button);
        type(R.id.name_text_input_edit_text, "Nora");
        click(R.id.next_button);
        waitForDestination(R.id.account_create_verification);
        type(R.id.phone_text_input_edit_text, "13900000004");
        sendCode(R.id.send_phone_code_button);
        click(R.id.email_veri_button);
        type(R.id.email_text_input_edit_text, "nora@example.com");
        sendCode(R.id.send_email_code_button);
        leaveWhileCountingDown();
        // Leaving the verification step lands back on the username step, which shows the back
        // stack is intact.
        assertEquals(R.id.account_create_username, nav().getCurrentDestination().getId());

        activity.onBackPressed();
        waitForDestination(R.id.account_prompt);
        click(R.id.forget_password_button);
        waitForDestination(R.id.account_reset_password_verification);
        type(R.id.phone_text_input_edit_text, "13800000001");
        sendCode(R.id.send_phone_code_button);
        click(R.id.email_veri_button);
        type(R.id.email_text_input_edit_text, "reader@example.com");
        sendCode(R.id.send_email_code_button);
        leaveWhileCountingDown();
        // Leaving the reset's verification screen goes back to the prompt, since the reset flow
        // starts there.
        assertEquals(R.id.account_prompt, nav().getCurrentDestination().getId());
    }

    @Test
    public void leavingWhileABindingCountdownRunsIsSafe() throws Exception {
        signInAs("13800000001", "secret1");
        openEdit("Li Ming");
        click(R.id.bind_phone_button);
        waitForDestination(R.id.account_phone_binding);
        type(R.id.phone_text_input_edit_text, "13900000005");
        sendCode(R.id.send_phone_code_button);
        leaveWhileCountingDown();
        click(R.id.bind_email_button);
        waitForDestination(R.id.account_email_binding);
        type(R.id.email_text_input_edit_text, "li@example.com");
        sendCode(R.id.send_email_code_button);
        leaveWhileCountingDown();
        // Both bindings were left during their countdowns, and each time the user ends up back on
        // the edit screen.
        assertEquals(R.id.account_edit, nav().getCurrentDestination().getId());
    }
}
