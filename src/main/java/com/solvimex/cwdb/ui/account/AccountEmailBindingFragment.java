/*
 * Binds an email address to the account in two steps: the send button checks the typed address
 * with VerifyTool and asks the view model to mail a code, then the verify button sends the four
 * typed digits back for checking. Results return through three LiveData streams that startObserver
 * watches. A sent code reveals the code panel and starts a 60-second lock on resending. A verified
 * code either updates the existing account on the server or hands the user object on to the
 * append-internal-account screen. onCreate must run before onCreateView, because the view model
 * gets its context and user there.
 */
package com.solvimex.cwdb.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.VerifyTool;

/**
 * Holds the screen state across the view's life. The countdown timer is the only state shared
 * between the send flow, the verify flow and onDestroyView.
 */
public class AccountEmailBindingFragment extends Fragment {

    /**
     * Comes from the "user" argument. The verify observer reads its phone and email to choose a
     * path, and may set its email before passing it on.
     */
    private User user;

    private AccountEmailBindingViewModel accountEmailBindingViewModel;

    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout emailTextInputLayout;
    private TextInputEditText emailTextInputEditText;
    private Button sendEmailCodeButton;

    private View veriSubmitView;
    private TextView veriCodeSentHintTextView;
    private EditText veriCode1;
    private EditText veriCode2;
    private EditText veriCode3;
    private EditText veriCode4;
    private Button verifyButton;

    /**
     * Stays null until the first successful send. A new timer replaces it on each success, which
     * is why the cancel helper and onDestroyView check for null.
     */
    private CountDownTimer countDownTimerOfSendingEmailCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no arguments were set, getArguments() returns null and this throws; callers must
        // always pass a Bundle with a "user" entry.
        user = (User)getArguments().getSerializable("user");

        // The provider is scoped to this fragment, so the same view model and its LiveData values
        // survive a recreated view. setContext still rebuilds its progress dialog on each
        // onCreate.
        accountEmailBindingViewModel = new ViewModelProvider(this).get(AccountEmailBindingViewModel.class);
        accountEmailBindingViewModel.setContext(getContext());
        accountEmailBindingViewModel.setUser(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_email_binding, container, false);

        wholePageConstraintLayout = root.findViewById(R.id.whole_page_constraint_layout);

        emailTextInputLayout = root.findViewById(R.id.email_text_input_layout);
        emailTextInputEditText = root.findViewById(R.id.email_text_input_edit_text);
        sendEmailCodeButton = root.findViewById(R.id.send_email_code_button);

        // Runs on both gaining and losing focus, so any email error disappears as soon as the user
        // touches the field again.
        emailTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                clearErrorOfTextEdits();
            }
        });

        veriSubmitView = root.findViewById(R.id.veri_submit_view);
        veriCodeSentHintTextView = root.findViewById(R.id.veri_code_sent_hint_label);
        veriCode1 = root.findViewById(R.id.veri_code_1);
        veriCode2 = root.findViewById(R.id.veri_code_2);
        veriCode3 = root.findViewById(R.id.veri_code_3);
        veriCode4 = root.findViewById(R.id.veri_code_4);

        // Auto-advance: once a box holds one character, focus jumps to the next box; the fourth
        // box hides the keyboard instead. Deleting a character gives length 0 and moves nothing.
        veriCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    veriCode1.clearFocus();
                    veriCode2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        veriCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    veriCode2.clearFocus();
                    veriCode3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        veriCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    veriCode3.clearFocus();
                    veriCode4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        veriCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    veriCode4.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        verifyButton = root.findViewById(R.id.verify_button);

        // Tapping empty page space hides the keyboard and clears both focus and the email error.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        sendEmailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailTextInputEditText.getText().toString();
                // The check runs on the untrimmed text. The error stays on the layout until the
                // next focus change or background tap clears it.
                if (VerifyTool.validateEmailAddress(email)) {
                    sendEmailCode();
                }
                else {
                    emailTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVerifyBtnClicked();
            }
        });

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.bind_email);

        // INVISIBLE rather than GONE keeps the panel's space in the layout, so the page does not
        // shift when a code is sent.
        veriSubmitView.setVisibility(View.INVISIBLE);

        // Observers are tied to the view lifecycle, so a recreated view is handed each LiveData's
        // last value at once. That replay is why the Boolean streams are reset to false before
        // leaving.
        startObserver();

        return root;
    }

    /**
     * getView() is null outside the span from onCreateView to onDestroyView, so this may only be
     * called while the view exists.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void clearErrorOfTextEdits() {
        emailTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        emailTextInputLayout.clearFocus();
    }

    /**
     * Setting "" fires each watcher with length 0, which does not trigger the focus jump.
     */
    private void clearVeriCodes() {
        veriCode1.setText("");
        veriCode2.setText("");
        veriCode3.setText("");
        veriCode4.setText("");
    }

    /**
     * Needs the timer to be already created; the send observer builds it right before calling
     * this. The button is greyed and disabled until the timer is cancelled or finishes.
     */
    private void startCountDownTimerOfSendingEmailCode() {
        countDownTimerOfSendingEmailCode.start();

        sendEmailCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendEmailCodeButton.setEnabled(false);
    }

    /**
     * The verify observer calls this whether or not a code was ever sent, hence the early return
     * when no timer exists. Restores the primary tint, the enabled state and the original label.
     */
    private void cancelCountDownTimerOfSendingEmailCode() {
        if (countDownTimerOfSendingEmailCode == null)
            return;

        countDownTimerOfSendingEmailCode.cancel();

        sendEmailCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
        sendEmailCodeButton.setEnabled(true);
        sendEmailCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    private void startObserver() {
        accountEmailBindingViewModel.getSendEmailCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSent) {
                // A false value, such as the reset done before navigating, is ignored, so a replay
                // after returning does not reopen the panel.
                if (!isSent) {
                    return;
                }

                veriSubmitView.setVisibility(View.VISIBLE);

                String prefix = getContext().getResources().getText(R.string.code_already_sent).toString();
                String email = emailTextInputEditText.getText().toString();
                String suffix = getContext().getResources().getText(R.string.please_enter_verification_code).toString();
                // Shows the two string resources joined around the entered address, separated by
                // single spaces.
                veriCodeSentHintTextView.setText(String.format("%s %s %s", prefix, email, suffix));

                dismissKeyboard();
                clearFocusOfTextEdits();
                clearVeriCodes();

                // Counts 60,000 ms in 1,000 ms steps. The integer division truncates, so 59,400 ms
                // left shows as "59 s". onFinish reuses the cancel path to re-enable the button.
                countDownTimerOfSendingEmailCode = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long l) {
                        sendEmailCodeButton.setText((int)(l / 1000) + " s");
                    }

                    @Override
                    public void onFinish() {
                        cancelCountDownTimerOfSendingEmailCode();
                    }
                };

                startCountDownTimerOfSendingEmailCode();
            }
        });

        accountEmailBindingViewModel.getSendVerifyCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isVerified) {
                // Any verify result, right or wrong, ends the resend lock so the user can ask for
                // a new code at once.
                cancelCountDownTimerOfSendingEmailCode();

                if (!isVerified)
                    return;

                String email = emailTextInputEditText.getText().toString().trim();
                // A user who already has a non-empty phone or email is updated on the server. A
                // user with neither gets the email set locally and is passed to the next screen.
                if ((user.getPhone() != null && !user.getPhone().equals("")) || (user.getEmail() != null && !user.getEmail().equals(""))) {
                    // Reset first, so a recreated view does not send the edit again.
                    accountEmailBindingViewModel.getSendVerifyCodeResultLiveData().setValue(false);
                    accountEmailBindingViewModel.editUser(email);
                }
                else {
                    user.setEmail(email);
                    navigateToAppendInternalAccount(user);
                }
            }
        });

        // Only a user with a non-empty token is stored as the profile, through TokenManager,
        // followed by the success dialog.
        accountEmailBindingViewModel.getEditUserLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                if (!user.getToken().isEmpty()) {
                    TokenManager.getInstance(getContext())
                            .setProfile(user.getToken(), user.getUid(), user.getWid());

                    showCongratulationDialog();
                }
            }
        });
    }

    /**
     * The dialog can be cancelled; only the OK button leaves the screen.
     */
    private void showCongratulationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.congratulation);
        builder.setMessage(R.string.bind_email_succeeded);
        builder.setCancelable(true);

        builder.setPositiveButton(
                R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        navigateToNavMe();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void sendEmailCode() {
        // The address is trimmed here, and at verify time in the same way, so both requests carry
        // the same string.
        accountEmailBindingViewModel.sendEmailCode(emailTextInputEditText.getText().toString().trim());
    }

    private void onVerifyBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();
        clearErrorOfTextEdits();

        String email = emailTextInputEditText.getText().toString().trim();
        // The digits are joined in box order, so "1", "2", "3", "4" gives "1234"; empty boxes
        // simply shorten the code.
        String code = veriCode1.getText().toString() + veriCode2.getText().toString() +
                veriCode3.getText().toString() + veriCode4.getText().toString();

        // type 2: email verification
        accountEmailBindingViewModel.sendVerifyCode(GlobalType.CommType.EMAIL, null, email, code);
    }

    /**
     * Both Boolean streams are set to false first; otherwise a true value would replay when this
     * screen is shown again, reopening the panel or navigating a second time.
     */
    private void navigateToAppendInternalAccount(User user) {
        accountEmailBindingViewModel.getSendEmailCodeResultLiveData().setValue(false);
        accountEmailBindingViewModel.getSendVerifyCodeResultLiveData().setValue(false);

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("editUser", user);
        // The next screen reads the updated user from the "editUser" key.
        navController.navigate(R.id.action_account_email_binding_to_account_append_internal_account, bundle);
    }

    private void navigateToNavMe() {
        NavController navController = Navigation.findNavController(getView());
        // Pops back to the me destination and keeps it, since inclusive is false.
        navController.popBackStack(R.id.navigation_me, false);
    }

    /**
     * Runs on every start, so the action bar is shown and the bottom navigation hidden again after
     * returning from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard whenever the screen loses the foreground.
        dismissKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running countdown would tick and finish on a view that is gone.
        if (countDownTimerOfSendingEmailCode != null) {
            countDownTimerOfSendingEmailCode.cancel();
        }
    }
}
