/*
 * Shows a grid of books filtered by a tab per book type and a name search box, and loads another
 * page when the user stops scrolling at the bottom. onCreate obtains the ViewModel and starts the
 * first fetch; onCreateView wires the tabs, search box and grid, then observes the ViewModel's
 * book list, which replaces the adapter's list on every change. Tabs, search and scrolling only
 * call into the ViewModel, which owns all filter and paging state. Tapping a book opens the detail
 * screen with that book in a bundle.
 */
package com.solvimex.cwdb.ui.nav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.type.BookType;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.util.Utility;

import java.util.List;

public class NavBooksFragment extends Fragment {
    private NavBooksViewModel navBooksViewModel;

    // UI
    // book search
    private TabLayout tabLayout;
    private SearchView searchView;
    // books
    private BooksAdapter allBooksAdapter;
    private RecyclerView allBooksRecyclerView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the ViewModel to this fragment, so a re-created fragment
        // gets the same instance back with its earlier state.
        navBooksViewModel = new ViewModelProvider(this).get(NavBooksViewModel.class);
        // Must run before fetchDefaultAllBooks, because the fetch uses the API service and
        // progress dialog that setContext creates.
        navBooksViewModel.setContext(getContext());
        navBooksViewModel.fetchDefaultAllBooks();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nav_books, container, false);

        tabLayout = root.findViewById(R.id.book_types_tab_layout);

        searchView = root.findViewById(R.id.book_search_view);

        allBooksRecyclerView = root.findViewById(R.id.all_books_recycler_view);

        initAllBookTypes();
        initSearchView();
        initBooksRecyclerView();

        startObserver();
        return root;
    }

    /**
     * Tabs are added before the listener is attached, so the automatic selection of the first tab
     * fires no onTabSelected; the first type is already fetched by fetchDefaultAllBooks.
     */
    private void initAllBookTypes() {
        for(BookType type: TypeListManager.bookTypeList){
            tabLayout.addTab(tabLayout.newTab().setText(type.getValue()));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Tab positions are zero-based, so the first tab sends 1; this reaches the right
                // type only while type ids run 1, 2, 3 in the order of bookTypeList.
                navBooksViewModel.changeType(tab.getPosition() + 1);
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }
        });
    }

    private void initSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // SearchView submits no empty query; clearing the box is handled in
                // onQueryTextChange. Returning false leaves default handling to SearchView.
                if(!newText.isEmpty()) {
                    navBooksViewModel.searchName(newText);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box drops the name filter.
                if (newText.isEmpty()) {
                    navBooksViewModel.searchName(newText);
                }
                return false;
            }
        });
    }

    private void initBooksRecyclerView() {
        allBooksAdapter = new BooksAdapter(getContext());
        // PREVENT_WHEN_EMPTY holds back restoring the saved scroll position until the adapter has
        // items, so it is not lost while the list is still loading.
        allBooksAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        allBooksRecyclerView.setAdapter(allBooksAdapter);
        // getDimension returns the item width in pixels; Utility turns it into the column count
        // for the grid.
        int mNoOfColumns = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.BOOK_ITEM_WIDTH));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), mNoOfColumns);
        allBooksRecyclerView.setLayoutManager(gridLayoutManager);
        allBooksAdapter.setItemOnClickListener((Book book) -> {
            navigateToBookDetail(book);
        });
        allBooksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false only at the bottom, and requiring
                // SCROLL_STATE_IDLE fires once per stop there; repeats while a page is loading are
                // dropped by the ViewModel's fetching flag.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    appendNextPage();
                }
            }

            public void appendNextPage() {
                navBooksViewModel.appendNextPageOfAllBooks();
            }
        });
    }

    private void startObserver() {
        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so a re-created view does not stack observers on the same LiveData.
        navBooksViewModel.getAllBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> bookList) {
                // Each emission replaces the whole list; pages are merged in the ViewModel, not
                // here.
                allBooksAdapter.setBookList(bookList);
            }
        });
    }

    private void navigateToBookDetail(Book book) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The book travels serialized under the key "book", which the detail destination has to
        // read with the same key.
        bundle.putSerializable("book", book);
        navController.navigate(R.id.action_global_book_detail, bundle);
    }

    /**
     * Runs each time this screen becomes visible; the cast requires the host activity to be
     * MainActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().hide();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
