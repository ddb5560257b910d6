/*
 * Shows a vertically scrolling list of events that starts from a first page of results passed in
 * the fragment arguments under "recentEventsPaginationResult", and loads further pages when the
 * user scrolls to the bottom. onCreate runs before onCreateView, so the view model already holds
 * the first page when the LiveData observer attaches, and that first page is delivered to the
 * adapter straight away. Scroll events ask the view model to append the next page, and each
 * LiveData update replaces the adapter's list. Tapping an item opens the event detail screen with
 * the event as a serializable argument.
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
import com.solvimex.cwdb.adapter.EventsAdapter;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.event.Event;

import java.util.List;

public class RecentEventsListFragment extends Fragment {

    private RecyclerView recentEventsListRecyclerView;
    private EventsAdapter eventsListAdapter;
    private RecentEventsListViewModel recentEventsListViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_recent_events, container, false);

        recentEventsListRecyclerView = view.findViewById(R.id.recent_events_list_recycler_view);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.recent_events));

        // Must follow the findViewById above, since this sets the adapter, layout manager and
        // scroll listener on that recycler view.
        initRecentEvents();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model instance is returned again while the
        // fragment lives; the context and first page are still pushed into it on every onCreate.
        recentEventsListViewModel = new ViewModelProvider(this).get(RecentEventsListViewModel.class);
        recentEventsListViewModel.setContext(getContext());
        // The unchecked cast trusts whoever built the arguments to store a PaginationResult of
        // Event under this key.
        PaginationResult<Event> recentEventsPaginationResult = (PaginationResult<Event>) getArguments().getSerializable("recentEventsPaginationResult");
        recentEventsListViewModel.setRecentEventsPaginationResult(recentEventsPaginationResult);
    }

    private void initRecentEvents(){

        eventsListAdapter = new EventsAdapter(getContext());
        // Scroll position restored after recreation is held back until the adapter has items, so
        // it is not lost against an empty list.
        eventsListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        recentEventsListRecyclerView.setAdapter(eventsListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recentEventsListRecyclerView.setLayoutManager(layoutManager);

        eventsListAdapter.setItemOnClickListener((event) -> navigateToEventDetail(event));

        recentEventsListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only when the list cannot move further down;
                // requiring SCROLL_STATE_IDLE as well means one append per stop at the bottom
                // rather than one per scroll frame.
                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    appendNextPage();
                }
            }

            public void appendNextPage(){
                recentEventsListViewModel.appendNextPageOfRecentEvents();
            }
        });

        // Bound to the view lifecycle, so the observer is removed when the view is destroyed even
        // if the fragment itself stays alive.
        recentEventsListViewModel.getRecentEventsLiveData().observe(getViewLifecycleOwner(), new Observer<List<Event>>() {
            @Override
            public void onChanged(List<Event> recentEventList) {
                // The list received is the whole accumulated list, not just the newest page.
                eventsListAdapter.setEventList(recentEventList);
            }
        });
    }

    private void navigateToEventDetail(Event event){
        // getView is non-null here because this is reached only from an item click on the live
        // view.
        NavController navController = Navigation.findNavController(getView());
        Bundle args = new Bundle();
        args.putSerializable("event", event);
        navController.navigate(R.id.action_global_event_detail, args);
    }

    /**
     * Runs each time the fragment becomes visible again, so the action bar is shown and the bottom
     * navigation hidden whenever this screen returns.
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
