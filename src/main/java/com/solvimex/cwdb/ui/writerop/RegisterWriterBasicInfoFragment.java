/*
 * First step of writer registration: it collects name, affiliation, position and summary, and it
 * gets the writer types from a separate selection screen. The chosen types are kept as a numeric
 * string in selectedWriterTypesStr, which defaults to "1" and is shown in readable form through
 * TypeListManager. The selection screen receives the current string as the "types" argument, and
 * the new string comes back through this fragment's back stack SavedStateHandle under
 * "EDIT_TYPES_STRING", which startObserver watches. On Next, validateForm marks each bad field,
 * and only a fully valid form builds a Writer and moves on to the profile photo step.
 */
package com.solvimex.cwdb.ui.writerop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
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
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TypeListManager;

public class RegisterWriterBasicInfoFragment extends Fragment {

    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout nameTextInputLayout;
    private TextInputEditText nameTextInputEditText;
    private Button editTypesButton;
    private TextInputLayout typesTextInputLayout;
    private TextInputEditText typesTextInputEditText;
    private TextInputLayout affiliationTextInputLayout;
    private TextInputEditText affiliationTextInputEditText;
    private TextInputLayout positionTextInputLayout;
    private TextInputEditText positionTextInputEditText;
    private TextInputLayout summaryTextInputLayout;
    private TextInputEditText summaryTextInputEditText;
    private Button nextButton;
    /**
     * The numeric form of the chosen writer types; it is validated, passed to the types screen and
     * stored in the Writer, while the types field only displays its converted text.
     */
    private String selectedWriterTypesStr;

    public RegisterWriterBasicInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate rather than onCreateView, so recreating the view after a return from the
        // types screen does not reset the choice to the default.
        selectedWriterTypesStr = "1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_writer_basic_info, container, false);

        // Find each widget
        wholePageConstraintLayout = v.findViewById(R.id.whole_page_constraint_layout);
        nameTextInputLayout = v.findViewById(R.id.name_text_input_layout);
        nameTextInputEditText = v.findViewById(R.id.name_text_input_edit_text);
        editTypesButton = v.findViewById(R.id.edit_types_button);
        typesTextInputLayout = v.findViewById(R.id.types_text_input_layout);
        typesTextInputEditText = v.findViewById(R.id.types_text_input_edit_text);
        affiliationTextInputLayout = v.findViewById(R.id.affiliation_text_input_layout);
        affiliationTextInputEditText = v.findViewById(R.id.affiliation_text_input_edit_text);
        positionTextInputLayout = v.findViewById(R.id.position_text_input_layout);
        positionTextInputEditText = v.findViewById(R.id.position_text_input_edit_text);
        summaryTextInputLayout = v.findViewById(R.id.summary_text_input_layout);
        summaryTextInputEditText = v.findViewById(R.id.summary_text_input_edit_text);
        nextButton = v.findViewById(R.id.next_button);

        /*
         * When press blank area of this page(wholePageConstraintLayout), the keyboard
         * is dismissed, and the focus and errors of all TextEdits are cleared.
         * */
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the page background hides the keyboard, drops focus and clears the
                // validation errors from the last Next press.
                dismissKeyboard();

                clearFocusOfTextEdits();

                clearErrorOfTextEdits();
            }
        });

        /*
         * When the focus of nameTextInputEditText changes, the errors of all TextEdits
         * are cleared.
         * */
        nameTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears the errors on all five fields, not only this one, whenever name gains or
                // loses focus.
                clearErrorOfTextEdits();
            }
        });

        editTypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the type selector with the current selection; the result arrives through
                // startObserver.
                navigateToRegisterWriterSelectTypes();
            }
        });

        // Initialize the default value of typesTextInputEditText
        typesTextInputEditText.setText(TypeListManager.convertWriterTypesFromNumsToString(selectedWriterTypesStr));

        /*
         * When the focus of summaryTextInputEditText changes, the errors of all TextEdits
         * are cleared.
         * */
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

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.register_writer);

        // Must run after the views are found, because the observer writes to
        // typesTextInputEditText and is bound to getViewLifecycleOwner, which exists only once a
        // view is being created.
        startObserver();

        return v;
    }

    /**
     * Uses the fragment view's window token, so it needs getView() to be non-null; onPause also
     * calls it, so the keyboard closes when leaving the page.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * validateForm reports problems as errors on these layouts, so clearing them here removes
     * every message it set.
     */
    private void clearErrorOfTextEdits() {
        nameTextInputLayout.setError(null);
        typesTextInputLayout.setError(null);
        affiliationTextInputLayout.setError(null);
        positionTextInputLayout.setError(null);
        summaryTextInputLayout.setError(null);
    }

    /**
     * Clears focus on the layouts, so whichever child edit text holds focus gives it up.
     */
    private void clearFocusOfTextEdits() {
        nameTextInputLayout.clearFocus();
        typesTextInputLayout.clearFocus();
        affiliationTextInputLayout.clearFocus();
        positionTextInputLayout.clearFocus();
        summaryTextInputLayout.clearFocus();
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show errors
     * at once. Name and summary are required, while affiliation and position may be empty. Name,
     * affiliation and position are capped by small_max_length, and summary by middle_max_length.
     * For example, an empty name with a valid summary marks only the name field and returns false.
     */
    private boolean validateForm(String name, String affiliation, String position, String summary) {
        boolean formInputIsValid = true;

        if (name.isEmpty() || name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            nameTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

            formInputIsValid = false;
        }
        // Types come from the field rather than a parameter, and only an empty string is rejected.
        if (selectedWriterTypesStr.isEmpty()) {
            typesTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

            formInputIsValid = false;
        }
        if (affiliation.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            affiliationTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

            formInputIsValid = false;
        }
        if (position.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            positionTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

            formInputIsValid = false;
        }
        if (summary.isEmpty() || summary.length() > getContext().getResources().getInteger(R.integer.middle_max_length)) {
            summaryTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));

            formInputIsValid = false;
        }

        return formInputIsValid;
    }

    private void onNextBtnClicked() {
        // Hiding the keyboard and dropping focus first lets the user see the error markers that
        // validation sets.
        dismissKeyboard();

        clearFocusOfTextEdits();

        String name = nameTextInputEditText.getText().toString();
        // The numeric string is stored, not the display text shown in the types field.
        String types = selectedWriterTypesStr;
        String affiliation = affiliationTextInputEditText.getText().toString();
        String position = positionTextInputEditText.getText().toString();
        String summary = summaryTextInputEditText.getText().toString();

        if (!validateForm(name, affiliation, position, summary)) {
            return;
        }

        // Only these five fields are filled here; the avatar URL is added in the finish step.
        Writer myWriter = new Writer(name, types, affiliation, position, summary);

        navigateToRegisterWriterProfilePhoto(myWriter);
    }

    private void startObserver() {
        // This is the entry for this fragment itself; a value placed under "EDIT_TYPES_STRING" in
        // its SavedStateHandle is delivered here.
        NavBackStackEntry navBackStackEntry = NavHostFragment.findNavController(this).getCurrentBackStackEntry();

        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();

        LiveData<String> liveData = savedStateHandle.getLiveData("EDIT_TYPES_STRING");

        // Because the observer is bound to the view lifecycle, it is removed when the view is
        // destroyed and added again on the next onCreateView. A newly added LiveData observer
        // receives the latest stored value, so a returned selection overwrites both the field and
        // selectedWriterTypesStr.
        liveData.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String newSelectedWriterTypesStr) {
                selectedWriterTypesStr = newSelectedWriterTypesStr;
                typesTextInputEditText.setText(TypeListManager.convertWriterTypesFromNumsToString(selectedWriterTypesStr));
            }
        });
    }

    private void navigateToRegisterWriterSelectTypes() {
        NavController navController = Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        // The current numeric string is passed under the key "types".
        bundle.putSerializable("types", selectedWriterTypesStr);

        navController.navigate(R.id.action_global_select_writer_types, bundle);
    }

    private void navigateToRegisterWriterProfilePhoto(Writer myWriter) {
        NavController navController = Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        // The partly filled Writer travels as a Serializable under "myWriter", the key that
        // RegisterWriterFinishFragment also reads.
        bundle.putSerializable("myWriter", myWriter);

        navController.navigate(R.id.action_register_writer_basic_info_to_register_writer_profile_photo, bundle);
    }

    @Override
    public void onStart() {
        // While this page is visible, the action bar is shown and the bottom navigation is hidden.
        super.onStart();

        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        dismissKeyboard();
    }
}
