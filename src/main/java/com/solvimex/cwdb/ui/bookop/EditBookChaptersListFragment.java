/*
 * Shows the chapter list of the book passed under "myBook" and lets the user open a chapter for
 * editing or add a new one. onCreate hands the book and context to a fragment-scoped ViewModel.
 * Each onCreateView sets the title to the book name, builds the RecyclerView, asks the ViewModel
 * to fetch chapters and observes the resulting list. Item taps, the add menu item and the finish
 * button each lead to a navigation call: edit chapter, add chapter, or back to the edit-book
 * preview.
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
import com.solvimex.cwdb.adapter.ChaptersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.chapter.Chapter;

import java.util.List;

public class EditBookChaptersListFragment extends Fragment {
  private EditBookChaptersListViewModel editBookChaptersListViewModel;
  private RecyclerView chapterListRecyclerView;
  private ChaptersAdapter chapterListAdapter;
  private Button finishButton;


  private Book myBook;



  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed for onCreateOptionsMenu to be called, so that the add item appears in the action bar.
    setHasOptionsMenu(true);
    // Get book from arguments.
    myBook = (Book)getArguments().getSerializable("myBook");
    editBookChaptersListViewModel = new ViewModelProvider(this)
        .get(EditBookChaptersListViewModel.class);
    // setContext and setBook must both run before fetchChapters, which uses the dialog, the API
    // service and the book's bid.
    editBookChaptersListViewModel.setContext(getContext());
    editBookChaptersListViewModel.setBook(myBook);
  }


  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_add_chapter_menu, menu);
  }


  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    super.onOptionsItemSelected(item);

    int itemId = item.getItemId();
    // Only the add item is handled here; every other item returns false.
    if (itemId == R.id.item_add) {
      addChapter();

      return true;
    } else {
      return  false;
    }
  }


  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_book_chapters_list, container, false);

    chapterListRecyclerView = view.findViewById(R.id.chapters_list_recycler_view);
    finishButton = view.findViewById(R.id.finish_button);



    // Set ActivityBar.
    ((MainActivity)getActivity()).getSupportActionBar().setTitle(myBook.getName());

    initView();
    // Fetches on every view creation, so the list is reloaded when coming back from the
    // add-chapter or edit-chapter screen.
    editBookChaptersListViewModel.fetchChapters();
    // The reply is delivered later on the main thread, so observing after starting the fetch still
    // receives it. The LiveData also keeps the last list for a recreated view.
    startObserver();

    return view;
  }



  /* ===== Methods of initialize UI. ===== */
  private void initView() {
    // RecyclerView 初始化。
    chapterListAdapter = new ChaptersAdapter(getContext());
    // Defers restoring the scroll position until the adapter holds items, since the chapters
    // arrive only after the fetch completes.
    chapterListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.
        PREVENT_WHEN_EMPTY);
    chapterListRecyclerView.setAdapter(chapterListAdapter);
    // RecyclerView item 排版方式设定。由上而下 RecyclerView 排列。
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
        LinearLayoutManager.VERTICAL, false);
    chapterListRecyclerView.setLayoutManager(layoutManager);

    chapterListAdapter.setItemOnClickListener((chapter) -> {
      // Navigate to the fragment of edit chapter.
      navigateToEditChapter(chapter);
    });

    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popBackToEditBookPreview();
      }
    });
  }


  private void addChapter() {
    navigateToAddChapter();
  }



  /* ===== Methods of receive data change from live data. ===== */
  private void startObserver() {
    editBookChaptersListViewModel.getChaptersResultLiveData().observe(
        getViewLifecycleOwner(), new Observer<List<Chapter>>() {
      @Override
      public void onChanged(List<Chapter> chapters) {
        // Replaces the adapter's contents with the latest fetched chapters.
        chapterListAdapter.setChapterList(chapters);
      }
    });
  }



  /* ===== Methods of navigate fragment. ===== */
  private void navigateToAddChapter() {
    NavController navController = Navigation.findNavController(getView());
    Bundle bundle = new Bundle();
    // The add-chapter screen receives the whole book under "myBook".
    bundle.putSerializable("myBook", myBook);

    // 跳转到 AddChapter Fragment。
    navController.navigate(R.id.action_global_add_chapter, bundle);
  }

  private void navigateToEditChapter(Chapter myChapter) {
    NavController navController = Navigation.findNavController(getView());
    Bundle bundle = new Bundle();
    // The edit-chapter screen receives only the chapter, under "myChapter".
    bundle.putSerializable("myChapter", myChapter);

    // 跳转到 EditChapter Fragment。
    navController.navigate(R.id.action_global_edit_chapter, bundle);
  }


  private void popBackToEditBookPreview() {
    NavController navController = Navigation.findNavController(getView());
    // Keeps the edit-book preview on the stack and removes everything above it, this list
    // included.
    navController.popBackStack(R.id.edit_book_preview, false);
  }

  private void popBackToPrevious() {
    NavController navController = Navigation.findNavController(getView());
    // Removes only this screen, itself included.
    navController.popBackStack(R.id.edit_book_chapters_list, true);
  }


  @Override
  public void onStart() {
    // Reapplied on each start, so the action bar is visible and bottom navigation hidden after
    // returning from a chapter screen.
    super.onStart();
    ((MainActivity)getActivity()).getSupportActionBar().show();
    ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
