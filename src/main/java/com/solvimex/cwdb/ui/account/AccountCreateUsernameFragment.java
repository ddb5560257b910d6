/*
 * Collects and checks the name for a new account, then passes it on to the verification step of
 * account creation. onCreateView inflates the layout, stores its views in fields and wires three
 * listeners. A tap on the page background hides the keyboard and clears the field's focus and
 * error. The Next button validates the typed name and, if it passes, puts a new Account holding it
 * into a Bundle and navigates on. onStart shows the action bar and hides the bottom navigation,
 * and onPause hides the keyboard.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.account.Account;

public class AccountCreateUsernameFragment extends Fragment {
    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout nameTextInputLayout;
    private TextInputEditText nameTextInputEditText;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.fragment_account_create_username, container, false);
        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        nameTextInputLayout = view.findViewById(R.id.name_text_input_layout);
        nameTextInputEditText = view.findViewById(R.id.name_text_input_edit_text);
        nextButton = view.findViewById(R.id.next_button);
        // Tapping empty page space gives a way to dismiss the keyboard and any error message
        // without pressing Next.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });
        // Any focus change, gained or lost, clears the error, so a failed-validation message
        // disappears once the user returns to the field.
        nameTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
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
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view for the window token, so it needs getView() to be
        // non-null, which holds between onCreateView and view destruction.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        nameTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        nameTextInputLayout.clearFocus();
    }

    private boolean validateForm(String name) {
        boolean isInputValid = true;
        // A name passes only if it has 1 to small_max_length characters; the text is not trimmed,
        // so a name of spaces alone passes.
        if (name.isEmpty() || name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            isInputValid = false;
            nameTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
        }
        return isInputValid;
    }

    private void onNextBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        // On failure validateForm has already set the error text, so the early return only needs
        // to skip navigation.
        String userInputName = nameTextInputEditText.getText().toString();
        if (!validateForm(userInputName)) {
            return;
        }

        Account account = new Account();
        account.setName(userInputName);
        navigateToAccountCreateVerification(account);
    }

    private void navigateToAccountCreateVerification(Account account) {
        NavController navController = Navigation.findNavController(getView());
        Bundle accountBundle = new Bundle();
        // The verification screen must read the account under this same "account" key.
        accountBundle.putSerializable("account", account);
        navController.navigate(R.id.action_account_create_username_to_account_create_verification, accountBundle);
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
        // Hides the keyboard when the user leaves this screen, so it does not stay open over the
        // next one.
        dismissKeyboard();
    }
}
