/*
 * Lets the user edit a book's name, types, year and summary, sends the change to the server, and
 * returns to the edit-book preview. onCreate reads the Book passed under "myBook" and creates a
 * fragment-scoped EditBookBasicInfoViewModel. onCreateView binds the views, fills them from that
 * book and starts two observers. Types are not typed in; they are chosen on a separate screen
 * reached through the edit-types button, and the result comes back through the saved-state handle
 * of this back-stack entry. The Okay button checks every field, only a valid form reaches
 * editMyBook, and the ViewModel's LiveData then triggers the pop back.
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
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.util.VerifyTool;

public class EditBookBasicInfoFragment extends Fragment {
  private EditBookBasicInfoViewModel editBookBasicInfoViewModel;
  private ConstraintLayout wholePageConstraintLayout;
  private TextInputLayout nameTextInputLayout;
  private TextInputEditText nameTextInputEditText;
  private Button editTypesButton;
  private TextInputLayout typesTextInputLayout;
  private TextInputEditText typesTextInputEditText;
  private TextInputLayout yearTextInputLayout;
  private TextInputEditText yearTextInputEditText;
  private TextInputLayout summaryTextInputLayout;
  private TextInputEditText summaryTextInputEditText;
  private Button okayButton;


  /**
   * Book being edited. Its bid, authors and cover URL are sent back unchanged; only the four form
   * fields are replaced.
   */
  private Book myBook;
  /**
   * Types as the numeric-coded string that TypeListManager turns into display text. This string,
   * not the types text field, is what gets validated and submitted, and it is replaced whenever
   * the select-types screen returns a value.
   */
  private String selectedBookTypesStr;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Get book from arguments.
    myBook = (Book)getArguments().getSerializable("myBook");
    // Scoped to this fragment, so the ViewModel and its pending request survive view recreation
    // but end when the fragment is removed.
    editBookBasicInfoViewModel = new ViewModelProvider(this).get(EditBookBasicInfoViewModel.class);
    // Must run before any editMyBook call, because setContext creates the API service and the
    // progress dialog that the ViewModel uses.
    editBookBasicInfoViewModel.setContext(getContext());
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_book_basic_info, container, false);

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
    okayButton = view.findViewById(R.id.okay_button);


    // Tapping the page background closes the keyboard and leaves no field focused or showing an
    // error.
    wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissKeyboard();
        clearFocusOfTextEdits();
        clearErrorOfTextEdits();
      }
    });

    // Fires both on gaining and on losing focus, since hasFocus is ignored, and clears the errors
    // of all four fields, not only this one.
    nameTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        clearErrorOfTextEdits();
      }
    });

    // The types field has no focus listener; types are changed only through this button.
    editTypesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        navigateToSelectBookTypes();
      }
    });

    yearTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        clearErrorOfTextEdits();
      }
    });

    summaryTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        clearErrorOfTextEdits();
      }
    });

    okayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOkayBtnClicked();
      }
    });


    // Set ActivityBar.
    ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.edit_book);

    // initView runs before the observers start, so a types string already returned from the
    // select-types screen is delivered afterwards and overwrites the one copied from the book.
    initView();
    startObserver();

    return view;
  }



  /* ===== Method of initialize view. ===== */
  private void initView() {
    nameTextInputEditText.setText(myBook.getName());
    selectedBookTypesStr = myBook.getTypes();
    typesTextInputEditText.setText(
        TypeListManager.convertBookTypesFromNumsToString(selectedBookTypesStr));
    yearTextInputEditText.setText(myBook.getYear());
    summaryTextInputEditText.setText(myBook.getSummary());
  }



  /* ===== Methods of process UI. ===== */
  private void dismissKeyboard() {
    InputMethodManager imm =((InputMethodManager)getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE));
    // Takes the window token from the fragment's root view, so the view must exist when this runs;
    // onPause also calls it.
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }


  private void clearErrorOfTextEdits() {
    nameTextInputLayout.setError(null);
    typesTextInputLayout.setError(null);
    yearTextInputLayout.setError(null);
    summaryTextInputLayout.setError(null);
  }


  private void clearFocusOfTextEdits() {
    nameTextInputLayout.clearFocus();
    typesTextInputLayout.clearFocus();
    yearTextInputLayout.clearFocus();
    summaryTextInputLayout.clearFocus();
  }


  /**
   * Runs every check instead of stopping at the first failure, so each invalid field shows its
   * error at once. For example, an empty name and an empty types string mark both fields and
   * return false.
   */
  private boolean validateForm(String name, String year, String summary) {
    boolean validationResult = true;

    // The name must be non-empty and no longer than the small_max_length integer resource; the
    // summary check below uses the middle_max_length limit instead.
    if (name.isEmpty() ||
        name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
      validationResult = false;
      nameTextInputLayout.setError(
          getContext().getResources().getString(R.string.invalid_input));
    }

    // Checks the stored types string, because the types field only shows a converted form of it.
    if (selectedBookTypesStr.isEmpty()) {
      validationResult = false;
      typesTextInputLayout.setError(
          getContext().getResources().getString(R.string.invalid_input));
    }

    // The year rules live in VerifyTool.validateYear, which receives the raw text of the field.
    if (!VerifyTool.validateYear(year)) {
      validationResult = false;
      yearTextInputLayout.setError(
          getContext().getResources().getString(R.string.invalid_input));
    }

    if (summary.isEmpty() ||
        summary.length() > getContext().getResources().getInteger(R.integer.middle_max_length)) {
      validationResult = false;
      summaryTextInputLayout.setError(
          getContext().getResources().getString(R.string.invalid_input));
    }

    return validationResult;
  }



  /* ===== Method of request book info edit and navigate back. ===== */
  private void onOkayBtnClicked() {
    dismissKeyboard();
    clearFocusOfTextEdits();

    String name = nameTextInputEditText.getText().toString();
    String types = selectedBookTypesStr;
    String year = yearTextInputEditText.getText().toString();
    String summary = summaryTextInputEditText.getText().toString();

    // On failure, the errors set by validateForm stay visible until a field focus change or a
    // background tap clears them.
    if (!validateForm(name, year, summary)) {return;}

    // Authors and cover URL come from the original book, so this screen cannot change them. The
    // outcome arrives later through getEditBookLiveData.
    editBookBasicInfoViewModel.editMyBook(
        myBook.getBid(), name, myBook.getAuthors(), types, year, summary, myBook.getCoverUrl());

  }


  /**
   * Both observers use the view lifecycle, so they are removed when the view is destroyed and
   * added again by the next onCreateView.
   */
  private void startObserver() {
    editBookBasicInfoViewModel.getEditBookLiveData().observe(
        getViewLifecycleOwner(), new Observer<Book>() {
      @Override
      public void onChanged(Book book) {
        // Runs only when the ViewModel posts the edited book, which it does only on a success
        // response.
        popBackToEditBookPreview();
      }
    });

    // Set callback to receive EDIT_TYPES_STRING after selecting book types.
    NavHostFragment.findNavController(EditBookBasicInfoFragment.this)
        .getCurrentBackStackEntry()
        .getSavedStateHandle()
        .<String>getLiveData("EDIT_TYPES_STRING")
        .observe(getViewLifecycleOwner(), new Observer<String>() {
          @Override
          public void onChanged(String s) {
            // Keeps the raw string for submission and shows its converted text.
            selectedBookTypesStr = s;
            typesTextInputEditText.setText(TypeListManager.convertBookTypesFromNumsToString(
                selectedBookTypesStr));
          }
        });
  }


  private void navigateToSelectBookTypes() {
    NavController navController = Navigation.findNavController(getView());
    Bundle bundle = new Bundle();
    // Passes the current selection under "types" so the select-types screen can start from it.
    bundle.putSerializable("types", selectedBookTypesStr);
    navController.navigate(R.id.action_global_select_book_types, bundle);
  }


  private void popBackToEditBookPreview() {
    NavController navController = Navigation.findNavController(getView());
    // Pops everything above the edit-book preview and keeps the preview itself on the stack,
    // because inclusive is false.
    navController.popBackStack(R.id.edit_book_preview, false);
  }


  private void popBackToPrevious() {
    NavController navController = Navigation.findNavController(getView());
    // Removes this screen itself from the back stack, because inclusive is true, returning to
    // whatever lies below it.
    navController.popBackStack(R.id.edit_book_basic_info, true);
  }


  @Override
  public void onStart() {
    // Runs each time the fragment becomes visible, so coming back from the select-types screen
    // shows the action bar and hides bottom navigation again.
    super.onStart();
    ((MainActivity)getActivity()).getSupportActionBar().show();
    ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard whenever the fragment pauses, for example when navigating to another
    // screen.
    dismissKeyboard();
  }
}
