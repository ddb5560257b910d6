/*
 * Drives the password-reset verification screen: the user picks phone or email, requests a code,
 * types it into four one-character boxes and submits it. onCreateView binds the views and wires
 * the listeners, and startObserver hooks three ViewModel LiveData results. A send click validates
 * the input and asks the ViewModel to send a code; a true send result reveals the code entry view
 * and starts a 60-second countdown that locks that send button. veriType, set when a code is
 * requested, decides which contact field the verify request and the resulting Account carry, and a
 * true verify result stops both countdowns and navigates to the finish screen.
 */
package com.solvimex.cwdb.ui.account;

import android.annotation.SuppressLint;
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

public class AccountResetPasswordVerificationFragment extends Fragment {

    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this fragment and outlives view
     * recreation; its three result LiveData objects are the only path from the send and verify
     * requests back to this screen.
     */
    private AccountResetPasswordVerificationViewModel accountResetPasswordVerificationViewModel;

    /**
     * Root of the layout; its click listener handles taps on blank areas outside the inputs.
     */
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

    /**
     * Holds the sent-code hint and the four code boxes; it stays invisible until a send result of
     * true arrives, and either tab click hides it again.
     */
    private View veriSubmitView;
    private TextView veriCodeSentHintTextView;
    private EditText veriCode1;
    private EditText veriCode2;
    private EditText veriCode3;
    private EditText veriCode4;
    private Button verifyButton;

    /**
     * Both timers stay null until the first successful send on their channel, which is why the
     * cancel helpers check for null; each later successful send replaces the field with a new
     * timer.
     */
    private CountDownTimer countDownTimerOfSendingPhoneCode;
    private CountDownTimer countDownTimerOfSendingEmailCode;

    /**
     * 当前验证码的
     * 类型
     */
    private int veriType;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        accountResetPasswordVerificationViewModel =
                new ViewModelProvider(this).get(AccountResetPasswordVerificationViewModel.class);

        // The ViewModel receives the context here, before onCreateView runs, so it already has it
        // when any send or verify request is made.
        accountResetPasswordVerificationViewModel.setContext(getContext());
    }

    @SuppressLint("UseCompatLoadingForColorStateLists")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_account_reset_password_verification, container, false);

        wholePageConstraintLayout = root.findViewById(R.id.whole_page_constraint_layout);

        phoneVeriButton = root.findViewById(R.id.phone_veri_button);
        emailVeriButton = root.findViewById(R.id.email_veri_button);

        phoneVeriView = root.findViewById(R.id.phone_veri_view);
        phoneTextInputLayout = root.findViewById(R.id.phone_text_input_layout);
        phoneTextInputEditText = root.findViewById(R.id.phone_text_input_edit_text);
        sendPhoneCodeButton = root.findViewById(R.id.send_phone_code_button);
        // Fires on both gaining and losing focus, so any focus move into or out of the phone field
        // clears the errors on both input layouts, including one set by a failed send click.
        phoneTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // 清除各输入框的错误信息
                clearErrorOfTextEdits();
            }
        });
        // 为手机号码输入框添加文本输入监听
        phoneTextInputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // Runs on every edit; only when the text holds exactly 11 characters do focus and
                // keyboard go away, e.g. typing the eleventh digit closes the keyboard, while
                // pasting a 12-character string skips this branch.
                if (sequence.length() == 11) {

                    // 隐藏键盘并清除焦点
                    phoneTextInputEditText.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });

        emailVeriView = root.findViewById(R.id.email_veri_view);
        emailTextInputLayout = root.findViewById(R.id.email_text_input_layout);
        emailTextInputEditText = root.findViewById(R.id.email_text_input_edit_text);
        sendEmailCodeButton = root.findViewById(R.id.send_email_code_button);
        emailTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // 清除各输入框的错误信息
                clearErrorOfTextEdits();
            }
        });

        veriSubmitView = root.findViewById(R.id.veri_submit_view);
        veriCodeSentHintTextView = root.findViewById(R.id.veri_code_sent_hint_label);
        veriCode1 = root.findViewById(R.id.veri_code_1);
        veriCode2 = root.findViewById(R.id.veri_code_2);
        veriCode3 = root.findViewById(R.id.veri_code_3);
        veriCode4 = root.findViewById(R.id.veri_code_4);
        // 为验证码输入框添加文本输入监听
        veriCode1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // Each box is meant to hold one character; when box 1 reaches length 1, focus
                // jumps to box 2, and the chain continues to box 4. clearVeriCodes sets each text
                // to "", giving length 0, so clearing never moves focus.
                if (sequence.length() == 1) {

                    // 切换到下一个验证码输入框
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
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                if (sequence.length() == 1) {

                    // 切换到下一个验证码输入框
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
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                if (sequence.length() == 1) {

                    // 切换到下一个验证码输入框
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
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // The last box ends the chain by closing the keyboard instead of moving focus,
                // leaving the user to press the verify button.
                if (sequence.length() == 1) {

                    // 隐藏键盘并清除焦点
                    veriCode4.clearFocus();
                    dismissKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });
        verifyButton = root.findViewById(R.id.verify_button);

        // 在页面除输入框外的任意空白区域添加为点击监听
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Hides the keyboard, drops focus from both contact fields and clears their
                // errors, so a tap outside the inputs resets the input state without changing the
                // chosen tab or the code boxes.
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // 为手机验证按钮添加点击监听
        phoneVeriButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // 隐藏键盘
                dismissKeyboard();

                // Tints the chosen tab with the primary colour and the other with grey; the
                // selected tab is kept only in these tints and in the visibility of the two views,
                // not in a field.
                phoneVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
                emailVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
                phoneVeriView.setVisibility(View.VISIBLE);
                emailVeriView.setVisibility(View.INVISIBLE);

                // Empties the email field so only one contact entry holds text; veriType is not
                // changed here and keeps the value from the last send request until the next one.
                emailTextInputEditText.setText("");
                // Focus is requested before showKeyboard so the keyboard opens on the phone field.
                phoneTextInputEditText.requestFocus();

                // 显示键盘
                showKeyboard();

                // 将验证码输入视图隐藏
                veriSubmitView.setVisibility(View.INVISIBLE);
                // 清除验证码
                clearVeriCodes();
            }
        });

        // 为邮箱地址验证按钮添加点击监听
        emailVeriButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // 隐藏键盘
                dismissKeyboard();

                // Mirror of the phone tab handler with the roles swapped: email gets the primary
                // tint and its view, the phone field is emptied, and the code entry view is hidden
                // and cleared.
                phoneVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
                emailVeriButton.getBackground().setTint(requireContext().getResources().getColor(R.color.colorPrimary));
                phoneVeriView.setVisibility(View.INVISIBLE);
                emailVeriView.setVisibility(View.VISIBLE);

                phoneTextInputEditText.setText("");
                emailTextInputEditText.requestFocus();

                // 显示键盘
                showKeyboard();

                // 将验证码输入视图隐藏
                veriSubmitView.setVisibility(View.INVISIBLE);
                // 清除验证码
                clearVeriCodes();
            }
        });

        // 为发送手机验证码按钮添加点击监听
        sendPhoneCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // VerifyTool decides validity; on false no request is made, and the error stays
                // under the phone layout until a focus change or a blank tap clears it.
                if (VerifyTool.validatePhoneNumber(phoneTextInputEditText.getText().toString())) {

                    // 发送验证码
                    sendPhoneCode();

                } else {

                    phoneTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
                }

            }
        });

        // 为发送邮箱地址验证按钮添加点击监听
        sendEmailCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same gate for the email address; a valid address leads to sendEmailCode, an
                // invalid one to an error on the email layout.
                if (VerifyTool.validateEmailAddress(emailTextInputEditText.getText().toString())) {

                    // 发送验证码
                    sendEmailCode();
                } else {

                    emailTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

                }
            }
        });

        // 为验证按钮添加点击监听
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onVerifyBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_new_password);

        // 默认将验证码输入视图隐藏
        veriSubmitView.setVisibility(View.INVISIBLE);

        // Observers use getViewLifecycleOwner, which is only available once the view exists, so
        // this call must come after the views are bound and stay inside onCreateView.
        startObserver();

        return root;
    }

    /**
     * 方法用来隐藏屏幕上的键盘。
     */
    private void dismissKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() must be non-null, so this helper only works while the fragment's view exists;
        // its callers are listeners, observers and onPause, all of which run with the view
        // attached.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * 方法用来显示屏幕上的键盘。
     */
    private void showKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state rather than forcing it on; both tab handlers
        // call dismissKeyboard just before, so the toggle starts from a hidden keyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * 方法用来清除各输入框的错误信息。
     */
    private void clearErrorOfTextEdits() {

        // Passing null removes the error text from each layout.
        phoneTextInputLayout.setError(null);
        emailTextInputLayout.setError(null);
    }

    /**
     * 方法用来清除各输入框的焦点。
     */
    private void clearFocusOfTextEdits() {

        // ViewGroup.clearFocus passes on to its focused child, so calling it on each layout clears
        // focus from the edit text inside.
        phoneTextInputLayout.clearFocus();
        emailTextInputLayout.clearFocus();
    }

    /**
     * 方法用来清除验证码输入视图上的各个验证码。
     */
    private void clearVeriCodes() {

        // Setting "" gives each box length 0, so the focus-advancing watchers stay quiet while the
        // codes are cleared.
        veriCode1.setText("");
        veriCode2.setText("");
        veriCode3.setText("");
        veriCode4.setText("");
    }

    /**
     * 方法用来开始计时器并改变按钮的背景以及状态。
     */
    private void startCountDownTimerOfSendingPhoneCode() {

        // The timer field must be assigned first; the send observers build the timer and then call
        // this. Disabling the button blocks a second send for 60 seconds, and onTick replaces its
        // label with the remaining seconds.
        countDownTimerOfSendingPhoneCode.start();
        sendPhoneCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendPhoneCodeButton.setEnabled(false);
    }

    /**
     * 方法用来开始计时器并改变按钮的背景以及状态。
     */
    private void startCountDownTimerOfSendingEmailCode() {

        countDownTimerOfSendingEmailCode.start();
        sendEmailCodeButton.getBackground().setTint(requireContext().getResources().getColor(R.color.background_low_grey));
        sendEmailCodeButton.setEnabled(false);
    }

    /**
     * 方法用来停止计时器并改变按钮的背景颜色以及状态。
     */
    private void cancelCountDownTimerOfSendingPhoneCode() {

        // The timer is null until the first successful send on this channel; the verify observer
        // calls both cancel helpers, so the helper for a channel never used returns here without
        // touching its button.
        if (countDownTimerOfSendingPhoneCode == null) {

            return;
        }

        // Restores the button: primary tint, enabled, and the send label that onTick had replaced
        // with seconds. onFinish also routes here, so a finished and a cancelled countdown leave
        // the button in the same state.
        countDownTimerOfSendingPhoneCode.cancel();
        sendPhoneCodeButton.getBackground().setTint(
                requireContext().getResources().getColor(R.color.colorPrimary)
        );
        sendPhoneCodeButton.setEnabled(true);
        sendPhoneCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    /**
     * 方法用来停止计时器并改变按钮的背景颜色以及状态。
     */
    private void cancelCountDownTimerOfSendingEmailCode() {

        if (countDownTimerOfSendingEmailCode == null) {

            return;
        }

        countDownTimerOfSendingEmailCode.cancel();
        sendEmailCodeButton.getBackground().setTint(
                requireContext().getResources().getColor(R.color.colorPrimary)
        );
        sendEmailCodeButton.setEnabled(true);
        sendEmailCodeButton.setText(getContext().getResources().getString(R.string.send_code));
    }

    /**
     * 方法用来观察数据。
     */
    private void startObserver() {

        // LiveData redelivers its last value to a new observer, so after the view is recreated
        // each observer at once receives whatever was last set; the false values written before
        // navigating make these handlers return early instead of repeating their work.
        accountResetPasswordVerificationViewModel.getSendPhoneCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean success) {

                // False means a failed or reset send; the screen is left as it is.
                if (!success) {

                    return;
                }

                // 显示验证码输入视图
                veriSubmitView.setVisibility(View.VISIBLE);
                // Builds the hint from three parts joined by single spaces: the sent text, the
                // number as typed (untrimmed, unlike the value sent in the request) and the prompt
                // text.
                String codeAlreadySentText = getContext().getResources().getText(R.string.code_already_sent).toString();
                String phoneNumber = phoneTextInputEditText.getText().toString();
                String pleaseEnterText = getContext().getResources().getText(R.string.please_enter_verification_code).toString();
                veriCodeSentHintTextView.setText(String.format("%s %s %s", codeAlreadySentText, phoneNumber, pleaseEnterText));
                dismissKeyboard();

                clearFocusOfTextEdits();
                // 清除验证码输入视图上的各个验证码
                clearVeriCodes();

                // 设置一个限时1分钟的计时器用于在此期间防止用户重复发送验证码
                countDownTimerOfSendingPhoneCode = new CountDownTimer(60 * 1000, 1000) {

                    // Integer division truncates, e.g. 59500 ms left shows as "59 s" and 800 ms
                    // left shows as "0 s".
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // 每隔1秒更新计时器的标签
                        sendPhoneCodeButton.setText(
                                String.format("%d s", (int) (millisUntilFinished / 1000))
                        );
                    }

                    @Override
                    public void onFinish() {

                        // At the end the button is restored through the same path a cancel uses.
                        cancelCountDownTimerOfSendingPhoneCode();
                    }
                };
                // Runs after the assignment above, because start() is called on the field.
                startCountDownTimerOfSendingPhoneCode();
            }
        });

        // Same flow as the phone observer, using the email address in the hint and the email timer
        // and button.
        accountResetPasswordVerificationViewModel.getSendEmailCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean success) {

                if (!success) {

                    return;
                }

                // 显示验证码输入视图
                veriSubmitView.setVisibility(View.VISIBLE);
                String codeAlreadySentText = getContext().getResources().getText(R.string.code_already_sent).toString();
                String emailAddress = emailTextInputEditText.getText().toString();
                String pleaseEnterText = getContext().getResources().getText(R.string.please_enter_verification_code).toString();
                veriCodeSentHintTextView.setText(String.format("%s %s %s", codeAlreadySentText, emailAddress, pleaseEnterText));
                dismissKeyboard();

                clearFocusOfTextEdits();
                // 清除验证码输入视图上的各个验证码
                clearVeriCodes();
               // 开启一个倒计时器，60秒无法点击按钮
                countDownTimerOfSendingEmailCode = new CountDownTimer(60 * 1000, 1000) {

                    // Builds the label by string concatenation instead of String.format, giving
                    // the same "59 s" style text as the phone countdown.
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // 每隔1秒更新计时器的标签
                        sendEmailCodeButton.setText((int)(millisUntilFinished / 1000) + " s");
                    }

                    @Override
                    public void onFinish() {

                        cancelCountDownTimerOfSendingEmailCode();
                    }
                };
                startCountDownTimerOfSendingEmailCode();
            }
        });

        // A true verify result ends this screen by building an Account and navigating to the
        // finish page.
        accountResetPasswordVerificationViewModel.getSendVerifyCodeResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean success) {

                // False means a failed or reset verify; on true both countdowns are stopped next,
                // which also re-enables both send buttons.
                if (!success) {

                    return;
                }

                // 停止倒计时器
                cancelCountDownTimerOfSendingPhoneCode();
                cancelCountDownTimerOfSendingEmailCode();

                if (success) {

                    String phone = null;
                    String email;

                    // Chooses which contact goes into the Account: for PHONE the trimmed phone
                    // with email null, for EMAIL the trimmed email with phone left at its initial
                    // null, and for any other value both become empty strings.
                    switch (veriType) {

                        case GlobalType.CommType.PHONE:

                            phone = phoneTextInputEditText.getText().toString().trim();
                            email = null;
                            break;
                        case GlobalType.CommType.EMAIL:

                            email = emailTextInputEditText.getText().toString().trim();
                            break;
                        default:

                            phone = "";
                            email = "";
                            break;
                    }

                    Account account = new Account();
                    account.setType(veriType);
                    account.setPhone(phone);
                    account.setEmail(email);

                    // 跳转到密码重设完成页面
                    navigateToAccountResetPasswordFinish(account);
                }
            }
        });
    }

    /**
     * 方法用来发送手机验证码。
     */
    private void sendPhoneCode() {

        // veriType is recorded before the request, so the later verify step and the Account use
        // the channel of the most recent send request, whether or not that send succeeded.
        veriType = GlobalType.CommType.PHONE;
        // The trimmed number is sent, while the hint text later shows the field untrimmed.
        accountResetPasswordVerificationViewModel.sendPhoneCode(phoneTextInputEditText.getText().toString().trim());
    }

    /**
     * 方法用来发送邮箱验证码。
     */
    private void sendEmailCode() {

        veriType = GlobalType.CommType.EMAIL;
        accountResetPasswordVerificationViewModel.sendEmailCode(emailTextInputEditText.getText().toString().trim());
    }

    /**
     * 方法用来处理点击验证按钮后的逻辑。
     */
    private void onVerifyBtnClicked() {

        // 隐藏键盘并清除焦点
        dismissKeyboard();
        clearFocusOfTextEdits();
        // 清除各错误信息
        clearErrorOfTextEdits();

        // Each box contributes whatever it holds and empty boxes add nothing, e.g. "1", "", "3",
        // "4" gives "134"; the code goes on without a length check here.
        String enteredVerificationCode1 = veriCode1.getText().toString();
        String enteredVerificationCode2 = veriCode2.getText().toString();
        String enteredVerificationCode3 = veriCode3.getText().toString();
        String enteredVerificationCode4 = veriCode4.getText().toString();
        String verificationCode = enteredVerificationCode1 + enteredVerificationCode2 +
                enteredVerificationCode3 + enteredVerificationCode4;

        String phone = null;
        String email;
        // Same channel selection as in the verify observer, read from the fields at click time, so
        // editing a contact field after the code was sent changes what is submitted.
        switch (veriType) {

            case GlobalType.CommType.PHONE:

                phone = phoneTextInputEditText.getText().toString().trim();
                email = null;
                break;
            case GlobalType.CommType.EMAIL:

                email = emailTextInputEditText.getText().toString().trim();
                break;
            default:

                phone = "";
                email = "";
                break;
        }
        // 提交验证码进行验证
        accountResetPasswordVerificationViewModel.sendVerifyCode(veriType, phone, email, verificationCode);
    }

    /**
     * 方法用来跳转到密码重设完成页面。
     *
     * @param account 账户。
     */
    private void navigateToAccountResetPasswordFinish(Account account) {

        // Resets all three results to false before leaving, so when the user comes back and the
        // view is rebuilt, the observers get false and neither reopen the code view nor navigate
        // again; setValue is called on the main thread here because an observer calls this method.
        accountResetPasswordVerificationViewModel.getSendPhoneCodeResultLiveData().setValue(false);
        accountResetPasswordVerificationViewModel.getSendEmailCodeResultLiveData().setValue(false);
        accountResetPasswordVerificationViewModel.getSendVerifyCodeResultLiveData().setValue(false);

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The Account goes into the bundle as a Serializable under the key "account", the key the
        // destination has to read.
        bundle.putSerializable("account", account);
        navController.navigate(R.id.action_account_reset_password_verification_to_account_reset_password_finish, bundle);
    }

    @Override
    public void onStart() {

        // onStart runs on every return to this screen, so the action bar is shown and the bottom
        // navigation hidden each time, not only on first creation.
        super.onStart();

        // 显示ActionBar
        ((MainActivity) getActivity()).getSupportActionBar().show();
        // 隐藏页面下方的导航栏
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {

        // Hides the keyboard whenever the screen leaves the foreground, while the view still
        // exists for the getView() call in dismissKeyboard.
        super.onPause();

        // 隐藏键盘
        dismissKeyboard();
    }

    @Override
    public void onDestroyView() {
        // Calls cancel directly instead of the cancel helpers, which would also retint and relabel
        // the send buttons of the view being destroyed.
        super.onDestroyView();
        // A running countdown would tick and finish on a view that is gone.
        if (countDownTimerOfSendingPhoneCode != null) {
            countDownTimerOfSendingPhoneCode.cancel();
        }
        if (countDownTimerOfSendingEmailCode != null) {
            countDownTimerOfSendingEmailCode.cancel();
        }
    }
}
