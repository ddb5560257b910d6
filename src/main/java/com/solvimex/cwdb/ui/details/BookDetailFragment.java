/*
 * Shows one book passed in under the "book" argument: its text fields and cover, horizontal lists
 * of authors, reviews and similar books, and share, favorite, start-reading and add-review
 * actions. onCreate hands the book to a fragment-scoped BookDetailViewModel and starts its
 * loading. onCreateView wires the widgets and subscribes to the view model's LiveData, so each
 * list fills in as results arrive and asks the view model for another page when scrolled to its
 * end. Favorite and review actions first check TokenManager for a token and open a join dialog
 * when there is none. Navigation to writer, book, chapter, account and review screens passes the
 * selected object in a bundle.
 */
package com.solvimex.cwdb.ui.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.adapter.ReviewsAdapter;
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.review.Review;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The book and view model are set once in onCreate and outlive the view, while the widget and
 * adapter fields are reassigned on each onCreateView.
 */
public class BookDetailFragment extends Fragment {

    // ViewModel
    private BookDetailViewModel bookDetailViewModel;

    // Outer Book Param
    private Book book;

    /**
     * Last known favorite state, set only by the observers in fetchIsFavorite, doFavorite and
     * undoFavorite; it stays null until one of them runs, and toggleFavorite reads it to choose
     * between adding and removing.
     */
    private Boolean flagIsFavorite;

    // Widgets
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView extraTextView;
    private TextView extra2TextView;
    private TextView summaryTextView;
    private ImageButton shareImageButton;
    private ImageButton favoriteImageButton;
    private ImageView coverImageView;

    private Button startReadingButton;

    private RecyclerView authorsRecyclerView;
    private WritersAdapter authorsAdapter;

    private RecyclerView reviewsRecyclerView;
    private TextView noReviewTextView;
    private Button addReviewButton;
    private ReviewsAdapter reviewsAdapter;

    private RecyclerView similarBooksRecyclerView;
    private BooksAdapter similarBooksAdapter;

    private Button backToHomeBtn;

    /**
     * The framework re-creates fragments through this constructor, so the book arrives through
     * getArguments rather than a constructor parameter.
     */
    public BookDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get book
        book = (Book) getArguments().getSerializable("book");

        // Initiate ViewModel, set argument & pass through
        bookDetailViewModel = new ViewModelProvider(this).get(BookDetailViewModel.class);
        // Context and book are handed to the view model before fetchInitialData, so it holds both
        // when loading starts.
        bookDetailViewModel.setContext(getContext());
        bookDetailViewModel.setBook(book);
        // Loading starts here, before any view exists; LiveData gives each observer added in
        // onCreateView the latest value it holds, so results that arrive early are not lost.
        bookDetailViewModel.fetchInitialData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View containerView = inflater.inflate(R.layout.fragment_detail_book, container, false);

        // Set UI components
        titleTextView = containerView.findViewById(R.id.title_label);
        subtitleTextView = containerView.findViewById(R.id.subtitle_label);
        extraTextView = containerView.findViewById(R.id.extra_label);
        extra2TextView = containerView.findViewById(R.id.extra2_label);
        summaryTextView = containerView.findViewById(R.id.summary_label);
        coverImageView = containerView.findViewById(R.id.cover_image_view);

        shareImageButton = containerView.findViewById(R.id.share_image_button);
        favoriteImageButton = containerView.findViewById(R.id.favorite_image_button);

        // Builds a plain-text message from two string resources around the book name (prefix +
        // name + suffix) and wraps it in a system chooser; the null title leaves the chooser's
        // heading to the system.
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                String shareBookPrefix = getContext().getResources().getString(R.string.share_book_prefix);
                String shareBookSuffix = getContext().getResources().getString(R.string.share_book_suffix);
                String sharedBookContent = shareBookPrefix + book.getName() + shareBookSuffix;

                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedBookContent);
                shareIntent.setType("text/plain");

                Intent shareIntentChooser = Intent.createChooser(shareIntent, null);
                startActivity(shareIntentChooser);
            }
        });

        // All favorite handling, including the logged-out case, goes through toggleFavorite.
        favoriteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        // The listener is always set; initBasicInfo later hides this button when the book has no
        // chapters.
        startReadingButton = containerView.findViewById(R.id.start_reading_button);
        startReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChapterList();
            }
        });

        authorsRecyclerView = containerView.findViewById(R.id.authors_recycler_view);

        reviewsRecyclerView = containerView.findViewById(R.id.reviews_recycler_view);
        noReviewTextView = containerView.findViewById(R.id.no_reviews_hint_text_view);
        addReviewButton = containerView.findViewById(R.id.add_review_button);
        // Same token check as the favorite button: without a token the join dialog opens instead
        // of the review form.
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReview();
            }
        });

        similarBooksRecyclerView = containerView.findViewById(R.id.similar_books_recycler_view);

        // Returns to the home destination rather than one step back, so every detail page stacked
        // above home by tapping authors or similar books is dropped.
        backToHomeBtn = containerView.findViewById(R.id.back_to_home_image_button);
        backToHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToHome();
            }
        });

        // Set app bar title
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(book.getName());

        // Init components (keep order)
        initBasicInfo();
        initAuthors();
        initReviews();
        initSimilarBooks();
        fetchIsFavorite();

        // Refresh reviews when a review was added
        NavController navController = NavHostFragment.findNavController(this);
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed
        // and added again with each new view.
        navController.getCurrentBackStackEntry().getSavedStateHandle()
                .<Review>getLiveData("ADDED_REVIEW")
                .observe(getViewLifecycleOwner(), new Observer<Review>() {
                    @Override
                    public void onChanged(Review result) {
                        // LiveData hands its latest value to each new observer, so the key is
                        // reset to null after a reload; otherwise the same added review would
                        // trigger another full reload whenever the view is recreated, and this
                        // null check ignores that reset value.
                        if (result != null) {
                            // Observe result & process
                            bookDetailViewModel.fetchReviewsFromScratch();

                            // Reset saved state
                            navController.getCurrentBackStackEntry().getSavedStateHandle()
                                    .set("ADDED_REVIEW", null);
                        }
                    }
                });

        // Finally
        return containerView;
    }

    /**
     * Fills the header from the book object alone, without the view model: the subtitle is
     * TypeListManager's string for the book's type numbers, and the start-reading button is shown
     * only when the chapter count is above zero.
     */
    private void initBasicInfo() {
        // Set text
        titleTextView.setText(book.getName());
        String subtitleText = TypeListManager.convertBookTypesFromNumsToString(book.getTypes());
        subtitleTextView.setText(subtitleText);
        extraTextView.setText(book.getYear());
        extra2TextView.setText(book.getAuthors());
        summaryTextView.setText(book.getSummary());

        // Set cover
        String coverUrl = book.getCoverUrl();
        // A null or empty cover URL skips Picasso and shows the empty-cover drawable directly.
        if (coverUrl != null && !coverUrl.equals("")) {
            // Values beginning with "http" (which also matches "https") are used as given; any
            // other value is treated as a relative path and appended to a fixed base, so "a.jpg"
            // becomes the base followed by "a.jpg".
            Uri coverUri = coverUrl.startsWith("http") ?
                    Uri.parse(coverUrl) : Uri.parse("http://covers.example/" + coverUrl);

            // Picasso shows the progress animation while loading and falls back to the same
            // empty-cover drawable on failure, so failed and missing covers look alike.
            Picasso.get().load(coverUri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_16to9)
                    .into(coverImageView);
        } else {
            coverImageView.setImageResource(R.drawable.empty_cover_16to9);
        }

        // Set read button
        if (book.getNumberOfChapters() > 0) startReadingButton.setVisibility(View.VISIBLE);
        else startReadingButton.setVisibility(View.GONE);
    }

    /**
     * Sets the favorite button's starting state from login status, then subscribes to the view
     * model's favorite flag.
     */
    private void fetchIsFavorite() {
        // Handle visible & actions
        if (TokenManager.getInstance(getContext()).getToken() == null) {
            // Without a token no lookup is made; the button shows the not-favorite icon at once,
            // and tapping it leads to the join dialog.
            favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
            favoriteImageButton.setVisibility(View.VISIBLE);
        } else {
            // With a token the button is INVISIBLE, keeping its layout space, until the lookup
            // result arrives and the observer below shows it.
            favoriteImageButton.setVisibility(View.INVISIBLE);
            bookDetailViewModel.fetchIsFavorite();
        }

        // Observe favorite LiveData
        bookDetailViewModel.getIsFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFavorite) {
                // Either result, true or false, reveals the button and syncs both the icon and
                // flagIsFavorite.
                favoriteImageButton.setVisibility(View.VISIBLE);
                if (isFavorite) {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_yes);
                    flagIsFavorite = true;
                } else {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
                    flagIsFavorite = false;
                }
            }
        });
    }

    private void toggleFavorite() {
        // Handle actions
        if (TokenManager.getInstance(getContext()).getToken() == null) {
            openJoinAlertDialog();
        } else {
            // The button stays disabled until the add or remove result arrives, so a second tap
            // cannot start another request meanwhile; the result observers enable it again.
            favoriteImageButton.setEnabled(false);
            // flagIsFavorite is the current state here: true removes the favorite, false adds it.
            if (flagIsFavorite) undoFavorite();
            else doFavorite();
        }
    }

    /**
     * Shared by the favorite and add-review actions when no token is stored; Okay leads to the
     * account prompt screen, while Cancel, back or a tap outside (the dialog is cancelable) just
     * closes it.
     */
    private void openJoinAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.welcome_join_cctss);
        builder.setMessage(R.string.join_content);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigateToAccountPrompt();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Requests the add and listens on a separate LiveData for its outcome, where true means
     * success.
     */
    private void doFavorite() {
        // Do favorite
        bookDetailViewModel.doFavorite();

        // Handle favorite result, with one observer for the latest tap only
        bookDetailViewModel.getDoFavoriteLiveData().removeObservers(getViewLifecycleOwner());
        bookDetailViewModel.getDoFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean flagSucceeded) {
                // Null until this tap's result arrives
                if (flagSucceeded == null) return;
                // The button is enabled again on both outcomes; on failure the icon and
                // flagIsFavorite keep their old values and only a toast appears, so the next tap
                // tries adding again.
                favoriteImageButton.setEnabled(true);
                if (flagSucceeded) {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_yes);
                    flagIsFavorite = true;
                } else {
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.unexpected_error_occurs),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Mirrors doFavorite, but its LiveData reports an error flag, so the meaning is inverted:
     * false is success and switches to the not-favorite icon, true is failure.
     */
    private void undoFavorite() {
        // Undo favorite
        bookDetailViewModel.undoFavorite();

        // Handle undo favorite result, with one observer for the latest tap only
        bookDetailViewModel.getUndoFavoriteLiveData().removeObservers(getViewLifecycleOwner());
        bookDetailViewModel.getUndoFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean flagErred) {
                // Null until this tap's result arrives
                if (flagErred == null) return;
                // As in doFavorite, failure leaves the icon and flag unchanged, so the next tap
                // tries removing again.
                favoriteImageButton.setEnabled(true);
                if (!flagErred) {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
                    flagIsFavorite = false;
                } else {
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.unexpected_error_occurs),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Logged-in users go straight to the review form; a review added there comes back through the
     * ADDED_REVIEW observer in onCreateView.
     */
    private void addReview() {
        if (TokenManager.getInstance(getContext()).getToken() == null) openJoinAlertDialog();
        else navigateToReviewAdd();
    }

    /**
     * Sets up the horizontal author list; tapping an author opens its detail page with the Writer
     * under the key "writer", and scrolling to the end asks the view model for the next page of
     * authors.
     */
    private void initAuthors() {
        // Set adapter to recycler view
        authorsAdapter = new WritersAdapter(getContext());
        // PREVENT_WHEN_EMPTY holds back restoring the saved scroll position until the adapter has
        // items, since the list starts empty and fills asynchronously.
        authorsAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        authorsRecyclerView.setAdapter(authorsAdapter);

        // Set layout manager to position items
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );
        authorsRecyclerView.setLayoutManager(layoutManager);

        // Set listener
        authorsAdapter.setItemOnClickListener(item -> navigateToWriterDetail(item));

        // Add loading more
        authorsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollHorizontally(1)) {
                    // We have reached the end; do something here
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only forward scrolls (dx above zero) can trigger paging. With 10 authors loaded
                // and index 9 fully visible, 9 + 1 equals 10 and the next page is requested; this
                // runs on each further forward scroll event while the last item stays fully in
                // view.
                if (dx > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                        appendNextPage();
                    }
                }
            }

            public void appendNextPage() {
                bookDetailViewModel.appendNextPageOfAuthors();
            }
        });

        // Observe LiveData change
        bookDetailViewModel.getAuthorsLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writerList) {
                authorsAdapter.setWriterList(writerList);
            }
        });
    }

    /**
     * Same adapter, layout and paging scheme as the author list, plus a snap helper that moves one
     * review per fling and a hint shown in place of an empty list.
     */
    private void initReviews() {
        // Set adapter to recycler view
        reviewsAdapter = new ReviewsAdapter(getContext());
        reviewsAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        reviewsRecyclerView.setAdapter(reviewsAdapter);

        // Set layout manager to position items
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );
        reviewsRecyclerView.setLayoutManager(layoutManager);

        // Set listener
        reviewsAdapter.setItemOnClickListener(item -> {
        });

        // Add loading more
        reviewsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollHorizontally(1)) {
                    // We have reached the end; do something here
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same end-of-list test as the author list; reaching the last review while
                // scrolling forward requests the next page.
                if (dx > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                        appendNextPage();
                    }
                }
            }

            public void appendNextPage() {
                bookDetailViewModel.appendNextPageOfReviews();
            }
        });

        // Add SnapHelper
        LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                // Snaps to the neighbour of the item now closest to the centre, never further,
                // whatever the fling speed.
                View centerView = findSnapView(layoutManager);
                if (centerView == null) return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                // For this horizontal list, with item 3 centred, a negative velocityX targets 2,
                // while zero or positive targets 4.
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                // This branch would override the horizontal result only for layouts that scroll
                // vertically; this list is horizontal, so it changes nothing here.
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps to the valid range: with 5 reviews and item 4 centred, a forward fling
                // gives 5, clamped to 4; a backward fling from item 0 gives -1, clamped to 0.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(reviewsRecyclerView);

        // Set default invisible
        reviewsRecyclerView.setVisibility(View.GONE);
        // The list and the hint both start hidden, so neither appears before the first reviews
        // result arrives.
        noReviewTextView.setVisibility(View.GONE);

        // Observe LiveData change
        bookDetailViewModel.getReviewsLiveData().observe(getViewLifecycleOwner(), new Observer<List<Review>>() {
            @Override
            public void onChanged(List<Review> reviewList) {
                // A non-empty list shows the list and fills the adapter; an empty list shows the
                // hint and leaves the hidden adapter as it was.
                if (reviewList.size() > 0) {
                    reviewsRecyclerView.setVisibility(View.VISIBLE);
                    noReviewTextView.setVisibility(View.GONE);
                    reviewsAdapter.setReviewList(reviewList);
                } else {
                    reviewsRecyclerView.setVisibility(View.GONE);
                    noReviewTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same list and paging scheme for similar books; tapping one opens another book detail page
     * with that Book under "book", the key onCreate reads.
     */
    private void initSimilarBooks() {
        // Set adapter to recycler view
        similarBooksAdapter = new BooksAdapter(getContext());
        similarBooksAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        similarBooksRecyclerView.setAdapter(similarBooksAdapter);

        // Set layout manager to position items
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );
        similarBooksRecyclerView.setLayoutManager(layoutManager);

        // Set listener
        similarBooksAdapter.setItemOnClickListener(item -> navigateToBookDetail(item));

        // Add loading more
        similarBooksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollHorizontally(1)) {
                    // We have reached the end; do something here
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the last similar book while scrolling forward requests the next page.
                if (dx > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                        appendNextPage();
                    }
                }
            }

            public void appendNextPage() {
                bookDetailViewModel.appendNextPageOfSimilarBooks();
            }
        });

        // Observe LiveData change
        bookDetailViewModel.getSimilarBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> bookList) {
                similarBooksAdapter.setBookList(bookList);
            }
        });
    }

    /**
     * Each navigate helper finds the controller through the fragment's view, so it only works
     * while that view exists, which holds for the click handlers that call them.
     */
    private void navigateToWriterDetail(Writer writer) {
        // Set navigation action & bundle data
        NavController controller = Navigation.findNavController(getView());
        Bundle navigationBundle = new Bundle();
        navigationBundle.putSerializable("writer", writer);

        // Navigate to the writer detail page
        controller.navigate(R.id.action_global_writer_detail, navigationBundle);
    }

    /**
     * Pushes a new detail destination and keeps the current page on the back stack.
     */
    private void navigateToBookDetail(Book book) {
        // Set navigation action & bundle data
        NavController controller = Navigation.findNavController(getView());
        Bundle navigationBundle = new Bundle();
        navigationBundle.putSerializable("book", book);

        // Navigate to the book detail page
        controller.navigate(R.id.action_global_book_detail, navigationBundle);
    }

    private void navigateToHome() {
        // Get navigation controller via view
        NavController controller = Navigation.findNavController(getView());
        // With inclusive set to false, home itself stays on the stack and everything above it is
        // popped.
        controller.popBackStack(R.id.navigation_home, false);
    }

    /**
     * Reached only from the join dialog's positive button.
     */
    private void navigateToAccountPrompt() {
        // Get navigation controller via view
        NavController controller = Navigation.findNavController(getView());
        controller.navigate(R.id.action_global_account_prompt);
    }

    /**
     * The chapter list receives the whole Book under the key "book".
     */
    private void navigateToChapterList() {
        // Set navigation action & bundle data
        NavController controller = Navigation.findNavController(getView());
        Bundle navigationBundle = new Bundle();
        navigationBundle.putSerializable("book", book);

        // Navigate to the chapter list page
        controller.navigate(R.id.action_global_chapter_list, navigationBundle);
    }

    /**
     * Uses a destination-specific action rather than a global one; when this page shows again, it
     * reads ADDED_REVIEW from its own back stack entry to learn whether a review was added.
     */
    private void navigateToReviewAdd() {
        // Set navigation action & Bundle Data
        NavController navController = Navigation.findNavController(getView());
        Bundle navigationBundle = new Bundle();
        navigationBundle.putSerializable("book", book);

        // Navigate to target page
        navController.navigate(R.id.action_book_detail_to_review_add, navigationBundle);
    }

    /**
     * Runs each time the fragment becomes visible, including on return from a pushed screen, so
     * the app bar is shown and the bottom navigation hidden again every time.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Show app bar
        ((MainActivity) getActivity()).getSupportActionBar().show();
        // Hide bottom navigation bar
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    /**
     * Only forwards to the superclass; nothing is saved or released here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
