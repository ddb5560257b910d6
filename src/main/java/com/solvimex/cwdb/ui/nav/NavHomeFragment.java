/*
 * Builds a home screen of four horizontal lists (featured writers, recent events, recent writers,
 * recent books), all fed by one view model. onCreate calls the view model's empty and fetch
 * methods for each list, then checks a privacy-policy flag in shared preferences and may show a
 * blocking dialog. onCreateView binds each section's container, list and "more" button, sets up
 * adapters, scroll-to-end paging and snapping, and registers observers. Each section starts hidden
 * and is shown only when its live data delivers a non-null list. Tapping an item opens a detail
 * destination with that object serialized into a bundle, and each "more" button opens a full-list
 * destination with the view model's pagination result for that section.
 */
package com.solvimex.cwdb.ui.nav;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.adapter.EventsAdapter;
import com.solvimex.cwdb.adapter.FeaturedWritersAdapter;
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.event.Event;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.util.Constant;

import java.util.List;

public class NavHomeFragment extends Fragment {

    /**
     * Each adapter is created in its init method and later filled by the matching observer in
     * startObserver, so the init methods must run before the observers are registered.
     */
    private NavHomeViewModel navHomeViewModel;
    private FeaturedWritersAdapter featuredWritersAdapter;
    private WritersAdapter recentWritersAdapter;
    private BooksAdapter recentBooksAdapter;
    private EventsAdapter eventsAdapter;

    private RecyclerView featuredWritersRecyclerView;
    private RecyclerView recentEventsRecyclerView;
    private RecyclerView recentWritersRecyclerView;
    private RecyclerView recentBooksRecyclerView;
    private Button featureWritersMoreButton;
    private Button recentWritersMoreButton;
    private Button recentEventsMoreButton;
    private Button recentBooksMoreButton;
    /**
     * Each section container is hidden or shown as a whole, so its title, list and "more" button
     * appear together only once data exists.
     */
    private View featuredWritersView;
    private View recentWritersView;
    private View recentEventsView;
    private View recentBooksView;

    /**
     * Assigned in onCreate before the dialog can be shown; the dialog's agree button writes
     * through this same instance.
     */
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing the fragment as owner scopes the view model to this fragment, so it is retained
        // across configuration changes while the empty and fetch calls below run again on each
        // onCreate.
        navHomeViewModel = new ViewModelProvider(this).get(NavHomeViewModel.class);

        navHomeViewModel.setContext(getContext());

        // The four empty calls run before the four fetch calls. The fetches start here, before any
        // view exists, and their results reach the screen only through the observers added in
        // onCreateView, which receive the latest value once they are registered.
        navHomeViewModel.emptyFeaturedWritersPaginationResult();
        navHomeViewModel.emptyRecentEventsPaginationResult();
        navHomeViewModel.emptyRecentWritersPaginationResult();
        navHomeViewModel.emptyRecentBooksPaginationResult();

        navHomeViewModel.fetchFeaturedWriters();
        navHomeViewModel.fetchRecentEvents();
        navHomeViewModel.fetchRecentWriters();
        navHomeViewModel.fetchRecentBooks();

        // The preferences file is named after the app name resource, and MODE_PRIVATE keeps it
        // readable only by this app.
        String NAME = getContext().getResources().getString(R.string.app_name);

        sharedPreferences = getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // The default of true means a missing key, as on a fresh install, shows the dialog. Once
        // the agree button stores false, this check no longer shows it.
        if(sharedPreferences.getBoolean("PRIVACY_POLICY_NOT_AGREE_YET", true)) {
            showPrivacyPolicyDialog();
        }
    }

    /**
     * Builds and shows a new dialog on every call; the read button calls this method again, so
     * several dialogs can be created in turn, but each click dismisses the one that was showing.
     */
    private void showPrivacyPolicyDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.read_privacy_policy_title);
        builder.setMessage(R.string.read_privacy_policy_hint);

        // With cancelable set to false, neither the back button nor a touch outside closes the
        // dialog, so the user has to press one of the three buttons.
        builder.setCancelable(false);

        // Opening the policy dismisses the dialog, so it is shown again until the user decides
        builder.setNeutralButton(R.string.read_privacy_policy_title,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                openPolicyLink();
                showPrivacyPolicyDialog();
            }
        });


        builder.setNegativeButton(R.string.disagree_privacy_policy,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Finishing the activity and then calling System.exit ends the whole process, so
                // declining leaves no screen of the app running.
                getActivity().finish();
                System.exit(0);
            }
        });

        builder.setPositiveButton(R.string.agree_privacy_policy,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The flag is written before the dialog closes; apply commits to disk in the
                // background, and the in-memory value is updated at once, so a later read in this
                // process already sees false.
                sharedPreferences.edit().putBoolean("PRIVACY_POLICY_NOT_AGREE_YET", false).apply();
                // Cancelling dismisses the dialog and leaves the user on the home screen.
                arg0.cancel();
            }
        });

        AlertDialog  dialog=builder.create();

        dialog.show();

    }

    private void openPolicyLink(){

        // ACTION_VIEW with the parsed URI lets the system choose an app that can show the policy
        // address held in Constant.policyLink.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constant.policyLink));

        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nav_home, container, false);

        featuredWritersView = root.findViewById(R.id.featured_writers_view);
        featuredWritersRecyclerView = root.findViewById(R.id.featured_writers_recycler_view);
        featureWritersMoreButton = root.findViewById(R.id.featured_writers_more_button);
        featureWritersMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToFeatureWritersList();
            }
        });

        recentEventsView = root.findViewById(R.id.recent_events_view);
        recentEventsRecyclerView = root.findViewById(R.id.recent_events_recycler_view);
        recentEventsMoreButton = root.findViewById(R.id.recent_events_more_button);
        recentEventsMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToRecentEventsList();
            }
        });

        recentWritersView = root.findViewById(R.id.recent_writers_view);
        recentWritersRecyclerView = root.findViewById(R.id.recent_writers_recycler_view);
        recentWritersMoreButton = root.findViewById(R.id.recent_writers_more_button);
        recentWritersMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToRecentWritersList();
            }
        });

        recentBooksView = root.findViewById(R.id.recent_books_view);
        recentBooksRecyclerView = root.findViewById(R.id.recent_books_recycler_view);
        recentBooksMoreButton = root.findViewById(R.id.recent_books_more_button);
        recentBooksMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                navigateToRecentBooksList();
            }
        });

        // The init calls hide each section and install its adapter before startObserver runs. An
        // observer can fire as soon as it is registered if data already exists, and it needs a
        // ready adapter.
        initFeaturedWriters();

        initRecentEvents();

        initRecentWriters();

        initRecentBooks();

        startObserver();

        return root;
    }

    /**
     * Prepares the featured writers list: hidden section, adapter, horizontal layout, item clicks
     * to writer detail, paging at the right end, and one-item snapping.
     */
    private void initFeaturedWriters(){

        featuredWritersView.setVisibility(View.GONE);

        featuredWritersAdapter = new FeaturedWritersAdapter(getContext());
        // PREVENT_WHEN_EMPTY holds back the restored scroll position until the adapter has items,
        // so a position saved before the data arrived is not lost on an empty list.
        featuredWritersAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        featuredWritersRecyclerView.setAdapter(featuredWritersAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        featuredWritersRecyclerView.setLayoutManager(linearLayoutManager);

        featuredWritersAdapter.setItemOnClickListener(writer -> navigateToWriterDetail(writer));

        featuredWritersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollHorizontally(1) is false when the list cannot move further right,
                // meaning the last item is fully in view. Requiring SCROLL_STATE_IDLE asks for the
                // next page once, when a scroll settles, rather than on every scroll frame.
                boolean isTouchedRightEnd = !recyclerView.canScrollHorizontally(1);

                // A list narrower than the screen also counts as at its end, so any scroll gesture
                // on it that settles will request another page.
                if(isTouchedRightEnd && newState == RecyclerView.SCROLL_STATE_IDLE) {

                    appendNextPage();
                }

            }

            public void appendNextPage(){

                navHomeViewModel.appendNextPageOfFeaturedWriters();

            }

        });

        // Snap one item per fling
        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
            {
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return RecyclerView.NO_POSITION;
                }

                int position = layoutManager.getPosition(centerView);
                int targetPosition = RecyclerView.NO_POSITION;

                if (layoutManager.canScrollHorizontally()) {

                    // A negative velocity means a fling toward the start. For example, with the
                    // center item at position 3, a fling left gives 2, and a fling right or a zero
                    // velocity gives 4.
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                // Only one of the two branches applies to this horizontal layout manager. If both
                // could scroll, the vertical result would replace the horizontal one.
                if (layoutManager.canScrollVertically()){

                    if(velocityY < 0){
                        targetPosition = position - 1;
                    }else{
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps the target to the valid range. With 10 items and the center at 9, a
                // forward fling gives 10, which is clamped to 9. With no items, lastItem is -1 and
                // the clamp returns -1, which is NO_POSITION.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));

                return targetPosition;
            }
        }.attachToRecyclerView(featuredWritersRecyclerView);
    }

    /**
     * Uses the same pattern as the featured writers: hidden section, restore policy, horizontal
     * layout, item clicks to event detail, end-of-list paging and one-item snapping.
     */
    private void initRecentEvents(){

        recentEventsView.setVisibility(View.GONE);

        eventsAdapter = new EventsAdapter(getContext());
        eventsAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        recentEventsRecyclerView.setAdapter(eventsAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recentEventsRecyclerView.setLayoutManager(linearLayoutManager);

        eventsAdapter.setItemOnClickListener(event-> navigateToEventDetail(event));

        recentEventsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The same right-end and idle test as the featured list, here calling the view
                // model's recent events paging method.
                boolean isTouchedRightEnd = !recyclerView.canScrollHorizontally(1);

                if(isTouchedRightEnd && newState == RecyclerView.SCROLL_STATE_IDLE) {

                    appendNextPage();
                }

            }

            public void appendNextPage(){

                navHomeViewModel.appendNextPageOfRecentEvents();

            }

        });

        // Snap one item per fling
        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
            {
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return RecyclerView.NO_POSITION;
                }

                int position = layoutManager.getPosition(centerView);
                int targetPosition = RecyclerView.NO_POSITION;

                if (layoutManager.canScrollHorizontally()) {

                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()){

                    if(velocityY < 0){
                        targetPosition = position - 1;
                    }else{
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));

                return targetPosition;
            }
        }.attachToRecyclerView(recentEventsRecyclerView);
    }

    /**
     * Uses the same setup as the other sections, but no snap helper is attached, so flings scroll
     * this list freely. Item taps reuse the writer detail navigation used by the featured list.
     */
    private void initRecentWriters(){

        recentWritersView.setVisibility(View.GONE);

        recentWritersAdapter = new WritersAdapter(getContext());
        recentWritersAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        recentWritersRecyclerView.setAdapter(recentWritersAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recentWritersRecyclerView.setLayoutManager(linearLayoutManager);

        recentWritersAdapter.setItemOnClickListener(writer -> navigateToWriterDetail(writer));

        recentWritersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The same right-end and idle check as the other lists, here asking the view model
                // for the next page of recent writers.
                boolean isTouchedRightEnd = !recyclerView.canScrollHorizontally(1);

                if(isTouchedRightEnd && newState == RecyclerView.SCROLL_STATE_IDLE) {

                    appendNextPage();
                }

            }

            public void appendNextPage(){

                navHomeViewModel.appendNextPageOfRecentWriters();

            }

        });
    }

    /**
     * Uses the same setup as the recent writers section, for books: item taps open book detail,
     * and the list has no snap helper.
     */
    private void initRecentBooks(){

        recentBooksView.setVisibility(View.GONE);

        recentBooksAdapter = new BooksAdapter(getContext());
        recentBooksAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        recentBooksRecyclerView.setAdapter(recentBooksAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recentBooksRecyclerView.setLayoutManager(linearLayoutManager);

        recentBooksAdapter.setItemOnClickListener(book -> navigateToBookDetail(book));

        recentBooksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The same right-end and idle check, here asking the view model for the next page
                // of recent books.
                boolean isTouchedRightEnd = !recyclerView.canScrollHorizontally(1);

                if(isTouchedRightEnd && newState == RecyclerView.SCROLL_STATE_IDLE) {

                    appendNextPage();
                }

            }

            public void appendNextPage(){

                navHomeViewModel.appendNextPageOfRecentBooks();
            }
        });

    }

    /**
     * Uses the view lifecycle owner so these observers are removed when the view is destroyed. New
     * ones are then added by the next onCreateView without piling up on the retained view model's
     * live data.
     */
    private void startObserver(){

        navHomeViewModel.getFeaturedWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writerList) {

                // A null value hides the whole section. A non-null but empty list still shows the
                // section, with no items in it.
                if(writerList != null) {

                    featuredWritersView.setVisibility(View.VISIBLE);

                    // The adapter receives the whole current list each time, not only the newly
                    // added page.
                    featuredWritersAdapter.setWriterList(writerList);
                }else{

                    featuredWritersView.setVisibility(View.GONE);
                }

            }
        });

        navHomeViewModel.getRecentEventsLiveData().observe(getViewLifecycleOwner(), new Observer<List<Event>>() {
            @Override
            public void onChanged(List<Event> eventList) {

                if(eventList != null) {
                    recentEventsView.setVisibility(View.VISIBLE);

                    eventsAdapter.setEventList(eventList);
                }else{
                    recentEventsView.setVisibility(View.GONE);
                }
            }
        });

        navHomeViewModel.getRecentWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writerList) {

                if(writerList != null) {
                    recentWritersView.setVisibility(View.VISIBLE);

                    recentWritersAdapter.setWriterList(writerList);
                }else{
                    recentWritersView.setVisibility(View.GONE);
                }
            }
        });

        navHomeViewModel.getRecentBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> bookList) {

                if(bookList != null) {
                    recentBooksView.setVisibility(View.VISIBLE);

                    recentBooksAdapter.setBookList(bookList);
                }else{
                    recentBooksView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Navigation.findNavController needs the fragment's view, so this is reached only from click
     * listeners set on views that exist. The bundle key must match what the destination reads for
     * its writer argument.
     */
    private void navigateToWriterDetail(Writer writer){

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("writer", writer);
        navController.navigate(R.id.action_global_writer_detail, bundle);
    }

    /**
     * Follows the same pattern as writer detail, passing the tapped book under the key "book".
     */
    private void navigateToBookDetail(Book book){

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        navController.navigate(R.id.action_global_book_detail, bundle);
    }

    /**
     * Follows the same pattern as writer detail, passing the tapped event under the key "event".
     */
    private void navigateToEventDetail(Event event){
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("event", event);
        navController.navigate(R.id.action_global_event_detail, bundle);
    }

    /**
     * Passes the view model's featured writers pagination result as it is at the moment of the
     * click, so it includes pages appended by scrolling on this screen.
     */
    private void navigateToFeatureWritersList() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("featuredWritersPaginationResult", navHomeViewModel.getFeaturedWritersPaginationResult());
        navController.navigate(R.id.action_navigation_home_to_featured_writers_list, bundle);
    }

    /**
     * Passes the recent events pagination result held by the view model under the key this
     * destination's bundle uses.
     */
    private void navigateToRecentEventsList() {

        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();

        bundle.putSerializable("recentEventsPaginationResult", navHomeViewModel.getRecentEventsPaginationResult());
        navController.navigate(R.id.action_navigation_home_to_recent_events_list, bundle);
    }

    /**
     * Passes the recent writers pagination result from the view model under its own key.
     */
    private void navigateToRecentWritersList() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("recentWritersPaginationResult", navHomeViewModel.getRecentWritersPaginationResult());
        navController.navigate(R.id.action_navigation_home_to_recent_writers_list, bundle);
    }

    /**
     * Passes the recent books pagination result from the view model under its own key.
     */
    private void navigateToRecentBooksList() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("recentBooksPaginationResult", navHomeViewModel.getRecentBooksPaginationResult());
        navController.navigate(R.id.action_navigation_home_to_recent_books_list, bundle);
    }

    /**
     * Runs on every start, not only when the view is created, so the hidden action bar and the
     * visible bottom navigation are reapplied each time this screen comes back. The casts require
     * the host activity to be MainActivity.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity)getActivity()).getSupportActionBar().hide();

        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
