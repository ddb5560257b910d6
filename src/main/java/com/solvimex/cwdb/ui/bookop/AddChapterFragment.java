/*
 * Form fragment that collects a title, subtitle and content for a new chapter of the book passed
 * in its arguments. Tapping the background hides the keyboard and clears focus and errors, and any
 * focus change in a field clears every error. Okay validates the three lengths against integer
 * resources, marks each invalid field, and sends the chapter through the view model only when all
 * pass. Both a successful add, observed through the view model's LiveData, and Cancel pop the back
 * stack past this destination.
 */
package com.solvimex.cwdb.ui.bookop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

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
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.chapter.Chapter;

/**
 * Form for adding a new chapter to myBook.
 */
public class AddChapterFragment extends Fragment {

    /**
     * Fragment-scoped view model; setContext in onCreate must precede addChapter.
     */
    private AddChapterViewModel addChapterViewModel;

    /**
     * Taken from the arguments key "myBook"; only its bid is used, as the target of the new
     * chapter.
     */
    private Book myBook;

    /**
     * Root layout whose clicks dismiss the keyboard and reset the form state.
     */
    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout titleTextInputLayout;
    private TextInputEditText titleTextInputEditText;
    private TextInputLayout subtitleTextInputLayout;
    private TextInputEditText subtitleTextInputEditText;
    private TextInputLayout contentTextInputLayout;
    private TextInputEditText contentTextInputEditText;
    private Button okayButton;
    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myBook = (Book) getArguments().getSerializable("myBook");

        addChapterViewModel = new ViewModelProvider(this).get(AddChapterViewModel.class);
        addChapterViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_add_chapter, container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);

        titleTextInputLayout = view.findViewById(R.id.title_text_input_layout);
        titleTextInputEditText = view.findViewById(R.id.title_text_input_edit_text);

        subtitleTextInputLayout = view.findViewById(R.id.subtitle_text_input_layout);
        subtitleTextInputEditText = view.findViewById(R.id.subtitle_text_input_edit_text);

        contentTextInputLayout = view.findViewById(R.id.content_text_input_layout);
        contentTextInputEditText = view.findViewById(R.id.content_text_input_edit_text);

        okayButton = view.findViewById(R.id.okay_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // set listeners
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // Fires on both gaining and losing focus and clears the errors of all three fields, so
        // errors vanish as soon as the user moves between fields.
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

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_chapter);

        startObserver();

        return view;
    }

    private void dismissKeyboard() {
        // Uses the fragment view's window token, so it requires the view to exist.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        titleTextInputLayout.setError(null);
        subtitleTextInputLayout.setError(null);
        contentTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        // Clearing focus on a layout clears it on its focused child field, which fires that
        // field's focus listener.
        titleTextInputLayout.clearFocus();
        subtitleTextInputLayout.clearFocus();
        contentTextInputLayout.clearFocus();
    }

    /**
     * Verify all the input.
     *
     * @return if all inputs are valid
     */
    private boolean validateForm(String title, String subtitle, String content) {
        // Every check runs even after one fails, so all invalid fields show their error at once.
        boolean everyThingIsFine = true;

        // The title is required: with small_max_length as L, an empty title fails, a title of
        // length L passes, and one of length L + 1 fails.
        if (title.isEmpty() || title.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            titleTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            everyThingIsFine = false;
        }

        // The subtitle may be empty and is only checked against small_max_length.
        if (subtitle.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            subtitleTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            everyThingIsFine = false;
        }

        // The content is required and uses the larger limit, large_max_length.
        if (content.isEmpty() || content.length() > getContext().getResources().getInteger(R.integer.large_max_length)) {
            contentTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            everyThingIsFine = false;
        }

        return everyThingIsFine;
    }

    private void onOkayBtnClicked() {
        dismissKeyboard();
        // When a field has focus, clearing it fires the focus listener and removes the errors from
        // the previous attempt, before validateForm sets new ones.
        clearFocusOfTextEdits();

        String title = titleTextInputEditText.getText().toString();
        String subtitle = subtitleTextInputEditText.getText().toString();
        String content = contentTextInputEditText.getText().toString();

        // The text is validated as typed, without trimming, so a title of only spaces counts as
        // non-empty.
        boolean everyThingIsFine = validateForm(title, subtitle, content);

        if (!everyThingIsFine)
            return;

        // Only the book's bid identifies the target book; the result arrives through the observer
        // set up in startObserver.
        addChapterViewModel.addChapter(myBook.getBid(), title, subtitle, content);
    }

    private void onCancelBtnClicked() {
        // Cancel leaves the same way a successful add does.
        popBackToEditBookChaptersList();
    }

    private void startObserver() {
        // Bound to the view lifecycle, so the pop only happens while the view exists.
        addChapterViewModel.getAddChapterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Chapter>() {
            @Override
            public void onChanged(Chapter chapter) {
                popBackToEditBookChaptersList();
            }
        });
    }

    private void popBackToEditBookChaptersList() {
        NavController navController = Navigation.findNavController(getView());
        // The inclusive flag pops the add_chapter destination itself, returning to whatever screen
        // opened it.
        navController.popBackStack(R.id.add_chapter, true);
    }

    @Override
    public void onStart() {
        // Every time the screen becomes visible, the action bar is shown and the bottom navigation
        // is hidden.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen loses the foreground, including when it is
        // popped.
        dismissKeyboard();
    }
}
