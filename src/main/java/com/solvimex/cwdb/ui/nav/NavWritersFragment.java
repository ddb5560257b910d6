/*
 * Shows a grid of writers, filtered by writer-type tabs and a name search, with the data held by
 * NavWritersViewModel. onCreate gets the ViewModel scoped to this fragment, gives it the context
 * and starts the default fetch. onCreateView then builds the tabs, search box and grid, and
 * observes the ViewModel's LiveData so that each new list replaces what the adapter shows.
 * Selecting a tab or searching changes the filter. Stopping a scroll at the bottom asks for the
 * next page, and tapping a writer opens its detail screen.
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
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.type.WriterType;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.util.Utility;

import java.util.List;

public class NavWritersFragment extends Fragment {

    private NavWritersViewModel navWritersViewModel;

    private TabLayout tabLayout;
    private SearchView searchView;
    private RecyclerView allWritersRecyclerView;
    private WritersAdapter allWritersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs once per fragment instance, not each time the view is rebuilt, so a rebuilt
        // view shows the list the ViewModel already holds.
        navWritersViewModel = new ViewModelProvider(this).get(NavWritersViewModel.class);
        navWritersViewModel.setContext(getContext());
        navWritersViewModel.fetchDefaultAllWriters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nav_writers, container, false);
        this.tabLayout = view.findViewById(R.id.writer_types_tab_layout);
        this.searchView = view.findViewById(R.id.writer_search_view);
        this.allWritersRecyclerView = view.findViewById(R.id.all_writers_recycler_view);

        initAllWriterTypes();
        initSearchView();
        initWritersRecyclerView();
        startObserver();

        return view;
    }

    private void initAllWriterTypes() {
        // One tab per writer type, in list order. The listener is added after the tabs, so
        // TabLayout's automatic selection of the first tab does not call changeType; the default
        // fetch covers that case.
        for (WriterType writerType : TypeListManager.writerTypeList) {
            this.tabLayout.addTab(this.tabLayout.newTab().setText(writerType.getValue()));
        }
        this.tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The type sent is the tab position plus one. For example, the third tab (position
                // 2) sends type 3.
                navWritersViewModel.changeType(tab.getPosition() + 1);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void initSearchView() {
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // SearchView submits no empty query; clearing the box is handled in
                // onQueryTextChange. Returning false leaves SearchView's default submit handling in
                // place.
                if (!query.isEmpty()) {
                    navWritersViewModel.searchName(query);
                }
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box drops the name filter.
                if (newText.isEmpty()) {
                    // Only an empty box triggers a search here. Typed text is applied on submit,
                    // so each keystroke sends no request.
                    navWritersViewModel.searchName(newText);
                }
                return false;
            }
        });
    }

    private void initWritersRecyclerView() {
        this.allWritersAdapter = new WritersAdapter(getContext());
        // Restoring the scroll position waits until the adapter holds items, so a list that
        // arrives later from the network can still get back its position.
        this.allWritersAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        this.allWritersRecyclerView.setAdapter(allWritersAdapter);
        // The column count comes from Utility.calculateNoOfColumns, given the item width
        // dimension.
        int numberOfColumns = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.WRITER_ITEM_WIDTH));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        this.allWritersRecyclerView.setLayoutManager(gridLayoutManager);

        this.allWritersAdapter.setItemOnClickListener(writer -> {
            navigateToWriterDetail(writer);
        });

        this.allWritersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom. Checking only when scrolling
                // turns idle means one fling to the end asks for at most one page, and the
                // ViewModel's fetching flag blocks repeats.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    appendNextPage();
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
            public void appendNextPage() {
                navWritersViewModel.appendNextPageOfAllWriters();
            }
        });
    }

    private void startObserver() {
        this.navWritersViewModel.getAllWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writers) {
                // The ViewModel pushes null whenever a filter resets, and that null is passed to
                // the adapter as it is.
                allWritersAdapter.setWriterList(writers);
            }
        });
    }

    private void navigateToWriterDetail(Writer writer) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The writer goes to the detail screen as a Serializable under the key "writer", through a
        // global navigation action.
        bundle.putSerializable("writer", writer);
        navController.navigate(R.id.action_global_writer_detail, bundle);
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onStart() {
        // Each time this screen starts, it hides the action bar and shows the bottom navigation.
        // The cast means the host must be MainActivity.
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().hide();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.VISIBLE);
    }

}
