/*
 * Lets a user whose record has a phone or email set a password for that contact. The user arrives
 * under the "editUser" argument and is handed to the view model in onCreate. Tapping finish checks
 * the typed password locally and, if it passes, asks the view model to send it. The answer comes
 * back through the view model's LiveData: a non-empty token is stored via TokenManager and a
 * dialog opens whose OK button pops back to the me destination. Tapping the page background hides
 * the keyboard and clears focus and any field error.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.solvimex.cwdb.util.VerifyTool;

public class AccountAppendInternalAccountFragment extends Fragment {
    private AccountAppendInternalAccountViewModel accountAppendInternalAccountViewModel;
    private ConstraintLayout wholePageConstraintLayout;
    private Button finishButton;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;

    /**
     * Same object given to the view model; showCongratulationDialog reads its phone and email
     * again to choose the success message.
     */
    private User user;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires non-null arguments holding a User under "editUser"; otherwise this line throws
        // before the view model is set up.
        user = (User) getArguments().getSerializable("editUser");
        accountAppendInternalAccountViewModel = new ViewModelProvider(this).get(AccountAppendInternalAccountViewModel.class);
        // Must run before appendInternalAccount, because setContext creates the API service and
        // progress dialog that call uses.
        accountAppendInternalAccountViewModel.setContext(getContext());
        accountAppendInternalAccountViewModel.setUser(user);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_append_internal_account, container, false);
        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        passwordTextInputLayout = view.findViewById(R.id.password_text_input_layout);
        passwordTextInputEditText = view.findViewById(R.id.password_text_input_edit_text);
        finishButton = view.findViewById(R.id.finish_button);

        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // Fires on both gaining and losing focus, so an "invalid input" error vanishes as soon as
        // the field is touched again.
        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_password);
        startObserver();
        return view;
    }

    private void startObserver() {
        // Bound to the view lifecycle, so the observer is removed with the view and added again
        // when a new view is created.
        accountAppendInternalAccountViewModel.getAppendInternalAccountResultLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // A user with an empty token is ignored: no profile is saved and no dialog
                // appears, so the page stays open.
                if (!user.getToken().isEmpty()) {
                    TokenManager.getInstance(getContext()).setProfile(user.getToken(), user.getUid(), user.getWid());
                    showCongratulationDialog();
                }
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs getView() to be non-null, which holds from onCreateView until the view is
        // destroyed, including in onPause.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        passwordTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        passwordTextInputLayout.clearFocus();
    }

    /**
     * Returns false and puts the error text on the layout when VerifyTool rejects the password;
     * the password rules live entirely in VerifyTool.
     */
    private boolean validateForm(String password) {
        boolean isQualified = true;

        if (!VerifyTool.validatePassword(password)) {
            passwordTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            isQualified = false;
        }

        return isQualified;
    }

    /**
     * Focus is cleared before validating on purpose: clearing focus fires the field's focus
     * listener, which wipes the error, so doing it after validateForm would erase the message just
     * set.
     */
    private void onFinishBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String password = passwordTextInputEditText.getText().toString();

        if (!validateForm(password))
            return;

        accountAppendInternalAccountViewModel.appendInternalAccount(password);
    }

    private void showCongratulationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.congratulation);
        // Phone is checked before email, the same order the view model uses to pick the account
        // type; with neither set the generic success text is used.
        if (user.getPhone() != null && !user.getPhone().equals(""))
            builder.setMessage(R.string.bind_phone_succeeded);
        else if (user.getEmail() != null && !user.getEmail().equals(""))
            builder.setMessage(R.string.bind_email_succeeded);
        else
            builder.setMessage(R.string.operate_successfully);
        // Being cancelable, the dialog can also be closed by back or an outside tap, which skips
        // navigation; only the OK button returns to the me screen.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigateToNavMe();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void navigateToNavMe() {
        NavController navController = Navigation.findNavController(getView());
        // With inclusive false, navigation_me stays on the stack and every destination above it,
        // this fragment included, is removed.
        navController.popBackStack(R.id.navigation_me, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the fragment pauses so it does not stay up over whatever
        // replaces this screen.
        dismissKeyboard();
    }
}
