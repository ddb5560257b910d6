/*
 * Holds the writer passed in from the previous step and the cropped avatar's Uri as fragment
 * fields, which outlive the view. Tapping the avatar card starts the cropper, and onActivityResult
 * stores a successful crop in imageUri and shows it. Next does not move on until imageUri is set,
 * and then passes both values on in the navigation arguments. Each onStart shows the action bar
 * and hides the bottom navigation, so the screen looks the same when the user comes back to it.
 */
package com.solvimex.cwdb.ui.writerop;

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
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Second registration step. The user crops a square avatar, which is only kept here and handed on
 * to the finish step under "imageUri"; nothing is uploaded until Finish is tapped there.
 */
public class RegisterWriterProfilePhotoFragment extends Fragment {

    private Writer myWriter;

    private MaterialCardView cardView;
    private ImageView writerAvatarImageView;
    private Button nextButton;

    /**
     * Null until a crop succeeds. Only the RESULT_OK branch sets it, so a cancelled or failed crop
     * keeps any earlier one.
     */
    private Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The writer built by the basic info step, passed on unchanged.
        myWriter = (Writer) getArguments().getSerializable("myWriter");
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_writer_profile_photo, container, false);

        //writer profile photo card view
        cardView = view.findViewById(R.id.writer_avatar_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 1:1 aspect ratio fixes the crop frame to a square. The fragment's own
                // startActivityForResult sends the result back to this fragment's
                // onActivityResult.
                Intent cropActivity = CropImage.activity()
                        .setAspectRatio(1, 1)
                        .getIntent(getContext());
                startActivityForResult(cropActivity, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        writerAvatarImageView = view.findViewById(R.id.writer_avatar_image_view);
        // Coming back from the finish step rebuilds the view, so an earlier crop is shown again.
        if (imageUri != null) {
            writerAvatarImageView.setImageURI(imageUri);
        }

        //next button
        nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextBtnClicked();
            }
        });

        //setup titleBarTitle
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar supportActionBar = mainActivity.getSupportActionBar();
        supportActionBar.setTitle(R.string.register_writer);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the crop request code is handled here. Other results go to the superclass only.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                // A file:// Uri, whose path the finish step uploads as a local file.
                imageUri = result.getUri();
                Log.e("imageUri", String.valueOf(imageUri));
                writerAvatarImageView.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The error is only logged. The image view and imageUri keep any earlier crop, so
                // Next still goes on with it.
                Exception error = result.getError();
                Log.e("Possible error is: ", String.valueOf(error));
            }
        }
    }

    private void onNextBtnClicked() {
        // This is the only path to navigateToRegisterWriterFinish, so the finish step always gets
        // a non-null "imageUri".
        if (imageUri == null) {
            Toast.makeText(getContext(), R.string.image_tap_hint, Toast.LENGTH_SHORT).show();
        } else {
            navigateToRegisterWriterFinish();
        }
    }

    private void navigateToRegisterWriterFinish() {
        NavController navController = Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        // Both keys are read by RegisterWriterFinishFragment.
        bundle.putSerializable("myWriter", myWriter);
        bundle.putParcelable("imageUri", imageUri);

        // Navigation passes the bundle to the destination fragment as its arguments.
        navController.navigate(R.id.action_register_writer_profile_photo_to_register_writer_finish, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, including a return from the finish step, so the bars are set
        // again even if another screen changed them.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().show();
        mainActivity.getBottomNavigationView().setVisibility(View.GONE);
    }
}
