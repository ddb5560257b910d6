/*
 * Shows favorite books as a grid that asks for more when scrolled to the end, and opens a book's
 * detail screen on a tap. FavoriteBooksListViewModel, created once in onCreate, does the fetching.
 * Each time the view is built, the fragment passes null to setFavoriteBooksPaginationResult, sets
 * up the grid and its observer, and then calls fetchFavoriteBooks. The observer turns each
 * published list of FavoriteBook into the Book list the adapter shows.
 */
package com.solvimex.cwdb.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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
import com.solvimex.cwdb.entity.me.FavoriteBook;
import com.solvimex.cwdb.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class FavoriteBooksListFragment extends Fragment {
    private RecyclerView favoriteBooksListRecyclerView;
    private BooksAdapter favoriteBooksListAdapter;

    private FavoriteBooksListViewModel favoriteBooksListViewModel;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_list_favorite_books, container, false);
        favoriteBooksListRecyclerView = root.findViewById(R.id.favorite_books_list_recycler_view);

        // This runs on every view creation, unlike the view model setup in onCreate, and always
        // before the fetch below.
        favoriteBooksListViewModel.setFavoriteBooksPaginationResult(null);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.favorite_books));

        // initFavoriteBooks creates the adapter that the observer writes to, so it runs before the
        // fetch.
        initFavoriteBooks();
        favoriteBooksListViewModel.fetchFavoriteBooks();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model and its loaded data outlive view rebuilds.
        favoriteBooksListViewModel = new ViewModelProvider(this).get(FavoriteBooksListViewModel.class);
        favoriteBooksListViewModel.setContext(getContext());
    }

    private void initFavoriteBooks() {
        favoriteBooksListAdapter = new BooksAdapter(getContext());
        favoriteBooksListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        favoriteBooksListRecyclerView.setAdapter(favoriteBooksListAdapter);
        // The grid's column count comes from Utility.calculateNoOfColumns, given the book item
        // width dimension.
        int spanCount = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.BOOK_ITEM_WIDTH));
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        favoriteBooksListRecyclerView.setLayoutManager(layoutManager);
        favoriteBooksListAdapter.setItemOnClickListener((Book book) -> {
            navigateToBookDetail(book);
        });

        favoriteBooksListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot move further down.
                // Requiring the idle state as well means one fling to the bottom asks for the next
                // page once, not once per scroll event.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    appendNextPage();
                }
            }

            private void appendNextPage() {
                favoriteBooksListViewModel.appendNextPageOfFavoriteBooks();
            }
        });

        // The view's lifecycle owner removes this observer with the view; a list published while
        // no view exists reaches the next view when it starts observing.
        favoriteBooksListViewModel.getFavoriteBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<FavoriteBook>>() {
            @Override
            public void onChanged(List<FavoriteBook> favoriteBooks) {
                // A new list is built on each change, holding the book of every FavoriteBook in
                // the published list, in the same order.
                List<Book> bookList = new ArrayList<>();
                for (FavoriteBook favoriteBook : favoriteBooks) {
                    bookList.add(favoriteBook.getBook());
                }

                favoriteBooksListAdapter.setBookList(bookList);
            }
        });
    }

    private void navigateToBookDetail(Book book) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        // The book travels as a Serializable under the key "book", through a global action that
        // any destination in the graph can use.
        navController.navigate(R.id.action_global_book_detail, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
