/*
 * Screen for writing a new review of the book passed in the "book" argument. It shows the book's
 * name, authors and cover, collects a star rating, a title and a body, and hands valid input to
 * ReviewAddViewModel. The view model reports a saved review through a LiveData that this fragment
 * observes. On that event the review is stored in the previous back stack entry's saved state
 * under "ADDED_REVIEW" and this destination is popped. Cancel pops it without a result, and
 * tapping the page background hides the keyboard and clears focus and field errors.
 */
package com.solvimex.cwdb.ui.reviewop;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.review.Review;
import com.squareup.picasso.Picasso;

public class ReviewAddFragment extends Fragment {
    private ConstraintLayout wholePageConstraintLayout;
    /**
     * Read from the arguments in onCreate. Both initBookInfo, for the header, and the view model,
     * which needs it to address the request, use it.
     */
    private Book book;
    private ReviewAddViewModel reviewAddViewModel;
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

    public ReviewAddFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was navigated to with a Serializable "book" argument; nothing else
        // sets this field.
        book = (Book) getArguments().getSerializable("book");

        // Scoped to this fragment, so after recreation the same view model comes back and
        // setContext replaces its context, service and dialog. setContext and setBook must both
        // run before addReview is called.
        reviewAddViewModel = new ViewModelProvider(this).get(ReviewAddViewModel.class);
        reviewAddViewModel.setContext(getContext());
        reviewAddViewModel.setBook(book);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_add, container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        bookCoverImageView = view.findViewById(R.id.cover_image_view);
        bookNameTextView = view.findViewById(R.id.title_label);
        bookAuthorsTextView = view.findViewById(R.id.subtitle_label);
        reviewRatingBar = view.findViewById(R.id.review_add_rating_bar);
        reviewTitleLayout = view.findViewById(R.id.review_add_title_text_input_layout);
        reviewTitleTextView = view.findViewById(R.id.review_add_title_text_input_edit_text);
        reviewContentLayout = view.findViewById(R.id.review_add_content_text_input_layout);
        reviewContentTextView = view.findViewById(R.id.review_add_content_text_input_edit_text);
        okayButton = view.findViewById(R.id.review_add_okay_button);
        cancelButton = view.findViewById(R.id.review_add_cancel_button);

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
                addReview();
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.create_review);

        initBookInfo();
        startObserver();

        return view;
    }

    private void initBookInfo() {
        bookNameTextView.setText(book.getName());
        bookAuthorsTextView.setText(book.getAuthors());

        String coverUrl = book.getCoverUrl();
        // A null or empty cover URL shows the empty-cover drawable directly, with no network load.
        if ((coverUrl != null) && (!coverUrl.equals(""))) {
            Uri coverUri;
            if (coverUrl.startsWith("http")) {
                coverUri = Uri.parse(coverUrl);
            }
            else {
                coverUri = Uri.parse("http://covers.example/" + coverUrl);
            }
            // Picasso shows the progress animation while loading and falls back to the empty-cover
            // drawable if the load fails.
            Picasso.get()
                .load(coverUri)
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.empty_cover_16to9)
                .into(bookCoverImageView);
        } else {
            bookCoverImageView.setImageResource(R.drawable.empty_cover_16to9);
        }
    }

    private void startObserver() {
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // registered again with each new view.
        reviewAddViewModel.getAddedReviewLiveData().observe(getViewLifecycleOwner(), new Observer<Review>() {
            @Override
            public void onChanged(Review review) {
                // 成功添加书评
                handleAddedReviewSucceeded(review);
            }
        });
    }

    private void handleAddedReviewSucceeded(Review review) {
        // 传递 review 对象给上一页
        NavController navController = Navigation.findNavController(getView());
        // The entry below this one on the back stack is the screen that opened the form. Writing
        // into its SavedStateHandle is how the new review reaches that screen.
        NavBackStackEntry navBackStackEntry = navController.getPreviousBackStackEntry();
        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();
        // Set before popping, so the value is already waiting when the previous destination
        // becomes current again. The reader must use the same "ADDED_REVIEW" key.
        savedStateHandle.set("ADDED_REVIEW", review);

        // 移除 fragment
        navController.popBackStack(R.id.review_add, true);
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the fragment's view, so it only works while that view exists.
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

    /**
     * Both checks always run, so title and content can be flagged in one pass. Each is invalid
     * when empty or longer than its integer resource limit: small_max_length for the title,
     * middle_max_length for the content. Example: an empty title with a body within its limit sets
     * an error only on the title layout and returns false.
     */
    private boolean validateForm(String reviewTitle, String reviewContent) {
        boolean isValid = true;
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

    private void addReview() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String reviewTitle = reviewTitleTextView.getText().toString();
        String reviewContent = reviewContentTextView.getText().toString();
        // RatingBar gives a float and the cast drops the fraction, so a rating of 3.5 is sent as
        // 3.
        int rating = (int) reviewRatingBar.getRating();

        if (!validateForm(reviewTitle, reviewContent)) {
            return;
        }
        // Returns at once; success arrives later through the LiveData observed in startObserver.
        reviewAddViewModel.addReview(reviewTitle, reviewContent, rating);
    }

    private void dismissFragment() {
        // The inclusive pop of review_add removes this screen itself and leaves nothing in the
        // previous entry's saved state.
        Navigation.findNavController(getView()).popBackStack(R.id.review_add, true);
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
        // Hides the keyboard when the screen leaves the foreground, for example when navigating
        // back.
        dismissKeyboard();
    }
}
