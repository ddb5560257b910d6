/*
 * Password step of sign-up: the typed password is checked by VerifyTool and, if valid, stored on
 * the Account received under "account". That same object is then forwarded to the finish step.
 * Tapping the background hides the keyboard and clears focus and the error, and any focus change
 * on the field clears the error. No network call happens here.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.account.Account;
import com.solvimex.cwdb.util.VerifyTool;

public class AccountCreatePasswordFragment extends Fragment {
    private ConstraintLayout wholePageConstraintLayout;
    private Button nextButton;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;

    private Account account;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate; requires non-null arguments holding an Account under
        // "account".
        account = (Account) getArguments().getSerializable("account");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_create_password, container, false);
        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        passwordTextInputLayout = view.findViewById(R.id.password_text_input_layout);
        passwordTextInputEditText = view.findViewById(R.id.password_text_input_edit_text);
        nextButton = view.findViewById(R.id.next_button);

        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // Runs on both gaining and losing focus, so any earlier error is removed whenever focus
        // moves.
        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_new_account);
        return view;
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        passwordTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        passwordTextInputLayout.clearFocus();
    }

    /**
     * Returns false and shows the error text on the layout when VerifyTool rejects the password.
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
     * Focus is cleared before validation because clearing it fires the focus listener, which would
     * otherwise erase the error validateForm sets.
     */
    private void onNextBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String password = passwordTextInputEditText.getText().toString();

        if (!validateForm(password))
            return;

        // Changes the Account object taken from the arguments, then places it in a new bundle for
        // the finish step.
        account.setPassword(password);
        navigateToAccountCreateFinish(account);
    }

    private void navigateToAccountCreateFinish(Account account) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("account", account);
        // The finish fragment reads the account back from the "account" key.
        navController.navigate(R.id.action_account_create_password_to_account_create_finish, bundle);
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
        // Hides the keyboard whenever the fragment pauses, including when navigation leaves this
        // screen.
        dismissKeyboard();
    }
}
