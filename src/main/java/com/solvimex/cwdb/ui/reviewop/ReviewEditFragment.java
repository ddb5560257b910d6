/*
 * Screen for changing or deleting one of the user's own reviews, passed in the "myReview"
 * argument. ReviewEditViewModel holds that review in a LiveData, and this fragment fills the
 * header and form from it each time the observer fires. Validated edits go back to the view model,
 * and deletion is offered through an options-menu item that asks for confirmation first.
 * Successful edit or delete events, each delivered through its own LiveData, pop this destination
 * off the navigation stack, and so does cancel. Tapping the page background hides the keyboard and
 * clears field focus and errors.
 */
package com.solvimex.cwdb.ui.reviewop;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.entity.review.Review;
import com.squareup.picasso.Picasso;

public class ReviewEditFragment extends Fragment {
    private MyReview myReview;
    private ReviewEditViewModel reviewEditViewModel;

    private ConstraintLayout wholePageConstraintLayout;
    private ImageView bookCoverImageView;
    private TextView bookNameTextView;
    private TextView bookAuthorsTextView;
    private RatingBar reviewRatingBar;
    private TextInputLayout reviewTitleLayout;
    private EditText reviewTitleTextView;
    private TextInputLayout reviewContentLayout;
    private EditText reviewContentTextView;
    private Button okayButton;
    private Button cancelButton;

    public ReviewEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called and the
        // delete item never appears.
        setHasOptionsMenu(true);

        // Assumes the fragment was navigated to with a Serializable "myReview" argument.
        myReview = (MyReview) getArguments().getSerializable("myReview");

        reviewEditViewModel = new ViewModelProvider(this).get(ReviewEditViewModel.class);
        // setMyReview also sets the LiveData, so the form observer registered later in
        // onCreateView receives the review at once.
        reviewEditViewModel.setContext(getContext());
        reviewEditViewModel.setMyReview(myReview);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_review_edit_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the delete item is handled here. Returning false for any other item lets normal
        // menu handling continue.
        if (item.getItemId() == R.id.item_review_delete) {
            showDeleteDialog();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_edit, container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        bookCoverImageView = view.findViewById(R.id.cover_image_view);
        bookNameTextView = view.findViewById(R.id.title_label);
        bookAuthorsTextView = view.findViewById(R.id.subtitle_label);
        reviewRatingBar = view.findViewById(R.id.review_edit_rating_bar);
        reviewTitleLayout = view.findViewById(R.id.review_edit_title_text_input_layout);
        reviewTitleTextView = view.findViewById(R.id.review_edit_title_text_input_edit_text);
        reviewContentLayout = view.findViewById(R.id.review_edit_content_text_input_layout);
        reviewContentTextView = view.findViewById(R.id.review_edit_content_text_input_edit_text);
        okayButton = view.findViewById(R.id.review_edit_okay_button);
        cancelButton = view.findViewById(R.id.review_edit_cancel_button);

        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFragment();
            }
        });
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReview();
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_review);

        // The form is not filled directly in this method. The values come from the myReview
        // LiveData when this observer is registered, since that LiveData already holds a value.
        startObserver();

        return view;
    }

    private void startObserver() {
        // Fires on registration with the value set in onCreate and again after a successful edit.
        // Each time it overwrites the header and all three form fields from the model.
        reviewEditViewModel.getMyReviewLiveData().observe(getViewLifecycleOwner(), new Observer<MyReview>() {
            @Override
            public void onChanged(MyReview myReview) {
                bookNameTextView.setText(myReview.getBook().getName());
                bookAuthorsTextView.setText(myReview.getBook().getAuthors());

                String coverUrl = myReview.getBook().getCoverUrl();
                // Same cover handling as the add screen: null or empty shows the empty-cover
                // drawable, a value starting with "http" is used as is, and anything else is
                // appended to the fixed cover base address.
                if ((coverUrl != null) && (!coverUrl.equals(""))) {
                    Uri coverUri;
                    if (coverUrl.startsWith("http")) {
                        coverUri = Uri.parse(coverUrl);
                    }
                    else {
                        coverUri = Uri.parse("http://covers.example/" + coverUrl);
                    }
                    Picasso.get()
                            .load(coverUri)
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.empty_cover_16to9)
                            .into(bookCoverImageView);
                } else {
                    bookCoverImageView.setImageResource(R.drawable.empty_cover_16to9);
                }

                // Prefills the form so the user starts from the existing rating, title and
                // content.
                reviewRatingBar.setRating(myReview.getRating());
                reviewTitleTextView.setText(myReview.getTitle());
                reviewContentTextView.setText(myReview.getContent());
            }
        });

        reviewEditViewModel.getEditReviewLiveData().observe(getViewLifecycleOwner(), new Observer<Review>() {
            @Override
            public void onChanged(Review review) {
                handleEditReviewSucceeded(review);
            }
        });

        // Only the event matters; the Boolean value itself is not read.
        reviewEditViewModel.getDeleteReviewLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                handleDeleteReviewSucceeded();
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs the fragment's view for its window token.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        reviewTitleLayout.setError(null);
        reviewContentLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        reviewTitleLayout.clearFocus();
        reviewContentLayout.clearFocus();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_alert);
        // A back press or a tap outside closes the dialog without deleting; only the positive
        // button calls deleteReview.
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.okay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReview();
                    }
                });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteReview() {
        reviewEditViewModel.deleteReview();
    }

    private void handleDeleteReviewSucceeded() {
        dismissFragment();
    }

    private boolean validateForm(String reviewTitle, String reviewContent) {
        boolean isValid = true;
        // Both checks always run, so both fields can be flagged at once. Each is invalid when
        // empty or longer than its integer resource limit. Example: a body longer than
        // middle_max_length with a valid title sets an error only on the content layout and
        // returns false.
        if (reviewTitle.isEmpty() || (reviewTitle.length() > getContext().getResources().getInteger(R.integer.small_max_length))) {
            isValid = false;
            reviewTitleLayout.setError(getContext().getResources().getString(R.string.invalid_input));
        }
        if (reviewContent.isEmpty() || (reviewContent.length() > getContext().getResources().getInteger(R.integer.middle_max_length))) {
            isValid = false;
            reviewContentLayout.setError(getContext().getResources().getString(R.string.invalid_input));
        }
        return isValid;
    }

    private void editReview() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String reviewTitle = reviewTitleTextView.getText().toString();
        String reviewContent = reviewContentTextView.getText().toString();
        // The cast drops any fraction, so 4.5 stars would be sent as 4.
        int rating = (int) reviewRatingBar.getRating();

        if (!validateForm(reviewTitle, reviewContent)) {
            return;
        }
        // The call is asynchronous. The edit result arrives through the LiveData observed in
        // startObserver, which then pops this screen.
        reviewEditViewModel.editReview(reviewTitle, reviewContent, rating);
    }

    /**
     * The review argument is unused here; the view model has already merged it into its MyReview
     * before firing this event.
     */
    private void handleEditReviewSucceeded(Review review) {
        dismissFragment();
    }

    private void dismissFragment() {
        // The inclusive pop of review_edit removes this screen itself. Cancel, a successful edit
        // and a successful delete all use it.
        Navigation.findNavController(getView()).popBackStack(R.id.review_edit, true);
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
        // Hides the keyboard when the screen leaves the foreground.
        dismissKeyboard();
    }
}
