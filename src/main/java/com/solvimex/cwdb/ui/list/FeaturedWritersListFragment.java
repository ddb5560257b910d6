/*
 * Lists featured writers vertically, starting from a page result passed in the fragment arguments
 * rather than fetching the first page itself. onCreate hands that result to
 * FeaturedWritersListViewModel, which posts its writers at once. onCreateView then builds the list
 * and attaches the observer, which pushes each update into the adapter. Scrolling to the bottom
 * asks the ViewModel for the next page, and tapping a writer opens the writer detail screen.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.FeaturedWritersAdapter;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.writer.Writer;

import java.util.List;

public class FeaturedWritersListFragment extends Fragment {
    private RecyclerView featuredWritersListRecyclerView;
    private FeaturedWritersAdapter featuredWritersListAdapter;
    private FeaturedWritersListViewModel featuredWritersListViewModel;

    public FeaturedWritersListFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        featuredWritersListViewModel = new ViewModelProvider(this).get(FeaturedWritersListViewModel.class);
        featuredWritersListViewModel.setContext(getContext());
        // The page result under "featuredWritersPaginationResult" becomes the first page. The
        // ViewModel posts its data immediately and numbers later requests from it.
        featuredWritersListViewModel.setFeaturedWritersPaginationResult((PaginationResult<Writer>)getArguments().getSerializable("featuredWritersPaginationResult"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_featured_writers, container, false);

        featuredWritersListRecyclerView = view.findViewById(R.id.featured_writers_list_recycler_view);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.featured_writers));

        // This runs after the ViewModel has been seeded in onCreate, so the observer registered
        // inside it receives the seeded list as soon as the view is started.
        initFeaturedWriters();

        return view;
    }

    private void initFeaturedWriters() {
        featuredWritersListAdapter = new FeaturedWritersAdapter(getContext());
        featuredWritersListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        featuredWritersListRecyclerView.setAdapter(featuredWritersListAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        featuredWritersListRecyclerView.setLayoutManager(linearLayoutManager);

        featuredWritersListAdapter.setItemOnClickListener(writer -> navigateToWriterDetail(writer));

        featuredWritersListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The list is at its bottom when canScrollVertically(1) is false. Waiting for the
                // idle state triggers one request per stop, and repeats are dropped by the
                // ViewModel while a page is pending.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    appendNextPage();
                }
            }

            public void appendNextPage() {
                featuredWritersListViewModel.appendNextPageOfFeaturedWriters();
            }
        });

        // The observer is tied to the view lifecycle, so each recreated view gets a single
        // observer. It also receives the latest value, including the seed set in onCreate.
        featuredWritersListViewModel.getFeaturedWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writers) {
                featuredWritersListAdapter.setWriterList(writers);
            }
        });
    }

    private void navigateToWriterDetail(Writer writer) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The detail screen reads the Writer serialized under the key "writer".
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
