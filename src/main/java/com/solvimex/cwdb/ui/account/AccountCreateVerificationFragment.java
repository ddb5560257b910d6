/*
 * Runs the verification step of account creation: the user picks phone or email, requests a code,
 * types it into four boxes and, once the code is accepted, the Account received in the arguments
 * is completed and passed on to the password page. Input is checked with VerifyTool before any
 * ViewModel call, and the ViewModel answers through three Boolean LiveData that startObserver
 * watches. A successful send reveals the code entry area and locks the matching send button for
 * sixty seconds. A successful verify fills in the account and navigates. The veriType field, set
 * when a code is requested, decides which field is read when verifying and when building the
 * account.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.util.VerifyTool;

public class AccountCreateVerificationFragment extends Fragment {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives view recreation. Its
     * LiveData keep their last value, which is why navigateToAccountCreatePassword resets all
     * three to false before leaving.
     */
    private AccountCreateVerificationViewModel accountCreateVerificationViewModel;

    // Bundle data
    private Account account;

    // The widgets of the account create verification page
    private ConstraintLayout wholePageConstraintLayout;
    private Button phoneVeriButton;
    private Button emailVeriButton;
    private View phoneVeriView;
    private TextInputLayout phoneTextInputLayout;
    private TextInputEditText phoneTextInputEditText;
    private Button sendPhoneCodeButton;
    private View emailVeriView;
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

    // count down timer of sending verification code
    private CountDownTimer countDownTimerOfSendingPhoneCode;
    /**
     * Both timers stay null until the first successful send of their kind. The cancel methods and
     * onDestroyView test for null for that reason.
     */
    private CountDownTimer countDownTimerOfSendingEmailCode;

    // type : 1 for verifying by phone code
    //        2 for verifying by email code
    private int veriType;

    // override the onCreate method to initialize the ViewModel
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments must carry a Serializable Account under the key "account". getArguments() is
        // used without a null check, so the fragment must be opened with arguments.
        super.onCreate(savedInstanceState);

        // Init account from argument
        account = (Account) getArguments().getSerializable("account");

        // Init ViewModel
        accountCreateVerificationViewModel = new ViewModelProvider(this).get(AccountCreateVerificationViewModel.class);
        // The fragment is attached by the time onCreate runs, so getContext() gives the host
        // context here.
        accountCreateVerificationViewModel.setContext(getContext());
    }

    // override the onCreateView to load the fragment_account_create_verification.xml
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_account_create_verification, container, false);

        // Init the widgets
        wholePageConstraintLayout = rootView.findViewById(R.id.whole_page_constraint_layout);

        // These two buttons act as a toggle between phone and email verification. The selected one
        // is tinted with the primary color and the other grey.
        phoneVeriButton = rootView.findViewById(R.id.phone_veri_button);
        emailVeriButton = rootView.findViewById(R.id.email_veri_button);

        phoneVeriView = rootView.findViewById(R.id.phone_veri_view);
        phoneTextInputLayout = rootView.findViewById(R.id.phone_text_input_layout);
        phoneTextInputEditText = rootView.findViewById(R.id.phone_text_input_edit_text);
        sendPhoneCodeButton = rootView.findViewById(R.id.send_phone_code_button);

        emailVeriView = rootView.findViewById(R.id.email_veri_view);
        emailTextInputLayout = rootView.findViewById(R.id.email_text_input_layout);
        emailTextInputEditText = rootView.findViewById(R.id.email_text_input_edit_text);
        sendEmailCodeButton = rootView.findViewById(R.id.send_email_code_button);

        // veriSubmitView holds the hint text and the four single-character code boxes. It stays
        // invisible until a send succeeds.
        veriSubmitView = rootView.findViewById(R.id.veri_submit_view);
        veriCodeSentHintTextView = rootView.findViewById(R.id.veri_code_sent_hint_label);
        veriCode1 = rootView.findViewById(R.id.veri_code_1);
        veriCode2 = rootView.findViewById(R.id.veri_code_2);
        veriCode3 = rootView.findViewById(R.id.veri_code_3);
        veriCode4 = rootView.findViewById(R.id.veri_code_4);
        verifyButton = rootView.findViewById(R.id.verify_button);

        // Set the OnFocusChangeListener of the TextInputEditText
        phoneTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Fires on both gaining and losing focus and clears the errors on both input layouts,
            // so an "invalid input" message disappears as soon as the user moves between fields.
            @Override
            public void onFocusChange(View view, boolean b) {
                clearErrorOfTextEdits();
            }
        });
        phoneTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the length is tested here: typing the 11th character drops focus and hides
                // the keyboard whatever the characters are. Format checking happens later, when
                // the send button is pressed.
                if (charSequence.length() == 11) {
                    phoneTextInputEditText.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        emailTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                clearErrorOfTextEdits();
            }
        });
        veriCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The four boxes form a chain 1→2→3→4. A box passes focus on when its text length
                // becomes exactly one. Deleting never moves focus back.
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
                // The last box has no successor, so filling it hides the keyboard instead.
                if (charSequence.length() == 1) {
                    veriCode4.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Set OnClickListener of the Buttons
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            // A tap on empty page space acts as "done editing": keyboard hidden, focus and errors
            // cleared.
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        phoneVeriButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to phone empties the email field and hides and clears the code area,
                // so a code typed for the other channel cannot be submitted. A countdown already
                // running is left as it is.
                dismissKeyboard();

                // Show phone number veri view
                phoneVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
                emailVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
                phoneVeriView.setVisibility(View.VISIBLE);
                emailVeriView.setVisibility(View.INVISIBLE);
                emailTextInputEditText.setText("");

                // Show keyboard automatically
                phoneTextInputEditText.requestFocus();
                // Focus is requested first so the keyboard opens onto the phone field.
                showKeyboard();

                // Clear state
                veriSubmitView.setVisibility(View.INVISIBLE);
                clearVeriCodes();
            }
        });

        emailVeriButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the phone toggle with the roles swapped: the phone field is emptied
                // and the email field gets focus.
                dismissKeyboard();

                // Show email address veri view
                phoneVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
                emailVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
                phoneVeriView.setVisibility(View.INVISIBLE);
                emailVeriView.setVisibility(View.VISIBLE);
                phoneTextInputEditText.setText("");

                // Show keyboard automatically
                emailTextInputEditText.requestFocus();
                showKeyboard();

                // Clear state
                veriSubmitView.setVisibility(View.INVISIBLE);
                clearVeriCodes();
            }
        });

        sendPhoneCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Validate phone number format
                if (VerifyTool.validatePhoneNumber(phoneTextInputEditText.getText().toString())) {
                    sendPhoneCode();
                } else {
                    phoneTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
                }
            }
        });

        sendEmailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validate email format
                if (VerifyTool.validateEmailAddress(emailTextInputEditText.getText().toString())) {
                    sendEmailCode();
                } else {
                    emailTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gathers the code and the chosen contact, then asks the ViewModel to compare; the
                // answer arrives through the third observer in startObserver.
                onVerifyBtnClicked();
            }
        });

        // Set the title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_new_account);

        // Initial state
        veriSubmitView.setVisibility(View.INVISIBLE);

        // Must come after every findViewById, because the observers touch these widgets. Because
        // it uses getViewLifecycleOwner, the observers are removed with the view and attached
        // again on every onCreateView.
        startObserver();

        return rootView;
    }

    // Method: dismiss the virtual keyboard
    private void dismissKeyboard() {
        // Uses the window token of getView(), so it relies on the view existing. The callers are
        // listeners, observers and onPause, which all run while it does.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with SHOW_FORCED shows the keyboard even though focus was set from code
        // rather than by a touch.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void clearErrorOfTextEdits() {
        phoneTextInputLayout.setError(null);
        emailTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        // Clears focus on the layouts rather than on the edit texts, relying on the layout to pass
        // it down to the child that holds focus.
        phoneTextInputLayout.clearFocus();
        emailTextInputLayout.clearFocus();
    }

    private void clearVeriCodes() {
        veriCode1.setText("");
        veriCode2.setText("");
        veriCode3.setText("");
        veriCode4.setText("");
    }

    private void startCountDownTimerOfSendingPhoneCode() {
        // Callers must assign the timer first; each observer builds a fresh timer just before
        // calling this. The button stays disabled and grey until cancel runs.
        countDownTimerOfSendingPhoneCode.start();

        sendPhoneCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendPhoneCodeButton.setEnabled(false);
    }

    private void startCountDownTimerOfSendingEmailCode() {
        countDownTimerOfSendingEmailCode.start();

        sendEmailCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendEmailCodeButton.setEnabled(false);
    }

    private void cancelCountDownTimerOfSendingPhoneCode() {
        // Returns early when no code of this kind has been sent yet, which happens because the
        // verify observer cancels both timers every time.
        if (countDownTimerOfSendingPhoneCode == null) {
            return;
        }

        countDownTimerOfSendingPhoneCode.cancel();

        // Restores the button to its idle state: primary tint, enabled, and the "send code" label
        // in place of the seconds countdown.
        sendPhoneCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
        sendPhoneCodeButton.setEnabled(true);
        sendPhoneCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    private void cancelCountDownTimerOfSendingEmailCode() {
        if (countDownTimerOfSendingEmailCode == null) {
            return;
        }

        countDownTimerOfSendingEmailCode.cancel();

        sendEmailCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
        sendEmailCodeButton.setEnabled(true);
        sendEmailCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    private void startObserver() {

        // Observe the result of sending verification code via phone number
        accountCreateVerificationViewModel.getSendPhoneCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            // A new observer is handed the LiveData's latest value, so this also runs when the
            // view is recreated. With the false reset done before navigation, that replay returns
            // at once.
            @Override
            public void onChanged(Boolean success) {

                // If fail to send
                if (!success) return;

                // If success to send

                // Show inputting verification code view
                veriSubmitView.setVisibility(View.VISIBLE);
                // Joins three parts with single spaces: the "code already sent" text, the number
                // as typed, and the "please enter" text. For example "Sent to 12345678901 Enter
                // code".
                String phoneNumberToShow = String.format("%s %s %s",
                        getContext().getResources().getText(R.string.code_already_sent).toString(),
                        phoneTextInputEditText.getText().toString(),
                        getContext().getResources().getText(R.string.please_enter_verification_code).toString());
                veriCodeSentHintTextView.setText(phoneNumberToShow);

                // Dismiss keyboard
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearVeriCodes();

                // Start count down timer
                countDownTimerOfSendingPhoneCode = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendPhoneCodeButton.setText(String.format("%d s", (int) (millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        // When the minute runs out, this goes through the cancel method so the
                        // button is re-enabled and relabelled exactly as for an early cancel.
                        cancelCountDownTimerOfSendingPhoneCode();
                    }
                };
                startCountDownTimerOfSendingPhoneCode();
            }
        });

        // Observe the result of sending verification code via email address
        accountCreateVerificationViewModel.getSendEmailCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {

                // If fail to send
                if (!success) return;

                // If success to send

                // Show inputting verification code view
                veriSubmitView.setVisibility(View.VISIBLE);

                // Same layout of the hint as the phone case, with the email address as the middle
                // part.
                String emailAddressToShow = String.format("%s %s %s",
                        getContext().getResources().getText(R.string.code_already_sent).toString(),
                        emailTextInputEditText.getText().toString(),
                        getContext().getResources().getText(R.string.please_enter_verification_code).toString());
                veriCodeSentHintTextView.setText(emailAddressToShow);

                // Dismiss keyboard
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearVeriCodes();

                // Start count down timer
                countDownTimerOfSendingEmailCode = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Built by concatenation rather than String.format, but it gives the same
                        // "N s" text as the phone timer.
                        sendEmailCodeButton.setText((int) (millisUntilFinished / 1000) + " s");
                    }

                    @Override
                    public void onFinish() {
                        cancelCountDownTimerOfSendingEmailCode();
                    }
                };
                startCountDownTimerOfSendingEmailCode();
            }
        });

        // Observe the result of comparing the entered verification code with the real one
        accountCreateVerificationViewModel.getSendVerifyCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                // Both timers are stopped on every verify result, pass or fail, so after a wrong
                // code the send buttons are usable again straight away.
                cancelCountDownTimerOfSendingPhoneCode();
                cancelCountDownTimerOfSendingEmailCode();

                // If verification fails
                if (!success) return;

                // If verification succeeds
                // go to set password page

                // Store phone number and email address
                String phoneNumber = "";
                String emailAddress = "";

                // Set phone number and email address according to the value of veriType
                switch (veriType) {
                    // Only the chosen channel keeps a value and the other becomes null. If
                    // veriType were neither constant, both would stay empty strings; a code
                    // request always sets veriType before the code area can appear.
                    case GlobalType.CommType.PHONE:
                        // Verify phone number
                        phoneNumber = phoneTextInputEditText.getText().toString().trim();
                        emailAddress = null;
                        break;

                    case GlobalType.CommType.EMAIL:
                        // Verify email address
                        phoneNumber = null;
                        emailAddress = emailTextInputEditText.getText().toString().trim();
                        break;
                }

                // Complete the Account entity
                account.setType(veriType);
                account.setPhone(phoneNumber);
                account.setEmail(emailAddress);

                // Navigate to set password page
                navigateToAccountCreatePassword(account);
            }
        });
    }

    // Method: send phone code
    private void sendPhoneCode() {

        // Set the verification type
        // 1 for phone code
        veriType = GlobalType.CommType.PHONE;

        // Send phone code by calling sendPhoneCode of the ViewModel
        accountCreateVerificationViewModel.sendPhoneCode(phoneTextInputEditText.getText().toString().trim());
    }

    /**
     * Mirror of sendPhoneCode. veriType is set before the request, so it is already correct when
     * the result observer or the verify button reads it.
     */
    private void sendEmailCode() {

        // Set the verification type
        // 2 for email code
        veriType = GlobalType.CommType.EMAIL;

        // Send email code by calling sendEmailCode of the ViewModel
        accountCreateVerificationViewModel.sendEmailCode(emailTextInputEditText.getText().toString().trim());
    }

    /**
     * Hides the keyboard and clears focus and errors before sending, so no stale state remains if
     * the check fails.
     */
    private void onVerifyBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();
        clearErrorOfTextEdits();

        // Get the verification code
        String enteredVeriCode = veriCode1.getText().toString()
                + veriCode2.getText().toString()
                + veriCode3.getText().toString()
                + veriCode4.getText().toString();

        // Get the phone number or email address
        String phoneNumber = "";
        String emailAddress = "";

        // Same channel choice as the verify observer, so the contact checked here matches the one
        // later stored in the account.
        switch (veriType) {
            case GlobalType.CommType.PHONE:
                // Verify phone number
                phoneNumber = phoneTextInputEditText.getText().toString().trim();
                emailAddress = null;
                break;

            case GlobalType.CommType.EMAIL:
                // Verify email address
                phoneNumber = null;
                emailAddress = emailTextInputEditText.getText().toString().trim();
                break;
        }

        // Compare the enteredVeriCode with the real one
        accountCreateVerificationViewModel.sendVerifyCode(veriType, phoneNumber, emailAddress, enteredVeriCode);
    }

    private void navigateToAccountCreatePassword(Account account) {

        // The values are set to false so that, when the user comes back and the observers attach
        // again, the replayed values make no observer show the code area, restart a timer or
        // navigate again.
        accountCreateVerificationViewModel.getSendPhoneCodeResultLiveData().setValue(false);
        accountCreateVerificationViewModel.getSendEmailCodeResultLiveData().setValue(false);
        accountCreateVerificationViewModel.getSendVerifyCodeResultLiveData().setValue(false);

        // The same Account instance goes forward under the "account" key, the key this fragment
        // itself reads in onCreate.
        NavController navController = Navigation.findNavController(getView());
        Bundle args = new Bundle();

        args.putSerializable("account", account);

        navController.navigate(R.id.action_account_create_verification_to_account_create_password, args);
    }

    @Override
    public void onStart() {
        // Runs every time the fragment becomes visible: the action bar is shown and the activity's
        // bottom navigation is hidden for this step.
        super.onStart();

        // Show whole app bar and hide BottomNavigationView
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Hides the keyboard whenever the fragment is paused, so it does not stay open over the
        // next screen.
        super.onPause();

        // Dismiss the keyboard if is shown
        dismissKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running countdown would tick and finish on a view that is gone.
        if (countDownTimerOfSendingPhoneCode != null) {
            // Only cancel is called here, not the cancel helpers, because those would tint and
            // relabel buttons that no longer exist.
            countDownTimerOfSendingPhoneCode.cancel();
        }
        if (countDownTimerOfSendingEmailCode != null) {
            countDownTimerOfSendingEmailCode.cancel();
        }
    }
}
