/*
 * Shows one book fetched from the server by id, with actions to share it, read it and edit it.
 * onCreate takes the id from the "book" argument and passes it to EditBookPreviewViewModel.
 * onCreateView binds the views, registers the observer and starts the fetch, and each delivered
 * Book is stored in myBook and written into the views. myBook stays null until the first result
 * arrives, so the share and edit actions check it. The edit item forwards the fetched Book, not
 * the argument, to EditBookMainFragment under "myBook".
 */
package com.solvimex.cwdb.ui.bookop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

public class EditBookPreviewFragment extends Fragment {
    // View model
    private EditBookPreviewViewModel editBookPreviewViewModel;

    // Views
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView extraTextView;
    private TextView extra2TextView;
    private TextView summaryTextView;
    private ImageView coverImageView;
    private ImageButton shareImageButton;
    private Button startReadingButton;

    // Data
    private Book myBook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inform the fragment that it has an option menu
        setHasOptionsMenu(true);
        // Get parameters from the bundle
        Book book = (Book)getArguments().getSerializable("book");
        int bid = book.getBid();
        editBookPreviewViewModel = new ViewModelProvider(this).get(EditBookPreviewViewModel.class);
        // setContext must come before the fetchBook call in onCreateView, since it creates the
        // service and dialog fetchBook uses.
        editBookPreviewViewModel.setContext(getContext());
        editBookPreviewViewModel.setBid(bid);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set view
        View rootView = inflater.inflate(R.layout.fragment_edit_book_preview, container, false);
        // Set view titleTextView
        titleTextView = rootView.findViewById(R.id.title_label);

        // Set view subtitleTextView
        subtitleTextView = rootView.findViewById(R.id.subtitle_label);

        // Set view extraTextView
        extraTextView = rootView.findViewById(R.id.extra_label);

        // Set view extra2TextView
        extra2TextView = rootView.findViewById(R.id.extra2_label);

        // Set view summaryTextView
        summaryTextView = rootView.findViewById(R.id.summary_label);

        // Set view coverImageView
        coverImageView = rootView.findViewById(R.id.cover_image_view);

        // Set view shareImageButton
        shareImageButton = rootView.findViewById(R.id.share_image_button);
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until the book has loaded.
                if (myBook == null) {
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String stringPrefix = getContext().getResources().getString(R.string.share_book_prefix);
                String stringSuffix = getContext().getResources().getString(R.string.share_book_suffix);
                // The shared text is the book name placed between the prefix and suffix strings.
                sendIntent.putExtra(Intent.EXTRA_TEXT, stringPrefix + myBook.getName() + stringSuffix);
                sendIntent.setType("text/plain");

                // A null chooser title leaves the system's default title.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        // Set view startReadingButton
        startReadingButton = rootView.findViewById(R.id.start_reading_button);
        startReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChapterList();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.my_book_preview);

        // Observe view model and load the book
        startObserver();
        // Called after startObserver so the result has an observer. Because it runs in
        // onCreateView, the book is fetched again each time the view is created, such as after
        // popping back here from the edit screens.
        editBookPreviewViewModel.fetchBook();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_edit_book_preview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only item_edit is consumed; every other item returns false.
        if (item.getItemId() == R.id.item_edit) {
            navigateToEditBookMain();
            return true;
        } else {
            return false;
        }
    }

    private void startObserver() {
        // Tied to the view lifecycle, so the views set here are only touched while they exist.
        editBookPreviewViewModel.getMyBookResultLiveData().observe(getViewLifecycleOwner(), new Observer<Book>() {
            @Override
            public void onChanged(Book book) {
                // save this book
                myBook = book;
                titleTextView.setText(book.getName());
                String typesString = book.getTypes();
                // The raw types string from the book goes through TypeListManager before it is
                // shown as the subtitle.
                String convertedTypesString = TypeListManager.convertBookTypesFromNumsToString(typesString);
                subtitleTextView.setText(convertedTypesString);
                extraTextView.setText(book.getYear());
                extra2TextView.setText(book.getAuthors());
                summaryTextView.setText(book.getSummary());
                String coverUrlString = book.getCoverUrl();
                // A null or empty cover value shows the built-in book icon. A value starting with
                // "http" is used as a full URL. Any other value is treated as a path and appended
                // to the fixed media base URL, so "covers/7.jpg" becomes that base followed by
                // covers/7.jpg.
                if (coverUrlString != null && !coverUrlString.equals("")) {
                    Uri uri;
                    if (coverUrlString.startsWith("http")) {
                        uri = Uri.parse(coverUrlString);
                    } else {
                        uri = Uri.parse("http://media.example/" + coverUrlString);
                    }

                    // Picasso shows the progress animation while loading and the empty_cover_16to9
                    // drawable if the load fails.
                    Picasso.get()
                            .load(uri)
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.empty_cover_16to9)
                            .into(coverImageView);
                } else {
                    coverImageView.setImageResource(R.drawable.icon_avatar_book);
                }

                int numberOfChapters = book.getNumberOfChapters();
                // A chapter count of zero or below hides the read button.
                if (numberOfChapters > 0) {
                    startReadingButton.setVisibility(View.VISIBLE);
                } else {
                    startReadingButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void navigateToChapterList() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The chapter list gets the fetched Book under "book", while the edit screens use
        // "myBook".
        bundle.putSerializable("book", myBook);
        navController.navigate(R.id.action_global_chapter_list, bundle);
    }

    private void navigateToEditBookMain() {
        // The edit screens read the book's fields, so there is nothing to edit until it has loaded.
        if (myBook == null) {
            return;
        }
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_edit_book_preview_to_edit_book_main, bundle);
    }

    @Override
    public void onStart() {
        // Repeated on every start so the bar and bottom navigation are set right again after
        // returning from the chapter list or share chooser.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
