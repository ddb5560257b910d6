/*
 * Lists the user's reviews vertically and opens a review's edit screen when one is tapped.
 * onCreate gets the fragment-scoped view model and gives it a context. Each onCreateView builds
 * the adapter, layout, scroll listener and observer, then clears the view model's paging state and
 * the adapter before fetching. Because of this reset, every recreated view, for example when
 * coming back from the edit screen, reloads the list from page 1 instead of extending it.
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
import com.solvimex.cwdb.adapter.MyReviewsAdapter;
import com.solvimex.cwdb.entity.me.MyReview;

import java.util.List;

public class MyReviewsListFragment extends Fragment {
    private RecyclerView myReviewsListRecyclerView;
    private MyReviewsAdapter myReviewsListAdapter;
    private MyReviewsListViewModel myReviewsListViewModel;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myReviewsListViewModel = new ViewModelProvider(this).get(MyReviewsListViewModel.class);
        // setContext must come before fetchMyReviews, which needs the context for the user id, the
        // API service and its toasts.
        myReviewsListViewModel.setContext(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_my_reviews, container, false);
        myReviewsListRecyclerView = view.findViewById(R.id.my_reviews_list_recycler_view);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.my_reviews));

        // initMyReviews creates the adapter and registers the observer, so it must run before the
        // reset calls that follow, which use the adapter.
        initMyReviews();
        // Clearing the paging state makes fetchMyReviews compute page 1 and stops the completion
        // handler from prepending reviews kept from an earlier view. The adapter is emptied too.
        myReviewsListViewModel.setMyReviewsPaginationResult(null);
        myReviewsListAdapter.setMyReviewList(null);
        myReviewsListViewModel.fetchMyReviews();

        return view;
    }

    private void initMyReviews(){
        myReviewsListAdapter = new MyReviewsAdapter(getContext());
        myReviewsListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        myReviewsListRecyclerView.setAdapter(myReviewsListAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        myReviewsListRecyclerView.setLayoutManager(linearLayoutManager);
        // A tap passes the tapped review to navigateToMyReviewDetail, which opens the edit screen.
        myReviewsListAdapter.setItemOnClickListener(myReview -> {navigateToMyReviewDetail(myReview);});

        myReviewsListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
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
                // The view model checks whether a request is pending and whether more pages exist,
                // so this call may do nothing or only show a toast.
                myReviewsListViewModel.appendNextPageOfMyReviews();
            }
        });

        // This observer is tied to the view lifecycle, so it is removed with the view. Each value
        // it receives is the full list of all pages loaded so far.
        myReviewsListViewModel.getMyReviewsLiveData().observe(getViewLifecycleOwner(), new Observer<List<MyReview>>() {
            @Override
            public void onChanged(List<MyReview> myReviewList) {
                myReviewsListAdapter.setMyReviewList(myReviewList);
            }
        });
    }

    private void navigateToMyReviewDetail(MyReview myReviewTmp){
        NavController navController = Navigation.findNavController(getView());
        Bundle transferBundle = new Bundle();
        // The review travels as a Serializable under the key "myReview", and the edit destination
        // must read that same key.
        transferBundle.putSerializable("myReview", myReviewTmp);
        navController.navigate(R.id.action_my_reviews_list_to_review_edit, transferBundle);
    }

    @Override
    public void onStart(){
        // Every time the fragment starts, the action bar is shown and the bottom navigation is
        // hidden, even after returning from the edit screen.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
