/*
 * Shows a form for editing one chapter's title, subtitle and content, and lets the user save it or
 * delete it. The chapter passed in the arguments supplies only the book and chapter ids; the text
 * shown comes from a fetch through EditChapterViewModel, whose three LiveData results this
 * fragment observes. Saving first validates the fields locally, then asks the ViewModel to send
 * the edit. A successful edit or delete pops this screen off the navigation stack, and so does
 * Cancel. Tapping the background or moving focus clears field errors.
 */
package com.solvimex.cwdb.ui.bookop;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.chapter.Chapter;

public class EditChapterFragment extends Fragment {

    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout titleTextInputLayout;
    private TextInputEditText titleTextInputEditText;
    private TextInputLayout subtitleTextInputLayout;
    private TextInputEditText subtitleTextInputEditText;
    private TextInputLayout contentTextInputLayout;
    private TextInputEditText contentTextInputEditText;
    private Button okayButton;
    private Button cancelButton;

    /**
     * Chapter taken from the "myChapter" argument; only its bid and cid are read here.
     */
    private Chapter myChapter;

    private EditChapterViewModel editChapterViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the delete item never appears.
        setHasOptionsMenu(true);

        // Get arguments
        myChapter = (Chapter) getArguments().getSerializable("myChapter");

        // Create ViewModel
        editChapterViewModel = new ViewModelProvider(this).get(EditChapterViewModel.class);
        // The ViewModel is scoped to this fragment and survives view recreation; setContext runs
        // on every onCreate, replacing the dialog and API service with ones bound to the current
        // context.
        editChapterViewModel.setContext(getContext());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_delete_chapter_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        // Returns true only for the delete item; any other item is reported as not handled.
        if(item.getItemId() == R.id.item_delete){
            showDeleteDialog();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_chapter, container, false);

        // find views
        wholePageConstraintLayout = rootView.findViewById(R.id.whole_page_constraint_layout);
        titleTextInputLayout = rootView.findViewById(R.id.title_text_input_layout);
        titleTextInputEditText = rootView.findViewById(R.id.title_text_input_edit_text);
        subtitleTextInputLayout = rootView.findViewById(R.id.subtitle_text_input_layout);
        subtitleTextInputEditText = rootView.findViewById(R.id.subtitle_text_input_edit_text);
        contentTextInputLayout = rootView.findViewById(R.id.content_text_input_layout);
        contentTextInputEditText = rootView.findViewById(R.id.content_text_input_edit_text);
        okayButton = rootView.findViewById(R.id.okay_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);

        // Listeners
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background ends editing: it hides the keyboard, removes focus and
                // drops any validation errors.
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // Any focus change on this field, gained or lost, clears the errors of all three fields,
        // not just this one.
        titleTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        subtitleTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        contentTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkayBtnClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_chapter);

        // Fetch chapter and start listeners for liveData. A recreated view (e.g. after a rotation)
        // keeps the user's restored input instead of fetching the server text again.
        if (savedInstanceState == null) {
            editChapterViewModel.fetchChapter(myChapter.getBid(), myChapter.getCid());
        }
        startObserver();
        
        return rootView;
    }

    /**
     * Uses the root view's window token, so getView() must be non-null; that holds between
     * onCreateView and onDestroyView, which covers onPause.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits(){
        titleTextInputLayout.setError(null);
        subtitleTextInputLayout.setError(null);
        contentTextInputLayout.setError(null);
    }

    /**
     * Clearing focus on each TextInputLayout container passes it down to its focused edit text.
     */
    private void clearFocusOfTextEdits(){
        titleTextInputLayout.clearFocus();
        subtitleTextInputLayout.clearFocus();
        contentTextInputLayout.clearFocus();
    }

    /**
     * The dialog can also be dismissed with back or an outside tap. Only the positive button
     * starts the delete, and the screen closes later only when the delete LiveData reports true.
     */
    private void showDeleteDialog(){

        AlertDialog.Builder deleteAlertDialogBuilder = new AlertDialog.Builder(getContext());

        deleteAlertDialogBuilder.setTitle(R.string.delete);
        deleteAlertDialogBuilder.setMessage(R.string.delete_alert);
        deleteAlertDialogBuilder.setCancelable(true);

        deleteAlertDialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteChapter();
            }
        });

        deleteAlertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog deleteAlertDialog = deleteAlertDialogBuilder.create();
        deleteAlertDialog.show();
    }

    private void deleteChapter(){
        editChapterViewModel.deleteChapter(myChapter.getBid(), myChapter.getCid());
    }

    /**
     * Checks all three fields without stopping at the first failure, so every bad field shows its
     * error at once. The limits come from integer resources: title 1 to small_max_length
     * characters, subtitle 0 to small_max_length, content 1 to large_max_length. For example, an
     * empty subtitle with a title of small_max_length+1 characters fails only the title.
     */
    private boolean validateForm(String title, String subtitle, String content){
        boolean valid = true;

        // Check title
        if (title.isEmpty() || title.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            titleTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            valid=false;
        }

        // Check subtitle
        if (subtitle.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            subtitleTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            valid=false;
        }

        // Check content
        if (content.isEmpty() || content.length() > getContext().getResources().getInteger(R.integer.large_max_length)) {
            contentTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            valid=false;
        }

        return valid;
    }

    private void onOkayBtnClicked(){
        dismissKeyboard();
        clearFocusOfTextEdits();

        // Text is taken as typed, without trimming, so a title of only spaces passes the empty
        // check.
        String title = titleTextInputEditText.getText().toString();
        String subtitle = subtitleTextInputEditText.getText().toString();
        String content = contentTextInputEditText.getText().toString();

        // Validate input
        Boolean valid = validateForm(title, subtitle, content);

        // On failure, the errors set by validateForm stay visible until focus changes or the
        // background is tapped.
        if(!valid){
            return;
        }

        // The screen stays open until the edit LiveData fires; a server error only shows a toast
        // and keeps the form as it is.
        editChapterViewModel.editChapter(myChapter.getBid(), myChapter.getCid(), title, subtitle, content);
    }

    private void onCancelBtnClicked(){
        popBackToEditBookChaptersList();
    }

    /**
     * Observers are tied to the view lifecycle owner, so they are removed with the view and added
     * once again by the next onCreateView.
     */
    private void startObserver(){
        editChapterViewModel.getChapterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Chapter>() {
            @Override
            public void onChanged(Chapter chapter) {
                // The fetched chapter fills the form once; it is then cleared so that a recreated
                // view does not get it again over the user's edits.
                if (chapter == null) {
                    return;
                }
                titleTextInputEditText.setText(chapter.getTitle());
                subtitleTextInputEditText.setText(chapter.getSubtitle());
                contentTextInputEditText.setText(chapter.getContent());
                editChapterViewModel.getChapterResultLiveData().setValue(null);
            }
        });

        // Fires with the chapter the server returns after a successful edit; its title is logged
        // and the screen closes.
        editChapterViewModel.getEditChapterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Chapter>() {
            @Override
            public void onChanged(Chapter chapter) {
                Log.e("getEditChapterResultLD", chapter.getTitle());
                popBackToEditBookChaptersList();
            }
        });

        // The ViewModel sets this only to true, and the check keeps any false value from closing
        // the screen.
        editChapterViewModel.getDeleteChapterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                if(result){
                    popBackToEditBookChaptersList();
                }
            }
        });
    }

    /**
     * Pops up to and including the edit_chapter destination, returning to the entry below it.
     */
    private void popBackToEditBookChaptersList(){
        NavController navController = Navigation.findNavController(getView());
        navController.popBackStack(R.id.edit_chapter, true);
    }

    @Override
    public void onStart() {
        // Shows the action bar, which carries the title and the delete item, and hides the bottom
        // navigation while this screen is started.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen pauses, for example when leaving after save or
        // cancel.
        dismissKeyboard();
    }
}
