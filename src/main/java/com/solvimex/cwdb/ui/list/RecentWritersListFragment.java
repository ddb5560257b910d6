/*
 * Shows recent writers in a grid that starts from a first page of results passed in the fragment
 * arguments under "recentWritersPaginationResult", and loads further pages when the user scrolls
 * to the bottom. The view model is created and given the first page in onCreate, before
 * onCreateView attaches the LiveData observer, so the grid is filled on the first delivery. The
 * column count comes from Utility.calculateNoOfColumns given the writer item width dimension. Each
 * LiveData update replaces the adapter's list, and tapping an item opens the writer detail screen
 * with the writer as a serializable argument.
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
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.util.Utility;

import java.util.List;

public class RecentWritersListFragment extends Fragment {

    private RecyclerView recentWritersListRecyclerView;
    private WritersAdapter recentWritersListAdapter;
    private RecentWritersListViewModel recentWritersListViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_recent_writers, container, false);

        recentWritersListRecyclerView = view.findViewById(R.id.recent_writers_list_recycler_view);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.recent_writers));

        // Must follow the findViewById above, since the adapter, grid layout and scroll listener
        // are all set on that recycler view.
        initRecentWriters();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same instance comes back while the fragment lives; the
        // context and first page are still set again on every onCreate.
        recentWritersListViewModel = new ViewModelProvider(this).get(RecentWritersListViewModel.class);
        recentWritersListViewModel.setContext(getContext());
        // Unchecked cast: the arguments are expected to hold a PaginationResult of Writer under
        // this exact key.
        PaginationResult<Writer> recentWritersPaginationResult = (PaginationResult<Writer>) getArguments().getSerializable("recentWritersPaginationResult");
        recentWritersListViewModel.setRecentWritersPaginationResult(recentWritersPaginationResult);
    }

    private void initRecentWriters(){

        recentWritersListAdapter = new WritersAdapter(getContext());
        // Restoring the saved scroll position waits until the adapter has items, so it is not
        // applied to an empty grid.
        recentWritersListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        recentWritersListRecyclerView.setAdapter(recentWritersListAdapter);

        // getDimension returns the item width in pixels, which is what the column calculation is
        // given here.
        int columnCount = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.WRITER_ITEM_WIDTH));
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        recentWritersListRecyclerView.setLayoutManager(layoutManager);

        recentWritersListAdapter.setItemOnClickListener((writer) -> navigateToWriterDetail(writer));

        recentWritersListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom of the grid; requiring the
                // idle state too means the append is asked for once when scrolling stops there,
                // not on every frame.
                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    appendNextPage();
                }
            }

            public void appendNextPage(){
                recentWritersListViewModel.appendNextPageOfRecentWriters();
            }
        });

        // Tied to the view lifecycle so the observer goes away with the view even when the
        // fragment instance is kept.
        recentWritersListViewModel.getRecentWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> recentWriterList) {
                // Receives the full accumulated list each time, not only the page just loaded.
                recentWritersListAdapter.setWriterList(recentWriterList);
            }
        });
    }

    private void navigateToWriterDetail(Writer writer){
        // getView is non-null here because clicks only come from the displayed grid.
        NavController navController = Navigation.findNavController(getView());
        Bundle args = new Bundle();
        args.putSerializable("writer", writer);
        navController.navigate(R.id.action_global_writer_detail, args);
    }

    /**
     * Runs whenever the fragment becomes visible again, so the action bar is shown and the bottom
     * navigation hidden each time this screen returns.
     */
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
