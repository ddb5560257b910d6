/*
 * Shows the chapters of the book passed in the "book" argument as a vertical list, and opens a
 * chapter's detail screen on a tap. onCreate reads the book and starts the fetch in a
 * ChaptersListViewModel scoped to this fragment. onCreateView builds the list and observes the
 * view model's chapter LiveData, which feeds the adapter. Because the fetch sits in onCreate, a
 * view rebuilt for the same fragment reuses the last list instead of fetching again.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.ChaptersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.chapter.Chapter;

import java.util.List;

public class ChaptersListFragment extends Fragment {
    private RecyclerView chapterListRecyclerView;
    private ChaptersAdapter chapterListAdapter;

    private Book book;

    private ChaptersListViewModel chaptersListViewModel;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_list_chapters, container, false);

        chapterListRecyclerView = root.findViewById(R.id.chapters_list_recycler_view);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(book.getName());

        initView();
        startObserver();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs once per fragment instance, while onCreateView runs each time the view is
        // rebuilt, so the argument is read and the fetch started only once.
        book = (Book) getArguments().getSerializable("book");

        chaptersListViewModel = new ViewModelProvider(this).get(ChaptersListViewModel.class);
        chaptersListViewModel.setContext(getContext());
        chaptersListViewModel.setBook(book);

        chaptersListViewModel.fetchChapters();
    }

    private void initView() {
        chapterListAdapter = new ChaptersAdapter(getContext());
        // Holds back restoring the saved scroll position until the adapter has chapters, so a
        // rebuilt view returns to its place once the list arrives.
        chapterListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        chapterListRecyclerView.setAdapter(chapterListAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        chapterListRecyclerView.setLayoutManager(linearLayoutManager);
        chapterListAdapter.setItemOnClickListener((Chapter chapter) -> {
            navigateToChapterDetail(chapter);
        });
    }

    private void startObserver() {
        // Bound to the view's lifecycle, so the observer goes away with the view; LiveData keeps
        // the last list, so a rebuilt view receives it again at once.
        chaptersListViewModel.getChaptersResultLiveData().observe(getViewLifecycleOwner(), new Observer<List<Chapter>>() {
            @Override
            public void onChanged(List<Chapter> chapters) {
                chapterListAdapter.setChapterList(chapters);
            }
        });
    }

    private void navigateToChapterDetail(Chapter chapter) {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("chapter", chapter);
        // The chapter travels as a Serializable under the key "chapter".
        navController.navigate(R.id.action_chapter_list_to_chapter_detail, bundle);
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
