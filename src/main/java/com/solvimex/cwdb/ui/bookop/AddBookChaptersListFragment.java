/*
 * Shows the chapters of a book during book creation. An options menu item adds a chapter, tapping
 * a row edits it, and a Finish button pops back to navigation_me. The Book comes in the "myBook"
 * argument and goes to a ViewModel scoped to this fragment. onCreateView binds the views, starts a
 * fetch and observes chaptersResultLiveData, passing each list to ChaptersAdapter. Because the
 * fetch starts in onCreateView, coming back from adding or editing a chapter loads the list again.
 */
package com.solvimex.cwdb.ui.bookop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.ChaptersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.chapter.Chapter;

import java.util.List;

public class AddBookChaptersListFragment extends Fragment {
    private Book myBook;

    private AddBookChaptersListViewModel addBookChaptersListViewModel;

    private RecyclerView chapterListRecyclerView;
    private ChaptersAdapter chapterListAdapter;

    private Button finishButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);

        myBook = (Book) getArguments().getSerializable("myBook");

        // Scoped to this fragment, so it outlives view recreation; setContext and setBook must
        // come before fetchChapters, which uses both apiService and the book.
        addBookChaptersListViewModel = new ViewModelProvider(this).get(AddBookChaptersListViewModel.class);
        addBookChaptersListViewModel.setContext(getContext());
        addBookChaptersListViewModel.setBook(myBook);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_add_chapter_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only item_add is handled here; any other id returns false whatever super returned.
        switch (item.getItemId()) {
            case R.id.item_add:
                addChapter();
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the layout of the edit chapters list; it must contain chapters_list_recycler_view
        // and finish_button.
        View view = inflater.inflate(R.layout.fragment_edit_book_chapters_list, container, false);

        chapterListRecyclerView = view.findViewById(R.id.chapters_list_recycler_view);
        finishButton = view.findViewById(R.id.finish_button);


        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_new_book);

        initView();
        // Starting the fetch before observing is fine: the result is set later on the main thread,
        // and LiveData gives the latest value to an observer that attaches afterwards.
        addBookChaptersListViewModel.fetchChapters();
        startObserver();

        return view;
    }

    private void initView() {
        chapterListAdapter = new ChaptersAdapter(getContext());
        // PREVENT_WHEN_EMPTY holds back scroll restoration until the list arrives, so the position
        // is kept even though the data loads asynchronously.
        chapterListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        chapterListRecyclerView.setAdapter(chapterListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        chapterListRecyclerView.setLayoutManager(layoutManager);

        chapterListAdapter.setItemOnClickListener(new ChaptersAdapter.ItemOnClickListener() {
            @Override
            public void onClick(Chapter chapter) {
                navigateToEditChapter(chapter);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToNavMe();
            }
        });
    }

    private void addChapter() {
        navigateToAddChapter();

    }

    private void startObserver(){
        addBookChaptersListViewModel.getChaptersResultLiveData().observe(getViewLifecycleOwner(), new Observer<List<Chapter>>() {
            @Override
            public void onChanged(List<Chapter> chapterList) {
                // Each new list from the ViewModel replaces the adapter's content in full.
                chapterListAdapter.setChapterList(chapterList);
            }
        });
    }

    private void navigateToAddChapter() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_global_add_chapter, bundle);
    }

    private void navigateToEditChapter(Chapter chapter) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myChapter", chapter);
        navController.navigate(R.id.action_global_edit_chapter, bundle);
    }

    private void navigateToNavMe() {
        NavController navController = Navigation.findNavController(getView());
        // Pops everything above navigation_me, which includes all the add-book screens, and keeps
        // navigation_me itself because inclusive is false.
        navController.popBackStack(R.id.navigation_me, false);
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
