/*
 * First step of adding a book: it collects a name, types, a year and a summary for the writer
 * passed in the arguments, checks them, and moves on to the profile photo step with a new Book.
 * The book types are kept as the string selectedBookTypesStr rather than read back from the text
 * field. Editing them opens the type selection page with that string, and the new value comes back
 * through this fragment's back stack SavedStateHandle under "EDIT_TYPES_STRING". Tapping the
 * background or changing focus clears all errors. The Next button navigates only when every check
 * passes.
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
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.util.VerifyTool;

public class AddBookBasicInfoFragment extends Fragment {
    /**
     * Read from the "myWriter" argument; its wid and name are copied into the Book built when Next
     * is pressed.
     */
    private Writer myWriter;

    private ConstraintLayout wholePageConstraintLayout;

    private TextInputLayout nameTextInputLayout;
    private TextInputEditText nameTextInputEditText;

    private Button editTypesButton;
    private TextInputLayout typesTextInputLayout;
    private TextInputEditText typesTextInputEditText;
    /**
     * The types the user selected, in the form returned by the selection page; this string, not
     * the text shown in typesTextInputEditText, is what gets validated and goes into the Book.
     */
    private String selectedBookTypesStr;

    private TextInputLayout yearTextInputLayout;
    private TextInputEditText yearTextInputEditText;

    private TextInputLayout summaryTextInputLayout;
    private TextInputEditText summaryTextInputEditText;

    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myWriter = (Writer) getArguments().getSerializable("myWriter");
        // Set in onCreate rather than onCreateView, so recreating the view after returning from
        // type selection does not reset the user's choice back to "1".
        selectedBookTypesStr = "1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_book_basic_info, container, false);

        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        nameTextInputLayout = view.findViewById(R.id.name_text_input_layout);
        nameTextInputEditText = view.findViewById(R.id.name_text_input_edit_text);
        editTypesButton = view.findViewById(R.id.edit_types_button);
        typesTextInputLayout = view.findViewById(R.id.types_text_input_layout);
        typesTextInputEditText = view.findViewById(R.id.types_text_input_edit_text);
        yearTextInputLayout = view.findViewById(R.id.year_text_input_layout);
        yearTextInputEditText = view.findViewById(R.id.year_text_input_edit_text);
        summaryTextInputLayout = view.findViewById(R.id.summary_text_input_layout);
        summaryTextInputEditText = view.findViewById(R.id.summary_text_input_edit_text);
        nextButton = view.findViewById(R.id.next_button);

        // Tapping outside the fields hides the keyboard, drops focus and clears every error
        // message.
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });

        // Fires on both gaining and losing focus, and clears the errors of all four fields, not
        // only this one's.
        nameTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        editTypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToSelectBookTypes();
            }
        });
        // Shows the current selection each time the view is built; if a newer value is stored, the
        // observer from startObserver overwrites it.
        typesTextInputEditText.setText(TypeListManager.convertBookTypesFromNumsToString(selectedBookTypesStr));


        yearTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        summaryTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOfTextEdits();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_new_book);

        // Must run after the views are bound, because the callback writes to
        // typesTextInputEditText and uses getViewLifecycleOwner, which is only valid once
        // onCreateView has started.
        startObserver();

        return view;
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view to find the window token, so it works whichever field had
        // the keyboard.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits(){
        nameTextInputLayout.setError(null);
        typesTextInputLayout.setError(null);
        yearTextInputLayout.setError(null);
        summaryTextInputLayout.setError(null);
    }

    /**
     * Clears focus on the layouts; any of them that holds focus gives it up, which includes the
     * edit text inside it.
     */
    private void clearFocusOfTextEdits() {
        nameTextInputLayout.clearFocus();
        typesTextInputLayout.clearFocus();
        yearTextInputLayout.clearFocus();
        summaryTextInputLayout.clearFocus();
    }

    /**
     * Checks every field without stopping at the first failure, so all bad fields are marked at
     * once. For example, an empty name together with a summary longer than middle_max_length sets
     * both errors and returns false.
     */
    private boolean validateForm(String name, String year, String summary) {
        boolean result = true;

        // A valid name has between one and small_max_length characters, both ends included.
        if(name.isEmpty() || name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            nameTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            result = false;
        }

        // Only emptiness is checked here; which types are valid is up to the selection page.
        if(selectedBookTypesStr.isEmpty()){
            typesTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            result = false;
        }

        // The rule for the year belongs to VerifyTool.validateYear; this method only reports its
        // result.
        if(!VerifyTool.validateYear(year)){
            yearTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            result = false;
        }

        if(summary.isEmpty() || summary.length() > getContext().getResources().getInteger(R.integer.middle_max_length)){
            summaryTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            result = false;
        }

        return result;
    }

    private void onNextBtnClicked() {
        dismissKeyboard();
        clearFocusOfTextEdits();

        String name = nameTextInputEditText.getText().toString();
        String types = selectedBookTypesStr;
        String year = yearTextInputEditText.getText().toString();
        String summary = summaryTextInputEditText.getText().toString();

        // On failure the errors set by validateForm stay visible until the next tap on the
        // background or the next focus change.
        if(!validateForm(name, year, summary)){
            return;
        }

        int wid = myWriter.getWid();
        String writerName = myWriter.getName();

        // types is the stored type string, so the Book holds what the selection page returned.
        Book myBook = new Book(wid, name, writerName, types, year, summary);
        navigateToAddBookProfilePhoto(myBook);
    }

    private void startObserver(){
        NavController navController = NavHostFragment.findNavController(this);

        NavBackStackEntry navBackStackEntry = navController.getCurrentBackStackEntry();

        // The handle belongs to this fragment's current back stack entry, so the selection page
        // has to write "EDIT_TYPES_STRING" into this entry for the value to arrive.
        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();

        // Receive the book types chosen on the type selection page
        savedStateHandle.<String>getLiveData("EDIT_TYPES_STRING")
                .observe(getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public void onChanged(String bookTypesStr) {
                        // The stored value stays in the handle, so this also fires every time the
                        // view is recreated, reapplying the last chosen types.
                        selectedBookTypesStr = bookTypesStr;
                        typesTextInputEditText.setText(TypeListManager.convertBookTypesFromNumsToString(selectedBookTypesStr));
                    }
                });


    }

    //Navigate
    private void navigateToSelectBookTypes() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // Passes the current selection as "types" so the selection page can start from what is
        // already chosen.
        bundle.putSerializable("types", selectedBookTypesStr);
        navController.navigate(R.id.action_global_select_book_types, bundle);
    }

    private void navigateToAddBookProfilePhoto(Book myBook){
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The next step reads the Book from "myBook"; it must be Serializable to go into the
        // bundle.
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_add_book_basic_info_to_add_book_profile_photo, bundle);
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible: the action bar is shown and the bottom
        // navigation is hidden for this flow.
        super.onStart();

        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard when the user leaves the page, for example on navigation.
        dismissKeyboard();
    }
}
