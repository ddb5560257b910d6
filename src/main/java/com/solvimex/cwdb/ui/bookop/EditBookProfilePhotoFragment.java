/*
 * Lets the user pick and crop a new cover image for the book passed under "myBook" and upload it
 * through EditBookProfilePhotoViewModel. Until a pick, initView shows the book's current cover.
 * Tapping the card opens the cropper, and the cropped image's Uri returns in onActivityResult,
 * where it is kept in imageUri and shown at once as a preview. The upload button only forwards a
 * Uri once one has been picked. When the view model publishes the edited Book, the fragment pops
 * back to the preview screen, which fetches the book again as its view is recreated.
 */
package com.solvimex.cwdb.ui.bookop;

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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

public class EditBookProfilePhotoFragment extends Fragment {
    private EditBookProfilePhotoViewModel editBookProfilePhotoViewModel;
    private Book myBook;
    /**
     * Null until a crop succeeds; onUploadBtnClicked makes no request while it is null.
     */
    private Uri imageUri;

    // Views
    private MaterialCardView cardView;
    private ImageView bookAvatarImageView;
    private Button uploadButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get parameters from the bundle
        editBookProfilePhotoViewModel = new ViewModelProvider(this).get(EditBookProfilePhotoViewModel.class);
        editBookProfilePhotoViewModel.setContext(getContext());
        myBook = (Book) getArguments().getSerializable("myBook");
        // The view model gets the book in onCreate, before the view exists, so it is set before
        // the upload button can be pressed.
        editBookProfilePhotoViewModel.setMyBook(myBook);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set view
        View rootView = inflater.inflate(R.layout.fragment_edit_book_profile_photo, container, false);
        // Set view cardView
        cardView = rootView.findViewById(R.id.book_avatar_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropper is fixed at a 5:7 ratio, so a crop 500 pixels wide is 700 pixels
                // tall.
                Intent intent = CropImage.activity()
                        .setAspectRatio(5, 7)
                        .getIntent(getContext());
                // Started from the fragment, so the result reaches this fragment's
                // onActivityResult with the cropper's request code.
                startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        // Set view bookAvatarImageView
        bookAvatarImageView = rootView.findViewById(R.id.book_avatar_image_view);

        // Set view uploadButton
        uploadButton = rootView.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_book);

        // Show the current cover and observe view model
        initView();
        // initView uses only the argument Book, so the current cover shows without waiting for any
        // request.
        startObserver();

        return rootView;
    }

    private void initView() {
        String coverUrl = myBook.getCoverUrl();
        // Same rule as the preview screen: empty or null shows the book icon, "http" values are
        // full URLs, and other values are appended to the media base URL. A failed load shows
        // empty_cover_2to3.
        if (coverUrl != null && !coverUrl.equals("")) {
            Uri uri;
            if (coverUrl.startsWith("http")) {
                uri = Uri.parse(coverUrl);
            } else {
                uri = Uri.parse("http://media.example/" + coverUrl);
            }
            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_2to3)
                    .into(bookAvatarImageView);
        } else {
            bookAvatarImageView.setImageResource(R.drawable.icon_avatar_book);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop matches neither branch, so imageUri keeps any earlier pick.
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.getUri();
                // The cropped local image is only previewed here; nothing is sent until the upload
                // button is pressed.
                bookAvatarImageView.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Crop errors are only logged; the preview and imageUri stay unchanged.
                Log.e("Possible error is: ", String.valueOf(error));
            }
        }
    }

    private void onUploadBtnClicked() {
        if (imageUri == null) {
            // Without a picked image, a short hint Toast is shown and no upload starts.
            Toast.makeText(getContext(), R.string.image_tap_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        editBookProfilePhotoViewModel.uploadImage(imageUri);
    }

    private void startObserver() {
        editBookProfilePhotoViewModel.getEditBookCoverResultLiveData().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                popBackToEditBookPreview();
            }
        });
    }

    private void popBackToEditBookPreview() {
        NavController navController = Navigation.findNavController(getView());
        // With inclusive false, edit_book_preview stays on top and the edit main screen and this
        // screen are removed, so the preview recreates its view and fetches the updated book.
        navController.popBackStack(R.id.edit_book_preview, false);
    }

    private void popBackToPrevious() {
        NavController navController = Navigation.findNavController(getView());
        navController.popBackStack(R.id.edit_book_profile_photo, true);
    }

    @Override
    public void onStart() {
        // Repeated on every start, including after the cropper activity returns, so the action bar
        // stays shown and the bottom navigation hidden.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
