/*
 * Shows the signed-in user's favorite writers in a grid, filled from FavoriteWritersListViewModel,
 * and asks it for the next page when the user scrolls to the bottom. onCreate obtains the
 * ViewModel and gives it a Context. onCreateView builds the list, wires the observer and the
 * scroll listener, then resets the paging state and requests page 1 each time the view is created.
 * Each LiveData update is unwrapped from FavoriteWriter to Writer for the WritersAdapter, and
 * tapping a writer opens the writer detail screen.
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
import com.solvimex.cwdb.entity.me.FavoriteWriter;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWritersListFragment extends Fragment {
    private RecyclerView favoriteWritersListRecyclerView;
    private WritersAdapter favoriteWritersListAdapter;
    private FavoriteWritersListViewModel favoriteWritersListViewModel;

    public FavoriteWritersListFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment, so it outlives the view; it is given a Context
        // here before any fetch can run.
        favoriteWritersListViewModel = new ViewModelProvider(this).get(FavoriteWritersListViewModel.class);
        favoriteWritersListViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_favorite_writers, container, false);

        favoriteWritersListRecyclerView = view.findViewById(R.id.favorite_writers_list_recycler_view);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.favorite_writers));

        // This must run before the lines below, because it creates the adapter they use.
        initFavoriteWriters();

        // Clearing the stored result and the adapter makes every new view start again from page 1,
        // instead of continuing from the pages the retained ViewModel already holds.
        favoriteWritersListViewModel.setFavoriteWritersPaginationResult(null);
        favoriteWritersListAdapter.setWriterList(null);
        favoriteWritersListViewModel.fetchFavoriteWriters();

        return view;
    }

    private void initFavoriteWriters() {
        favoriteWritersListAdapter = new WritersAdapter(getContext());
        favoriteWritersListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        favoriteWritersListRecyclerView.setAdapter(favoriteWritersListAdapter);

        // The column count is derived from the available width and the writer item width
        // dimension.
        int numberOfColumns = Utility.calculateNoOfColumns(getContext(), getContext().getResources().getDimension(R.dimen.WRITER_ITEM_WIDTH));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        favoriteWritersListRecyclerView.setLayoutManager(gridLayoutManager);

        favoriteWritersListAdapter.setItemOnClickListener(writer -> navigateToWriterDetail(writer));

        favoriteWritersListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When canScrollVertically(1) is false the list is at its bottom. Requiring the
                // idle state fires the request once per stop rather than during a fling, and a
                // repeat while a page is pending is dropped by the ViewModel.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    appendNextPage();
                }
            }

            public void appendNextPage() {
                favoriteWritersListViewModel.appendNextPageOfFavoriteWriters();
            }
        });

        // The observer is bound to the view lifecycle, so it is removed with the view and a new
        // view does not stack a second observer.
        favoriteWritersListViewModel.getFavoriteWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<FavoriteWriter>>() {
            @Override
            public void onChanged(List<FavoriteWriter> favoriteWriters) {
                // The adapter takes plain Writer objects, so each FavoriteWriter is unwrapped here
                // in the server's order.
                List<Writer> writerList = new ArrayList<>();
                for (FavoriteWriter favoriteWriter : favoriteWriters) {
                    writerList.add(favoriteWriter.getWriter());
                }
                favoriteWritersListAdapter.setWriterList(writerList);
            }
        });
    }

    private void navigateToWriterDetail(Writer writer) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The detail screen receives the Writer serialized under the key "writer".
        bundle.putSerializable("writer", writer);
        navController.navigate(R.id.action_global_writer_detail, bundle);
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
