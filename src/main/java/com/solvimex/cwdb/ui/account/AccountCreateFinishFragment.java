/*
 * Last sign-up step: takes the Account built on earlier screens from the "account" argument and,
 * when finish is tapped, has the view model register it. The request carries the type, the one
 * contact matching that type, the name and the password. When the view model publishes a user with
 * a non-empty token, the profile is stored in TokenManager and the app moves to the avatar step
 * with that user. The policy button opens Constant.policyLink in another app.
 */
package com.solvimex.cwdb.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.account.Account;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.Constant;

public class AccountCreateFinishFragment extends Fragment {
    private AccountCreateFinishViewModel accountCreateFinishViewModel;
    private ConstraintLayout wholePageConstraintLayout;
    private Button finishButton;
    private Button policyButton;

    private Account account;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires non-null arguments with an Account under "account", as put there by the
        // password step.
        account = (Account) getArguments().getSerializable("account");
        accountCreateFinishViewModel = new ViewModelProvider(this).get(AccountCreateFinishViewModel.class);
        // Must precede signUp, since setContext builds the API service and progress dialog the
        // request uses.
        accountCreateFinishViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_create_finish, container, false);
        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        finishButton = view.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        policyButton = view.findViewById(R.id.policy_button);
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicyLink();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_new_account);
        startObserver();
        return view;
    }

    private void openPolicyLink() {
        // ACTION_VIEW hands the link to another app; if nothing can handle it, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constant.policyLink));
        startActivity(intent);
    }

    private void startObserver() {
        // Tied to the view lifecycle, so a new observer is attached each time the view is
        // recreated.
        accountCreateFinishViewModel.getSignUpResultLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // An empty token means the profile is not stored and no navigation happens.
                if (!user.getToken().isEmpty()) {
                    TokenManager.getInstance(getContext()).setProfile(user.getToken(), user.getUid(), user.getWid());
                    navigateToAccountCreateAddAvatar(user);
                }
            }
        });
    }

    private void signUp() {
        // Only the contact matching the type is filled in; the other stays "". An EMAIL account
        // sends phone "" and its email, and a type matching neither case sends both as "".
        String phone = "", email = "";
        switch (account.getType()) {
            case GlobalType.CommType.PHONE:
                phone = account.getPhone();
                break;
            case GlobalType.CommType.EMAIL:
                email = account.getEmail();
                break;
        }
        accountCreateFinishViewModel.signUp(account.getType(), phone, email, account.getName(), account.getPassword());
    }

    private void navigateToAccountCreateAddAvatar(User user) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The created user travels to the avatar step under the key "user".
        bundle.putSerializable("user", user);
        navController.navigate(R.id.action_account_create_finish_to_account_create_avatar, bundle);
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
    }
}
