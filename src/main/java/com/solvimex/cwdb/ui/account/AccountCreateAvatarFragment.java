/*
 * Final, optional sign-up screen: it takes the new User from its arguments, lets the user crop a
 * square picture, and asks AccountCreateAvatarViewModel to upload it. Tapping the avatar launches
 * the cropper; onActivityResult stores the cropped Uri and shows it with Picasso, and the upload
 * button sends that Uri to the view model. When the view model's edit-user LiveData publishes a
 * user, or when skip is tapped, leaveFlow pops the screen. onCreate hands the view model its
 * context and the user before any view exists.
 */
package com.solvimex.cwdb.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.user.User;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Optional last sign-up step: the new user crops and uploads an avatar, or skips. Either way the
 * screen leaves the sign-up flow.
 */
public class AccountCreateAvatarFragment extends Fragment {
    private AccountCreateAvatarViewModel accountCreateAvatarViewModel;
    private ImageView userAvatarImageView;
    private Button uploadButton;
    private Button skipButton;

    private Uri imageUri;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountCreateAvatarViewModel = new ViewModelProvider(this).get(AccountCreateAvatarViewModel.class);
        // Context and user are set once per fragment instance, before the upload button can be
        // tapped; getArguments() must not be null, or the next line throws.
        accountCreateAvatarViewModel.setContext(getContext());
        // The "user" argument is the User returned by sign-up.
        accountCreateAvatarViewModel.setUser((User) getArguments().getSerializable("user"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_create_avatar, container, false);
        userAvatarImageView = view.findViewById(R.id.user_avatar_image_view);
        userAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 1:1 aspect ratio forces a square avatar crop.
                Intent cropImageIntent = CropImage.activity()
                        .setAspectRatio(1, 1)
                        .getIntent(getContext());
                startActivityForResult(cropImageIntent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        uploadButton = view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadBtnClicked();
            }
        });
        skipButton = view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveFlow();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_new_account);
        // A crop made before the view was rebuilt is still held in imageUri, so it is drawn again
        // rather than lost.
        if (imageUri != null) {
            showAvatar();
        }
        // The observer is bound to getViewLifecycleOwner(), so each rebuilt view registers anew
        // and the old registration ends when its view is destroyed.
        startObserver();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read from the returned Intent before the result code is checked,
            // so both branches below can use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.getUri();
                showAvatar();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error only a log entry is written and imageUri keeps any earlier crop;
                // a plain cancel matches neither branch and changes nothing.
                Log.e("Possible error is: ", String.valueOf(result.getError()));
            }
        }
    }

    private void showAvatar() {
        // Picasso loads the local Uri asynchronously: progress_animation shows meanwhile, and
        // icon_avatar_user shows if loading fails.
        Picasso.get()
                .load(imageUri)
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.icon_avatar_user)
                .into(userAvatarImageView);
    }

    private void onUploadBtnClicked() {
        // imageUri is only set by a successful crop.
        if (imageUri == null) {
            Toast.makeText(getContext(), R.string.image_tap_hint, Toast.LENGTH_SHORT).show();
        } else {
            accountCreateAvatarViewModel.uploadImage(imageUri);
        }
    }

    private void startObserver() {
        // Any user published here means the avatar step is done; the value itself is not read, and
        // leaveFlow pops the screen just as skip does.
        accountCreateAvatarViewModel.getEditUserLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                leaveFlow();
            }
        });
    }

    /**
     * The action to this screen already popped up to and including account_prompt, so popping this
     * screen returns to where sign-in began.
     */
    private void leaveFlow() {
        NavHostFragment.findNavController(this).popBackStack();
    }

    /**
     * onStart runs each time the screen becomes visible, so the action bar is shown and the bottom
     * navigation hidden again after returning from the crop activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }
}
