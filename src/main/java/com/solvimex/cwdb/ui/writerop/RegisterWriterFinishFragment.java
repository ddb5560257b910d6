/*
 * Final registration step: it takes the Writer and the avatar image URI from its arguments and
 * finishes registration through RegisterWriterFinishViewModel. Finish uploads the image, and the
 * ViewModel then registers the writer. When the registered writer is emitted, the fragment saves
 * its wid in TokenManager and pops back to navigation_me. A policy button opens
 * Constant.policyLink in an external viewer.
 */
package com.solvimex.cwdb.ui.writerop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.util.Constant;

public class RegisterWriterFinishFragment extends Fragment {

    private Button finishButton;
    private Button policyButton;
    private Uri imageUri;

    private RegisterWriterFinishViewModel registerWriterFinishViewModel;

    public RegisterWriterFinishFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment; setContext must run before setMyWriter's data
        // is used by any request.
        registerWriterFinishViewModel = new ViewModelProvider(this).get(RegisterWriterFinishViewModel.class);
        registerWriterFinishViewModel.setContext(getContext());

        // The arguments must carry "myWriter" and "imageUri", and the fragment reads them once per
        // fragment instance.
        Writer myWriter = (Writer) getArguments().getSerializable("myWriter");
        registerWriterFinishViewModel.setMyWriter(myWriter);

        imageUri = getArguments().getParcelable("imageUri");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_writer_finish, container, false);

        // Find each widget
        finishButton = v.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinishBtnClicked();
            }
        });
        policyButton = v.findViewById(R.id.policy_button);
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicyLink();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.register_writer);

        startObserver();

        return v;
    }

    private void openPolicyLink() {
        // ACTION_VIEW hands the policy URI to whichever installed app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constant.policyLink));
        startActivity(intent);
    }

    private void uploadWriterAvatar() {
        registerWriterFinishViewModel.uploadImage(imageUri);
    }

    private void startObserver() {
        // Emits only after both the image upload and the registration request succeed.
        registerWriterFinishViewModel.getRegisteredWriterLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
            @Override
            public void onChanged(Writer writer) {
                int wid = writer.getWid();
                // Stores the new wid, which EditWriterProfileVideoViewModel later reads from
                // TokenManager to pick the writer to edit.
                TokenManager.getInstance(getContext()).setWid(wid);

                navigateToNavMe();
            }
        });
    }

    private void navigateToNavMe() {
        // With inclusive false, navigation_me stays on the stack, and every registration screen
        // above it is removed.
        Navigation.findNavController(getView()).popBackStack(R.id.navigation_me, false);
    }

    private void onFinishBtnClicked() {
        uploadWriterAvatar();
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
