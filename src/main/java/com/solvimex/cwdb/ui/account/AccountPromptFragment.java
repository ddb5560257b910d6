/*
 * Runs the sign-in screen, where a user signs in with an email address or phone number and a
 * password, or through Google or Facebook. Button listeners check the form or start the provider's
 * login activity, and each path ends in a request on AccountPromptViewModel. Google results and
 * Facebook results both come back through onActivityResult, which sends them on by request code.
 * The view model publishes the signed-in User as LiveData. The observer in startObserver stores a
 * non-empty token in TokenManager and then pops this screen off the navigation back stack.
 */
package com.solvimex.cwdb.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.VerifyTool;

import java.util.Arrays;

import org.json.JSONObject;

public class AccountPromptFragment extends Fragment {

    /**
     * Request code for the Google sign-in activity. onActivityResult hands every other request
     * code to the Facebook callback manager, so this value must differ from the codes the Facebook
     * login uses.
     */
    private final int RC_SIGN_IN = 99;
    /**
     * Collects activity results that onActivityResult forwards to it and passes them to the
     * callback registered with LoginManager in onCreate.
     */
    CallbackManager fbCallbackManager;
    GoogleSignInClient googleSignInClient;
    private AccountPromptViewModel accountPromptViewModel;
    private ConstraintLayout wholePageConstraintLayout;
    private ImageButton exitButton;
    private TextInputLayout accountLayout;
    private TextInputEditText accountEditText;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordEditText;
    private Button signInButton;
    private Button forgetPasswordButton;
    private SignInButton googleSignInButton;
    private ImageButton facebookSignInButton;
    private ImageButton wechatSignInButton;
    private Button createNewAccountButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment. setContext must run before any sign-in call,
        // because it builds the API service and the progress dialog those calls use.
        accountPromptViewModel = new ViewModelProvider(this).get(AccountPromptViewModel.class);
        accountPromptViewModel.setContext(getContext());

        // The SDK is initialised before the callback manager is created and registered, so the
        // Facebook button can work as soon as the view exists.
        FacebookSdk.sdkInitialize(getContext());
        fbCallbackManager = CallbackManager.Factory.create();

        // On a successful login, onSuccess holds only an access token. A Graph "me" request then
        // fetches the user's id and name before the backend sign-in starts.
        LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // A Graph error is only logged, so no backend request is
                                        // made and the user sees nothing.
                                        if (response.getError() != null) {
                                            Log.e("getError", response.getError().getErrorMessage());
                                        } else {
                                            // optString returns an empty string for a missing
                                            // field. The Facebook path also sends an empty avatar
                                            // URL and an empty email.
                                            String uuid = object.optString("id");
                                            String userName = object.optString("name");

                                            handleExternalSignIn(GlobalType.ExternalSignInType.FACEBOOK, uuid, userName, "", "");
                                        }
                                    }
                                });

                        // The request runs in the background, and onCompleted fires later, after
                        // onSuccess has returned.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        // Asking for email is what lets handleGoogleSignInResult read account.getEmail() in
        // addition to the id and display name.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(getContext(), googleSignInOptions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_prompt, container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        exitButton = view.findViewById(R.id.exit_button);
        accountLayout = view.findViewById(R.id.account_layout);
        accountEditText = view.findViewById(R.id.account_edit_text);
        passwordLayout = view.findViewById(R.id.password_layout);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        signInButton = view.findViewById(R.id.sign_in_button);
        forgetPasswordButton = view.findViewById(R.id.forget_password_button);
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgetPasswordButtonClicked();
            }
        });

        googleSignInButton = view.findViewById(R.id.google_button);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // The chosen account comes back in onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        facebookSignInButton = view.findViewById(R.id.facebook_button);
        facebookSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login is started from this fragment, so its result arrives in this
                // fragment's onActivityResult and from there reaches fbCallbackManager.
                LoginManager.getInstance().logInWithReadPermissions(
                        AccountPromptFragment.this,
                        Arrays.asList("public_profile", "email"));
            }
        });

        wechatSignInButton = view.findViewById(R.id.wechat_button);

        createNewAccountButton = view.findViewById(R.id.create_new_account_button);

        // A tap on the background hides the keyboard, drops focus from both fields and clears any
        // validation errors.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFragment();
            }
        });

        // Any focus change, gained or lost, clears the errors on both fields. An error set by
        // validateForm therefore vanishes as soon as the user moves into a field.
        accountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInBtnClicked();
            }
        });

        createNewAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateNewAccountBtnClicked();
            }
        });

        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed
        // and added again when the view is recreated.
        startObserver();

        return view;
    }

    private void startObserver() {

        accountPromptViewModel.getSignInResultLiveData().observe(getViewLifecycleOwner(),
                new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // Only a User with a non-empty token counts as signed in. The profile is saved
                // before the pop, so the screens behind this one can read it.
                if (!user.getToken().isEmpty()) {
                    TokenManager.getInstance(getContext()).setProfile(
                            user.getToken(), user.getUid(), user.getWid());

                    dismissFragment();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code except RC_SIGN_IN goes to the Facebook callback manager.
        if (requestCode != RC_SIGN_IN) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled. The catch below
            // only logs the status code, and no request is sent.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String googleUuid = account.getId();
            String googleUserName = account.getDisplayName();
            String googleEmail = account.getEmail();
            // Accounts without a profile photo have no photo URL
            String googleAvatarUrl = account.getPhotoUrl() != null
                    ? account.getPhotoUrl().toString() : "";

            // Google sends all four identity fields, while Facebook sends only the id and name.
            handleExternalSignIn(GlobalType.ExternalSignInType.GOOGLE, googleUuid, googleUserName, googleAvatarUrl, googleEmail);

        } catch (ApiException e) {
            Log.w("GoogleSignInResult", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        accountLayout.setError(null);
        passwordLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        accountLayout.clearFocus();
        passwordLayout.clearFocus();
    }

    private void dismissFragment() {
        // Because the pop is inclusive, the account_prompt destination is removed along with
        // anything above it. The user returns to the screen that opened the prompt.
        Navigation.findNavController(getView()).popBackStack(
                R.id.account_prompt, true);
    }

    /**
     * Both checks always run, so errors on both fields can show at once. The account is valid if
     * it passes either the email check or the phone check. Here the password only has to be
     * non-empty, while the reset screen uses validatePassword.
     */
    private boolean validateForm(String accountStr,
                                 String passwordStr) {
        boolean valid = true;

        if (!VerifyTool.validateEmailAddress(accountStr) &&
                !VerifyTool.validatePhoneNumber(accountStr)) {

            accountLayout.setError(getContext().getResources().getString(
                    R.string.invalid_input));
            valid = false;
        }

        if (passwordStr.isEmpty()) {
            passwordLayout.setError(getContext().getResources().getString(
                    R.string.invalid_input));
            valid = false;
        }

        return valid;
    }

    /**
     * The keyboard is dismissed and focus cleared before validation. Otherwise the focus change
     * would trigger clearErrorOfTextEdits and wipe the errors that validateForm sets.
     */
    private void onSignInBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (!validateForm(account, password)) {
            return;
        }

        int type;
        String email;
        String phone;

        // The phone check runs first, so input accepted by both validators is sent as a phone
        // number. An email address fails the phone check and is sent as EMAIL with an empty phone.
        if (VerifyTool.validatePhoneNumber(account)) {
            type = GlobalType.CommType.PHONE;
            email = "";
            phone = account;
        } else {
            type = GlobalType.CommType.EMAIL;
            email = account;
            phone = "";
        }

        // Nothing is returned here: success reaches startObserver through the LiveData, and
        // failures are shown as toasts by the view model.
        accountPromptViewModel.signInInternal(type, phone, email, password);
    }

    private void handleExternalSignIn(int type, String uuid, String userName,
                                      String avatarUrl, String email) {

        accountPromptViewModel.signInExternal(type, uuid, userName, avatarUrl, email);
    }

    private void onForgetPasswordButtonClicked() {
        navigateToResetPasswordVerification();
    }

    private void onCreateNewAccountBtnClicked() {
        navigateToCreateNewAccount();
    }

    private void navigateToCreateNewAccount() {
        Navigation.findNavController(getView()).navigate(
                R.id.action_account_prompt_to_account_create_join);
    }

    private void navigateToResetPasswordVerification() {
        Navigation.findNavController(getView()).navigate(
                R.id.action_account_prompt_to_account_reset_password_verification);
    }

    /**
     * Each time the screen starts, it hides the action bar and bottom navigation so it fills the
     * whole page. The reset-password finish screen shows the action bar again.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).getSupportActionBar().hide();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyboard is hidden whenever the fragment pauses, for example when navigating to
        // another screen.
        dismissKeyboard();
    }
}
