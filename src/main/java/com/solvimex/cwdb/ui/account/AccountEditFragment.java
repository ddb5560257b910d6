/*
 * Shows the signed-in user's profile for editing: name, avatar, bound phone and email, plus a
 * sign-out menu item. onCreate gets the fragment-scoped AccountEditViewModel and gives it the
 * context. onCreateView wires the views, asks the ViewModel to fetch the user, and observes two
 * LiveData streams: one fills the form from the fetched user, the other saves the returned token
 * and leaves the screen after a successful edit. A new avatar is picked and cropped through
 * CropImage, kept in imageUri, and sent with the name when Okay is tapped. The bind buttons open
 * the phone or email binding screen and pass the cached user.
 */
package com.solvimex.cwdb.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.global.TokenManager;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

public class AccountEditFragment extends Fragment {
    private ConstraintLayout wholePageConstraintLayout;
    private ImageView userAvatarImageView;
    private TextInputEditText userNameEditText;
    private Button okayButton;
    private TextView bindPhoneTextView;
    private Button bindPhoneButton;
    private TextView bindEmailTextView;
    private Button bindEmailButton;
    /**
     * Stays null until a crop succeeds. When it is null, startEditing skips the upload and the
     * current avatar URL is sent again.
     */
    private Uri imageUri;
    private TextInputLayout userNameLayout;

    private AccountEditViewModel accountEditViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be invoked and the sign-out item would
        // not appear.
        setHasOptionsMenu(true);

        // The ViewModel is scoped to this fragment and survives configuration changes. setContext
        // is called again on every onCreate, so the dialog and API service are rebuilt for the
        // current context.
        accountEditViewModel = new ViewModelProvider(this).get(AccountEditViewModel.class);
        accountEditViewModel.setContext(getContext());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_user_edit_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the sign-out item is handled here. Returning true marks the tap as consumed, and
        // any other item returns false.
        switch (item.getItemId()) {
            case R.id.item_sign_out:
                showSignOutDialog();
                return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_edit, container, false);

        wholePageConstraintLayout = root.findViewById(R.id.whole_page_constraint_layout);
        userAvatarImageView = root.findViewById(R.id.user_avatar_image_view);
        userAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 1:1 aspect ratio forces a square crop for the avatar.
                Intent cropImageIntent = CropImage.activity()
                .setAspectRatio(1, 1)
                .getIntent(getContext());

                // The cropped result comes back in onActivityResult under this request code.
                startActivityForResult(cropImageIntent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        userNameLayout = root.findViewById(R.id.user_name_text_input_layout);
        userNameEditText = root.findViewById(R.id.user_name_text_input_edit_text);
        okayButton = root.findViewById(R.id.user_edit_okay_button);
        bindPhoneTextView = root.findViewById(R.id.bind_phone_text_view);
        bindPhoneButton = root.findViewById(R.id.bind_phone_button);
        bindEmailTextView = root.findViewById(R.id.bind_email_text_view);
        bindEmailButton = root.findViewById(R.id.bind_email_button);

        // A tap on the page background hides the keyboard and clears the name field's focus and
        // error.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkayBtnClicked();
            }
        });
        bindPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBindPhoneBtnClicked();
            }
        });
        bindEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBindEmailBtnClicked();
            }
        });

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.edit_user);
        // The reply arrives later on the main thread, and LiveData replays its latest value to a
        // new observer, so registering the observers after this call still delivers the user. That
        // includes a user cached from an earlier view.
        accountEditViewModel.fetchUser();
        startObserver();

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // On success, only a local preview is shown. Nothing is uploaded until Okay is tapped.
            // A crop error is only logged, and a cancelled crop leaves imageUri unchanged.
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.getUri();
                userAvatarImageView.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e("Possible error is: ", String.valueOf(result.getError()));
            }
        }
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view for the window token, which is why this relies on
        // getView() being available.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        // Passing null removes the error text shown under the name field.
        userNameLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        userNameLayout.clearFocus();
    }

    private void showSignOutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.sign_out);
        alertDialogBuilder.setMessage(R.string.sure_to_sign_out);

        // Back or an outside tap dismisses the dialog without signing out.
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                signOut();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void signOut() {
        // The stored profile is cleared through TokenManager before leaving the screen.
        TokenManager.getInstance(getContext()).removeProfile();

        popBackStack();
    }

    private void startObserver() {
        accountEditViewModel
                .getFetchUserResultLiveData()
                .observe(getViewLifecycleOwner(), new Observer<User>() {
                    @Override
                    public void onChanged(User user) {
                        String imageUrl = user.getAvatarUrl();
                        // A null or empty avatar URL shows the default avatar icon without making
                        // a network load.
                        if (imageUrl == null || imageUrl.equals("")) {
                            userAvatarImageView.setImageResource(R.drawable.icon_avatar_user);
                        } else {
                            Uri avatarUri;
                            // A value that already starts with http is used as is. Anything else
                            // is treated as a relative path and appended to a fixed image host, so
                            // "a/b.png" becomes that host followed by "a/b.png".
                            if (imageUrl.startsWith("http"))
                                avatarUri = Uri.parse(imageUrl);
                            else
                                avatarUri = Uri.parse("http://images.example/" + imageUrl);
                            // Picasso shows the progress animation while loading and falls back to
                            // the default icon if the load fails.
                            Picasso.get()
                                    .load(avatarUri)
                                    .placeholder(R.drawable.progress_animation)
                                    .error(R.drawable.icon_avatar_user)
                                    .into(userAvatarImageView);
                        }
                        userNameEditText.setText(user.getName());
                        // A null phone and an empty phone are treated alike: the label shows none
                        // and the button offers Bind. A stored number is shown, and the button
                        // offers Change. The email block below follows the same rule.
                        if (user.getPhone() != null && !user.getPhone().isEmpty()) {
                            bindPhoneTextView.setText(user.getPhone());
                            bindPhoneButton.setText(R.string.change);
                        } else {
                            bindPhoneTextView.setText(R.string.none);
                            bindPhoneButton.setText(R.string.bind);
                        }
                        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
                            bindEmailTextView.setText(user.getEmail());
                            bindEmailButton.setText(R.string.change);
                        } else {
                            bindEmailTextView.setText(R.string.none);
                            bindEmailButton.setText(R.string.bind);
                        }
                    }
                });
        accountEditViewModel
                .getEditUserLiveData()
                .observe(getViewLifecycleOwner(), new Observer<User>() {
                    @Override
                    public void onChanged(User user) {
                        String token = user.getToken();

                        // An empty token leaves the profile and the screen unchanged. Any other
                        // token is stored along with uid and wid, and the screen is left.
                        if (!token.isEmpty()) {
                            TokenManager.getInstance(getContext()).setProfile(token, user.getUid(), user.getWid());
                            popBackStack();
                        }
                    }
                });
    }

    private void onOkayBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        // The name is read before validation so the same string is both checked and sent.
        String name = userNameEditText.getText().toString();

        // On a validation failure the error is set on the layout and no request is made.
        if (!validateForm(name))
            return;

        accountEditViewModel.startEditing(name, imageUri);
    }

    private boolean validateForm(String name) {
        boolean verified = true;

        // The length limit comes from the small_max_length integer resource. With a limit of N, an
        // empty name or a name of N+1 characters is rejected, and exactly N characters is
        // accepted.
        if (name.isEmpty()
                || name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            userNameLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            verified = false;
        }

        return verified;
    }

    private void onBindPhoneBtnClicked() {
        navigateToAccountPhoneBinding();
    }

    private void onBindEmailBtnClicked() {
        navigateToAccountEmailBinding();
    }

    private void popBackStack() {
        Navigation
                .findNavController(getView())
                .popBackStack(R.id.account_edit, true);
    }

    private void navigateToAccountPhoneBinding() {
        NavController navController =
                Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        // getUser() stays null until fetchUser succeeds. The binding screens need it, so a tap
        // before then only shows the error.
        if (accountEditViewModel.getUser() == null) {
            Toast.makeText(getContext(), R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            return;
        }
        // putSerializable requires User to be Serializable. The binding screen reads it under the
        // key "user".
        bundle.putSerializable("user", accountEditViewModel.getUser());

        navController.navigate(R.id.action_account_edit_to_account_phone_binding, bundle);
    }

    private void navigateToAccountEmailBinding() {
        NavController navController =
                Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        // Uses the same null guard as the phone binding path.
        if (accountEditViewModel.getUser() == null) {
            Toast.makeText(getContext(), R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            return;
        }
        bundle.putSerializable("user", accountEditViewModel.getUser());

        navController.navigate(R.id.action_account_edit_to_account_email_binding, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard on pause so it does not stay up over the next screen.
        dismissKeyboard();
    }

}
