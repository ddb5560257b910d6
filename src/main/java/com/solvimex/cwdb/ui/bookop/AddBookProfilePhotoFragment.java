/*
 * Fragment that lets the user pick and crop a cover image for the book under construction and
 * start its upload. The book arrives in the fragment arguments and is handed to a fragment-scoped
 * view model in onCreate. Tapping the card opens a 5:7 crop screen, and a successful crop stores
 * and previews the image URI. The upload button passes that URI to the view model, which uploads
 * the image and then adds the book. When the view model publishes the saved book, the fragment
 * navigates to the chapters list with that book.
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

/**
 * Add book: pick and upload the cover image of the book.
 */
public class AddBookProfilePhotoFragment extends Fragment {

    /**
     * Scoped to this fragment, so it outlives a configuration change and keeps the book and
     * pending requests.
     */
    private AddBookProfilePhotoViewModel addBookProfilePhotoViewModel;

    /**
     * Read from the arguments key "myBook", so the fragment must be created with a Serializable
     * Book there; getArguments() is null otherwise.
     */
    private Book myBook;

    /**
     * Stays null until a crop returns RESULT_OK; the upload button does nothing but show a hint
     * while it is null.
     */
    private Uri imageUri;

    private MaterialCardView cardView;
    private ImageView bookAvatarImageView;
    private Button uploadButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addBookProfilePhotoViewModel = new ViewModelProvider(this).get(AddBookProfilePhotoViewModel.class);
        // Must run before any other view model call, because setContext creates the API service
        // and progress dialog that the upload uses.
        addBookProfilePhotoViewModel.setContext(getContext());

        myBook = (Book) getArguments().getSerializable("myBook");
        addBookProfilePhotoViewModel.setMyBook(myBook);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_add_book_profile_photo, container, false);

        cardView = view.findViewById(R.id.book_avatar_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop result comes back through onActivityResult under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                Intent intent = CropImage.activity().setAspectRatio(5, 7)
                        .getIntent(getContext());
                startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        bookAvatarImageView = view.findViewById(R.id.book_avatar_image_view);

        uploadButton = view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_new_book);

        // Runs after the image view is looked up, because initView writes into
        // bookAvatarImageView.
        initView();

        // Registered here rather than in onCreate because the observer is bound to
        // getViewLifecycleOwner, which exists only once a view is being created.
        startObserver();

        return view;
    }

    /**
     * Shows the current cover of myBook, or the default book avatar when it has none.
     */
    private void initView() {
        String bookCoverUrl = myBook.getCoverUrl();
        // Relative cover paths are resolved against the server address.
        if ((bookCoverUrl != null) && !bookCoverUrl.equals("")) {
            Uri bookCoverUri;
            if (bookCoverUrl.startsWith("http")) {
                bookCoverUri = Uri.parse(bookCoverUrl);
            } else {
                bookCoverUri = Uri.parse("http://books.example/" + bookCoverUrl);
            }
            // Picasso shows the progress animation while loading and the empty cover drawable if
            // the load fails.
            Picasso.get().load(bookCoverUri).placeholder(R.drawable.progress_animation).error(R.drawable.empty_cover_2to3).into(bookAvatarImageView);
        } else if ((bookCoverUrl == null) || bookCoverUrl.equals("")) {
            bookAvatarImageView.setImageResource(R.drawable.icon_avatar_book);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Only this field feeds the upload, so the preview and the uploaded file come from
                // the same URI.
                imageUri = result.getUri();
                bookAvatarImageView.setImageURI(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop only logs, leaving imageUri at whatever an earlier successful crop
                // set.
                Log.e("Possible error is: ", String.valueOf(result.getError()));
            }
        }
    }

    private void onUploadBtnClicked() {
        if (imageUri == null) {
            Toast.makeText(getContext(), R.string.image_tap_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        addBookProfilePhotoViewModel.uploadImage(imageUri);
    }

    private void startObserver() {
        // Each book the view model publishes triggers a navigation to the chapters list.
        addBookProfilePhotoViewModel.getAddBookResultLiveData().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                navigateToAddBookChapters(book);
            }
        });
    }

    private void navigateToAddBookChapters(Book book) {
        // getView() is only non-null while the view exists, which the view-lifecycle observer
        // ensures.
        NavController navController = Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        bundle.putSerializable("myBook", book);    // Book类实现了Serializable接口
        navController.navigate(R.id.action_add_book_profile_photo_to_add_book_chapters_list, bundle);
    }

    @Override
    public void onStart() {
        // Every time the screen becomes visible, the action bar is shown and the bottom navigation
        // is hidden.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
