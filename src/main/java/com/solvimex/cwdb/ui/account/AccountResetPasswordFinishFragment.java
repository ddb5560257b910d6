/*
 * Final step of a password reset. It reads the Account object passed in the fragment arguments,
 * takes a new password and sends a reset request through AccountResetPasswordFinishViewModel. The
 * new password must pass VerifyTool.validatePassword before any request is made. If the returned
 * User has a non-empty token, it is stored in TokenManager and navigation pops back to the
 * navigation_me destination. The screen shows the action bar with its own title and keeps the
 * bottom navigation hidden.
 */
package com.solvimex.cwdb.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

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
import com.solvimex.cwdb.entity.account.Account;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.VerifyTool;

public class AccountResetPasswordFinishFragment extends Fragment {

    /**
     * This holds the type, phone and email of the account being reset. They are sent unchanged
     * with the new password in resetPassword.
     */
    private Account account;
    private AccountResetPasswordFinishViewModel accountResetPasswordFinishViewModel;
    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private Button finishButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold a Serializable Account under the key "account". Without it,
        // account stays null, and resetPassword fails when it reads the account's fields.
        account = (Account) getArguments().getSerializable("account");

        accountResetPasswordFinishViewModel = new ViewModelProvider(this).get(
                AccountResetPasswordFinishViewModel.class);
        // setContext must come before any reset call, because it builds the API service and the
        // progress dialog.
        accountResetPasswordFinishViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_reset_password_finish,
                container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        passwordTextInputLayout = view.findViewById(R.id.password_text_input_layout);
        passwordTextInputEditText = view.findViewById(R.id.password_text_input_edit_text);
        finishButton = view.findViewById(R.id.finish_button);

        // A tap on the background hides the keyboard, removes focus from the password field and
        // clears its error.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinishBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.create_new_password);

        startObserver();

        return view;
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        passwordTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        passwordTextInputLayout.clearFocus();
    }

    /**
     * This rule is stricter than on the sign-in screen, which only requires a non-empty password.
     */
    private boolean validateForm(String passwordStr) {
        boolean valid = true;

        if (!VerifyTool.validatePassword(passwordStr)) {

            passwordTextInputLayout.setError(getContext().getResources().getString(
                    R.string.invalid_input));
            valid = false;
        }

        return valid;
    }

    /**
     * The keyboard is dismissed and focus cleared before validation, so the focus listener's error
     * clearing cannot wipe the error that validateForm sets.
     */
    private void onFinishBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String password = passwordTextInputEditText.getText().toString();

        if (!validateForm(password)) {
            return;
        }

        resetPassword(password);
    }

    private void startObserver() {

        accountResetPasswordFinishViewModel.getResetPasswordResultLiveData().observe(
                getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // A non-empty token means the reset also signed the user in. The profile is saved
                // before navigating away, so the Me screen can read it.
                if (!user.getToken().isEmpty()) {
                    TokenManager.getInstance(getContext()).setProfile(
                            user.getToken(), user.getUid(), user.getWid());

                    navigateToNavMe();
                }
            }
        });
    }

    private void resetPassword(String password) {
        accountResetPasswordFinishViewModel.resetPassword(account.getType(), account.getPhone(),
                account.getEmail(), password);
    }

    private void navigateToNavMe() {
        NavController navController = Navigation.findNavController(getView());
        // The pop is not inclusive, so navigation_me stays on top and every destination above it,
        // including all the reset steps, is removed.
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

        dismissKeyboard();
    }
}
