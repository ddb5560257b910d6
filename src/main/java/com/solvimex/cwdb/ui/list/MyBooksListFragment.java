/*
 * Shows the writer's owned books in a grid and opens an edit preview when a book is tapped.
 * onCreate gets the fragment-scoped view model and gives it a context. Each onCreateView then
 * builds the adapter and grid, asks the view model for the next page, and observes its LiveData so
 * that every new list replaces the adapter contents. Reaching the bottom of the list and stopping
 * there asks the view model for another page, and the view model decides whether a request is
 * actually made.
 */
package com.solvimex.cwdb.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.util.Utility;

import java.util.List;

public class MyBooksListFragment extends Fragment {

    private RecyclerView myBooksListRecyclerView;
    private BooksAdapter myBooksListAdapter;
    private MyBooksListViewModel myBooksListViewModel;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives view
        // recreation. setContext must run before any fetch, because it creates the API service and
        // the progress dialog that fetchMyBooks uses.
        myBooksListViewModel = new ViewModelProvider(this).get(MyBooksListViewModel.class);
        myBooksListViewModel.setContext(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_my_books, container, false);
        myBooksListRecyclerView = view.findViewById(R.id.my_books_list_recycler_view);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.my_books));
        // initMyBooks must run before startObserver, because the observer writes into the adapter
        // that initMyBooks creates.
        initMyBooks();
        // fetchMyBooks requests the page after the one last loaded. A fresh view model asks for
        // page 1. If the view model kept two pages while the view was recreated, this call asks
        // for page 3 and appends it.
        myBooksListViewModel.fetchMyBooks();
        // Observing through getViewLifecycleOwner removes the observer when this view is
        // destroyed, so a recreated view does not add a second live observer. A value the LiveData
        // already holds is delivered once the view starts.
        startObserver();
        return view;
    }

    private void initMyBooks(){
        myBooksListAdapter = new BooksAdapter(getContext());
        // PREVENT_WHEN_EMPTY delays restoring the saved scroll position until the adapter has
        // items, because the list arrives asynchronously.
        myBooksListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        myBooksListRecyclerView.setAdapter(myBooksListAdapter);
        // Utility derives the column count from the context and the book item width dimension, and
        // the grid uses that many columns per row.
        int numberInRow = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.BOOK_ITEM_WIDTH));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numberInRow);
        myBooksListRecyclerView.setLayoutManager(gridLayoutManager);
        myBooksListAdapter.setItemOnClickListener(book -> {navigateToEditBookPreview(book);});

        myBooksListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) returning false means the list cannot move further down.
                // A page is therefore requested only once the user is at the end and the scroll
                // has come to rest, not on every scroll step.
                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    appendNextPage();
                }
            }

            public void appendNextPage(){
                myBooksListViewModel.appendNextPageOfMyBooks();
            }
        });
    }

    private void startObserver() {
        myBooksListViewModel.getMyBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> myBooks) {
                // The list received here holds every page loaded so far, so the adapter always
                // gets the full set rather than only the newest page.
                myBooksListAdapter.setBookList(myBooks);
            }
        });
    }

    private void navigateToEditBookPreview(Book bookTmp){
        NavController navController = Navigation.findNavController(getView());
        Bundle transferBundle = new Bundle();
        // The book travels as a Serializable under the key "book", and the edit preview
        // destination has to read that same key.
        transferBundle.putSerializable("book", bookTmp);
        navController.navigate(R.id.action_my_books_list_to_edit_book_preview, transferBundle);
    }

    @Override
    public void onStart(){
        // Each time the fragment becomes visible, the action bar is shown and the bottom
        // navigation is hidden, so coming back from another screen restores this layout.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
