/*
 * Shows recent books in a grid, starting from a pagination result passed in through the fragment
 * arguments, and opens the book detail screen on tap. onCreate reads that result and gives it to
 * the view model, which publishes its items at once. onCreateView then builds the grid and the
 * observer, so the first page appears without a network request. Further pages load only after
 * scrolling ends at the bottom, through the view model.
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
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.util.Utility;

import java.util.List;

public class RecentBooksListFragment extends Fragment {

    private RecyclerView recentBooksListRecyclerView;
    private BooksAdapter recentBooksListAdapter;
    private RecentBooksListViewModel recentBooksListViewModel;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recentBooksListViewModel = new ViewModelProvider(this).get(RecentBooksListViewModel.class);
        // setContext must run before the view model is used, because it builds the API service
        // that later pages are loaded through.
        recentBooksListViewModel.setContext(getContext());
        // The caller must put a PaginationResult of books under "recentBooksPaginationResult". The
        // view model shows those items and continues paging from that result's current page.
        PaginationResult<Book> recentBooksPaginationResult = (PaginationResult<Book>) getArguments().getSerializable("recentBooksPaginationResult");
        // The view model publishes the result's items straight away, so the observer registered
        // later in initRecentBooks receives them.
        recentBooksListViewModel.setRecentBooksPaginationResult(recentBooksPaginationResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_recent_books, container, false);
        recentBooksListRecyclerView = view.findViewById(R.id.recent_books_list_recycler_view);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.recent_books));
        // No fetch is started here, because the LiveData already holds the items passed in through
        // the arguments.
        initRecentBooks();
        return view;
    }

    private void initRecentBooks(){
        recentBooksListAdapter = new BooksAdapter(getContext());
        recentBooksListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        recentBooksListRecyclerView.setAdapter(recentBooksListAdapter);
        // Utility derives the number of grid columns from the context and the book item width
        // dimension.
        int numberInRow = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.BOOK_ITEM_WIDTH));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numberInRow);
        recentBooksListRecyclerView.setLayoutManager(gridLayoutManager);
        // A tap passes the book to navigateToBookDetail.
        recentBooksListAdapter.setItemOnClickListener(book -> {navigateToBookDetail(book);});

        recentBooksListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A page is requested only when the list cannot scroll further down and the scroll
                // has come to rest.
                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    appendNextPage();
                }
            }

            public void appendNextPage(){
                // The view model decides whether another page is loaded or only a toast is shown.
                recentBooksListViewModel.appendNextPageOfRecentBooks();;
            }
        });

        // The LiveData already holds a value when this observer is registered, so the observer
        // gets that list as soon as the view starts.
        recentBooksListViewModel.getRecentBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> recentBooks) {
                // Each value is the full list of every page loaded so far, not only the newest
                // page.
                recentBooksListAdapter.setBookList(recentBooks);
            }
        });
    }

    private void navigateToBookDetail(Book bookTmp){
        NavController navController = Navigation.findNavController(getView());
        Bundle transferBundle = new Bundle();
        // The book travels as a Serializable under the key "book", which the detail destination
        // must read.
        transferBundle.putSerializable("book", bookTmp);
        navController.navigate(R.id.action_global_book_detail, transferBundle);
    }

    @Override
    public void onStart(){
        // Each time the fragment becomes visible, the action bar is shown and the bottom
        // navigation is hidden.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
