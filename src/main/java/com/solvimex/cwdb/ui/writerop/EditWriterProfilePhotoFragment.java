/*
 * Lets the user crop a new square avatar for the writer and upload it. onCreate reads the Writer
 * passed under "myWriter" and gives it to EditWriterProfilePhotoViewModel. Tapping the card opens
 * the cropper, and onActivityResult keeps the cropped image URI and previews it. The upload button
 * passes that URI to the view model, which uploads the file and then updates the avatar. When the
 * result LiveData emits, the observer pops back to the preview screen.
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

public class EditWriterProfilePhotoFragment extends Fragment {

    private EditWriterProfilePhotoViewModel editWriterProfilePhotoViewModel;
    private Writer myWriter;

    private MaterialCardView cardView;
    private ImageView writerAvatarImageView;
    private Button uploadButton;

    /**
     * Stays null until a crop succeeds. Until then the upload button shows a hint instead of
     * uploading.
     */
    private Uri imageUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editWriterProfilePhotoViewModel = new ViewModelProvider(this).get(EditWriterProfilePhotoViewModel.class);
        editWriterProfilePhotoViewModel.setContext(getContext());

        // Requires arguments containing a serialized Writer. The view model receives this same
        // object and overwrites its avatar URL after a successful upload.
        myWriter = (Writer) getArguments().getSerializable("myWriter");
        editWriterProfilePhotoViewModel.setMyWriter(myWriter);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_writer_profile_photo, container, false);

        //writer profile photo edit card view
        cardView = view.findViewById(R.id.writer_avatar_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop is locked to a 1:1 aspect ratio, matching the square avatar.
                Intent cropActivity = CropImage.activity()
                        .setAspectRatio(1, 1)
                        .getIntent(getContext());
                // Starting the cropper from the fragment routes its result back to this fragment's
                // onActivityResult.
                startActivityForResult(cropActivity, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        writerAvatarImageView = view.findViewById(R.id.writer_avatar_image_view);

        //upload button
        uploadButton = view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUploadBtnClicked();
            }
        });

        //setup titleBarTitle
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar supportActionBar = mainActivity.getSupportActionBar();
        supportActionBar.setTitle(R.string.edit_writer);

        initView();
        startObserver();

        return view;
    }

    private void initView() {
        // Shows the current avatar, using the same "http"-or-prefixed URL rule as the preview
        // screen, or the default icon when there is none.
        String urlString = myWriter.getAvatarUrl();
        if (urlString != null && !urlString.equals("")) {
            Uri uri;
            if (urlString.startsWith("http")) {
                uri = Uri.parse(urlString);
            } else {
                uri = Uri.parse("http://img.example/" + urlString);
            }
            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_1to1)
                    .into(writerAvatarImageView);
        } else {
            writerAvatarImageView.setImageResource(R.drawable.icon_avatar_writer);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Results are handled only for the cropper's request code; results for other codes are
            // ignored.
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.getUri();
                Log.e("imageUri", String.valueOf(imageUri));
                // Previews the local crop immediately; nothing is sent until the upload button is
                // pressed.
                writerAvatarImageView.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged. Cancelling leaves both the shown image and imageUri
                // unchanged.
                Exception error = result.getError();
                Log.e("Possible error is: ", String.valueOf(error));
            }
        }
    }

    //region network requests
    private void onUploadBtnClicked() {
        // Without a cropped image there is nothing to upload, so a hint toast is shown instead.
        if (imageUri == null) {
            Toast.makeText(getContext(), R.string.image_tap_hint, Toast.LENGTH_SHORT).show();
        } else {
            editWriterProfilePhotoViewModel.uploadImage(imageUri);
        }
    }

    private void startObserver() {
        // Any emitted writer triggers navigation back; the value itself is not read.
        editWriterProfilePhotoViewModel.getEditWriterAvatarResultLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
            @Override
            public void onChanged(Writer writer) {
                popBackToEditWriterPreview();
            }
        });
    }
    //endregion


    private void popBackToEditWriterPreview() {
        NavController navController = Navigation.findNavController(getView());
        // Pops every destination above edit_writer_preview and keeps that destination itself,
        // because inclusive is false.
        navController.popBackStack(R.id.edit_writer_preview, false);
    }

    private void popBackToPrevious() {
        NavController navController = Navigation.findNavController(getView());
        // Inclusive true also removes this destination, returning to whatever screen opened it.
        navController.popBackStack(R.id.edit_writer_profile_photo, true);
    }


    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().show();
        // Hides the bottom navigation each time the screen starts.
        mainActivity.getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
