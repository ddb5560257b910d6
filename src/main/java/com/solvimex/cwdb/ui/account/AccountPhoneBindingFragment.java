/*
 * Binds a phone number to the account. The user types a number and taps send, and the ViewModel
 * requests a code. When that succeeds, the four code boxes appear and a 60-second countdown locks
 * the send button; the verify button then submits the code. If verification succeeds and the user
 * has neither phone nor email, the phone is put on the user and the flow navigates to appending an
 * internal account. Otherwise the ViewModel edits the user, and a returned token is stored through
 * TokenManager before a dialog pops back to navigation_me. The `user` object is shared with the
 * ViewModel, and the LiveData flags are reset to false so a re-attached observer does not replay
 * an old success.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Context;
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

public class AccountPhoneBindingFragment extends Fragment {

    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout phoneTextInputLayout;
    private TextInputEditText phoneTextInputEditText;
    private Button sendPhoneCodeButton;
    private View veriSubmitView;
    private TextView veriCodeSentHintTextView;
    private EditText veriCode1;
    private EditText veriCode2;
    private EditText veriCode3;
    private EditText veriCode4;
    private Button verifyButton;
    /**
     * Stays null until the first successful code send, and a new timer replaces it on each later
     * success, so the cancel helper and onDestroyView check for null first.
     */
    private CountDownTimer countDownTimerOfSendingPhoneCode;

    private AccountPhoneBindingViewModel accountPhoneBindingViewModel;

    /**
     * Read from the "user" argument in onCreate and handed to the ViewModel by reference; its
     * phone is set here before navigating, and the ViewModel reads its name, avatar and email in
     * editUser.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying a serializable User under the key "user"; without them this
        // line throws.
        user = (User) getArguments().getSerializable("user");

        // The ViewModel is scoped to this fragment, so it outlives a view rebuild; setContext must
        // run before any request because it creates the ApiService and the progress dialog that
        // each request uses.
        accountPhoneBindingViewModel = new ViewModelProvider(this).get(AccountPhoneBindingViewModel.class);
        accountPhoneBindingViewModel.setContext(getContext());
        accountPhoneBindingViewModel.setUser(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_phone_binding, container, false);

        wholePageConstraintLayout = root.findViewById(R.id.whole_page_constraint_layout);
        phoneTextInputLayout = root.findViewById(R.id.phone_text_input_layout);
        phoneTextInputEditText = root.findViewById(R.id.phone_text_input_edit_text);
        sendPhoneCodeButton = root.findViewById(R.id.send_phone_code_button);
        phoneTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                // The keyboard closes as soon as the field holds exactly 11 characters, so typing
                // the 11th digit hides it, while a 12th character or a deletion leaves focus
                // alone.
                if (charSequence.length() == 11) {
                    phoneTextInputEditText.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        veriSubmitView = root.findViewById(R.id.veri_submit_view);
        veriCodeSentHintTextView = root.findViewById(R.id.veri_code_sent_hint_label);
        veriCode1 = root.findViewById(R.id.veri_code_1);
        veriCode2 = root.findViewById(R.id.veri_code_2);
        veriCode3 = root.findViewById(R.id.veri_code_3);
        veriCode4 = root.findViewById(R.id.veri_code_4);
        // The four boxes form a chain: once a box holds one character, focus moves to the next,
        // and the fourth hides the keyboard instead. Emptying a box leaves its length at 0, so
        // focus never moves backwards.
        veriCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    veriCode1.clearFocus();
                    veriCode2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        veriCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    veriCode2.clearFocus();
                    veriCode3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        veriCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    veriCode3.clearFocus();
                    veriCode4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        veriCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    veriCode4.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verifyButton = root.findViewById(R.id.verify_button);

        // Tapping empty page area closes the keyboard, drops focus and clears any phone error
        // shown by the send button's check.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        sendPhoneCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is checked before any request is made; a rejected number only shows
                // the error, which is cleared again on a focus change or a page tap.
                if (VerifyTool.validatePhoneNumber(phoneTextInputEditText.getText().toString())) {
                    sendPhoneCode();
                } else {
                    phoneTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
                }

            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVerifyBtnClicked();
            }
        });

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.bind_phone);
        // The code section starts INVISIBLE rather than GONE, so it keeps its layout space; only a
        // successful send makes it visible.
        veriSubmitView.setVisibility(View.INVISIBLE);

        // Observers use the view lifecycle owner, so they are removed with the view and attached
        // again to a rebuilt one, at which point LiveData delivers its latest value once more.
        startObserver();

        return root;
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs an attached view, because the window token comes from getView().
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void clearErrorOfTextEdits() {
        phoneTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        phoneTextInputLayout.clearFocus();
    }

    private void clearVeriCodes() {
        veriCode1.setText("");
        veriCode2.setText("");
        veriCode3.setText("");
        veriCode4.setText("");
    }

    /**
     * Must be called only after countDownTimerOfSendingPhoneCode has been assigned; the grey tint
     * and disabled state last until the cancel helper restores them.
     */
    private void startCountDownTimerOfSendingPhoneCode() {
        countDownTimerOfSendingPhoneCode.start();
        sendPhoneCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendPhoneCodeButton.setEnabled(false);
    }

    private void cancelCountDownTimerOfSendingPhoneCode() {
        // This guard lets the helper run before any code has been sent, for example when a verify
        // result arrives.
        if (countDownTimerOfSendingPhoneCode == null) return;
        countDownTimerOfSendingPhoneCode.cancel();
        sendPhoneCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
        sendPhoneCodeButton.setEnabled(true);
        sendPhoneCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    private void startObserver() {
        accountPhoneBindingViewModel.getSendPhoneCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                if (success) {
                    // Only a true value does anything; the false written back when navigating
                    // leaves the screen as it is.
                    veriSubmitView.setVisibility(View.VISIBLE);

                    String codeAlreadySent = getContext().getResources().getText(R.string.code_already_sent).toString();
                    String phone = phoneTextInputEditText.getText().toString();
                    String pleaseEnterVerificationCode = getContext().getResources().getText(R.string.please_enter_verification_code).toString();
                    // The hint has three parts joined by single spaces: the "already sent" text,
                    // the number exactly as typed (untrimmed), then the prompt to enter the code.
                    veriCodeSentHintTextView.setText(String.format("%s %s %s", codeAlreadySent, phone, pleaseEnterVerificationCode));

                    dismissKeyboard();
                    clearFocusOfTextEdits();
                    // Old digits are cleared on every successful send, so a resent code starts
                    // from empty boxes.
                    clearVeriCodes();

                    // Runs for 60000 ms and ticks every 1000 ms. Each tick shows the whole seconds
                    // left, truncated; for example, 59500 ms shows "59 s". When it finishes, the
                    // cancel helper turns the button back into "send code".
                    countDownTimerOfSendingPhoneCode = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            sendPhoneCodeButton.setText(String.format("%d s", (int)(millisUntilFinished / 1000)));
                        }

                        @Override
                        public void onFinish() {
                            cancelCountDownTimerOfSendingPhoneCode();
                        }
                    };
                    startCountDownTimerOfSendingPhoneCode();
                }
            }
        });

        accountPhoneBindingViewModel.getSendVerifyCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                // Any verify result, right or wrong, stops the countdown and lets the user request
                // a new code. The false written back below re-enters this observer, and that call
                // only does this cancel and returns.
                cancelCountDownTimerOfSendingPhoneCode();
                if (!success) return;
                String phone = phoneTextInputEditText.getText().toString().trim();
                // No phone or email bound yet: continue to appending an internal account
                if ((user.getPhone() == null || user.getPhone().equals("")) && (user.getEmail() == null || user.getEmail().equals(""))) {
                    user.setPhone(phone);
                    navigateToAppendInternalAccount(user);
                }else{
                    // Otherwise update the user's phone directly. Reset first, so a recreated
                    // view does not send the edit again.
                    accountPhoneBindingViewModel.getSendVerifyCodeResultLiveData().setValue(false);
                    accountPhoneBindingViewModel.editUser(phone);
                }
            }
        });

        accountPhoneBindingViewModel.getEditUserLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // Here `user` is the User returned by the server, not the field. Only a non-empty
                // token replaces the stored token, uid and wid and shows the dialog.
                if(!user.getToken().isEmpty()){
                    TokenManager tokenManager = TokenManager.getInstance(getContext());
                    tokenManager.setProfile(user.getToken(),user.getUid(),user.getWid());
                    showCongratulationDialog();
                }
            }
        });
    }

    private void showCongratulationDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.congratulation);
        dialog.setMessage(R.string.bind_phone_succeeded);
        // Because the dialog is cancellable, back or an outside tap closes it without navigating;
        // only the positive button leaves this screen.
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigateToNavMe();
            }
        });
        dialog.create().show();
    }

    private void sendPhoneCode() {
        // The number sent is trimmed, while the validation in the click listener ran on the
        // untrimmed text.
        accountPhoneBindingViewModel.sendPhoneCode(phoneTextInputEditText.getText().toString().trim());
    }

    private void onVerifyBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();
        clearErrorOfTextEdits();

        String phone = phoneTextInputEditText.getText().toString().trim();
        // The code is the four boxes joined in order, with no length check, so a blank box just
        // makes it shorter: 1, 2, blank, 4 gives "124".
        String code = veriCode1.getText().toString() +
                veriCode2.getText().toString() +
                veriCode3.getText().toString() +
                veriCode4.getText().toString();
        // Email is null because this is the phone verification type.
        accountPhoneBindingViewModel.sendVerifyCode(GlobalType.CommType.PHONE,phone,null,code);
    }

    private void navigateToAppendInternalAccount(User user) {
        // Both flags are reset before leaving, so returning here with a rebuilt view does not show
        // the code section again or navigate a second time.
        accountPhoneBindingViewModel.getSendPhoneCodeResultLiveData().setValue(false);
        accountPhoneBindingViewModel.getSendVerifyCodeResultLiveData().setValue(false);

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The receiving destination reads the user, now carrying the verified phone, under the key
        // "editUser".
        bundle.putSerializable("editUser", user);
        navController.navigate(R.id.action_account_phone_binding_to_account_append_internal_account, bundle);
    }

    private void navigateToNavMe(){
        NavController navController = Navigation.findNavController(getView());
        // false keeps navigation_me itself on the stack and removes everything above it, including
        // this screen.
        navController.popBackStack(R.id.navigation_me,false);
    }


    @Override
    public void onStart() {
        // The action bar is shown and the bottom navigation hidden on every start, including when
        // returning from another screen.
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen loses the foreground, for example when navigating
        // away.
        dismissKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running countdown would tick and finish on a view that is gone.
        if (countDownTimerOfSendingPhoneCode != null) {
            countDownTimerOfSendingPhoneCode.cancel();
        }
    }

}
