/*
 * Edits a writer's basic profile fields. onCreate takes the Writer passed under "myWriter" and
 * gets the view model. onCreateView binds the form, fills it from that writer and then starts the
 * observers. Writer types are kept in selectedWriterTypesStr in coded form and are picked on a
 * separate screen, which hands its result back through this destination's SavedStateHandle; the
 * types box only shows the converted text. OK validates the form and sends every field to
 * EditWriterBasicInfoViewModel. When the view model publishes the edited writer, the stack pops
 * back to the writer preview.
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModelProvider;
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

public class EditWriterBasicInfoFragment extends Fragment {

    /**
     * before onCreate
     */
    private Writer myWriter;

    /**
     * onCreate
     */
    private EditWriterBasicInfoViewModel editWriterBasicInfoViewModel;

    /**
     * View
     */
    private ConstraintLayout wholePageConstraintLayout;
    private TextInputLayout nameTextInputLayout;
    private TextInputEditText nameTextInputEditText;
    // * 多选编剧类型的dialog
    private Button editTypesButton;
    /**
     * The types layout and box only display converted type names. The value used for validation
     * and saving is selectedWriterTypesStr.
     */
    private TextInputLayout typesTextInputLayout;
    private TextInputEditText typesTextInputEditText;

    private TextInputLayout affiliationTextInputLayout;
    private TextInputEditText affiliationTextInputEditText;
    private TextInputLayout positionTextInputLayout;
    private TextInputEditText positionTextInputEditText;
    private TextInputLayout summaryTextInputLayout;
    private TextInputEditText summaryTextInputEditText;
    private Button okayButton;

    /**
     * 存储选中的编剧类型
     */
    private String selectedWriterTypesStr;

    public EditWriterBasicInfoFragment() {
        super();
    }

    /**
     * 获取传递到这个fragment的实参，初始化view model
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The writer must be in the arguments under "myWriter". Besides prefilling the form, it
        // supplies the id and the avatar, video and thumbnail URLs, which onOkayBtnClicked sends
        // back unchanged.
        myWriter = (Writer) getArguments().getSerializable("myWriter");
        // The provider is scoped to this fragment, so the same view model outlives view
        // recreation. setContext is still called on every onCreate because the view model builds
        // its API service and progress dialog from the context it is given.
        editWriterBasicInfoViewModel = new ViewModelProvider(this).get(EditWriterBasicInfoViewModel.class);
        editWriterBasicInfoViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_writer_basic_info, container, false);
        wholePageConstraintLayout = view.findViewById(R.id.whole_page_constraint_layout);
        nameTextInputLayout = view.findViewById(R.id.name_text_input_layout);
        nameTextInputEditText = view.findViewById(R.id.name_text_input_edit_text);
        editTypesButton = view.findViewById(R.id.edit_types_button);
        typesTextInputLayout = view.findViewById(R.id.types_text_input_layout);
        typesTextInputEditText = view.findViewById(R.id.types_text_input_edit_text);
        affiliationTextInputLayout = view.findViewById(R.id.affiliation_text_input_layout);
        affiliationTextInputEditText = view.findViewById(R.id.affiliation_text_input_edit_text);
        positionTextInputLayout = view.findViewById(R.id.position_text_input_layout);
        positionTextInputEditText = view.findViewById(R.id.position_text_input_edit_text);
        summaryTextInputLayout = view.findViewById(R.id.summary_text_input_layout);
        summaryTextInputEditText = view.findViewById(R.id.summary_text_input_edit_text);
        okayButton = view.findViewById(R.id.okay_button);

        // 设置点击后关闭键盘的操作
        wholePageConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping empty page space hides the keyboard, removes focus from the fields and
                // wipes every error message.
                dismissKeyboard();
                clearFocusOfTextEdits();
                clearErrorOfTextEdits();
            }
        });
        /**
         * 当焦点到nameTextInputEditText, 表明用户开始编辑了，之前的错误提示就不用显示了
         */
        nameTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The focus flag is ignored, so all five error messages are cleared both when the
                // name field gains focus and when it loses it.
                clearErrorOfTextEdits();
            }
        });
        /**
         * edit types button跳转到编剧类型选择页面
         */
        editTypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToSelectWriterTypes();
            }
        });
        /**
         * 当焦点到summaryTextInputEditText, 表明用户开始编辑了，之前的错误提示就不用显示了
         */
        summaryTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // As with the name field, every error is cleared on any focus change here, not
                // only the summary's error.
                clearErrorOfTextEdits();
            }
        });
        /**
         * okay button click执行修改编剧的操作
         */
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkayBtnClicked();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_writer);

        // initView fills the form from myWriter. A types string already stored in the saved state
        // handle is delivered by the observer once the view starts, so an earlier pick from the
        // types screen replaces the writer's own types.
        initView();
        startObserver();
        return view;
    }

    private void initView() {
        nameTextInputEditText.setText(myWriter.getName());

        // Types stay in the coded form returned by getTypes() and are converted by TypeListManager
        // only for display.
        selectedWriterTypesStr = myWriter.getTypes();
        typesTextInputEditText.setText(TypeListManager.convertWriterTypesFromNumsToString(selectedWriterTypesStr));

        affiliationTextInputEditText.setText(myWriter.getAffiliation());
        positionTextInputEditText.setText(myWriter.getPosition());
        summaryTextInputEditText.setText(myWriter.getSummary());
    }

    /**
     * 关闭键盘
     */
    private void dismissKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void clearErrorOfTextEdits() {
        nameTextInputLayout.setError(null);
        typesTextInputLayout.setError(null);
        affiliationTextInputLayout.setError(null);
        positionTextInputLayout.setError(null);
        summaryTextInputLayout.setError(null);
    }

    private void clearFocusOfTextEdits() {
        nameTextInputLayout.clearFocus();
        typesTextInputLayout.clearFocus();
        affiliationTextInputLayout.clearFocus();
        positionTextInputLayout.clearFocus();
        summaryTextInputLayout.clearFocus();
    }

    /**
     * 确保以下原则：
     * 1、姓名不能为空，长度应该小于等于smallMaxLength
     * 2、编剧类型不能为空
     * 3、所属公司长度应该小于等于smallMaxLength
     * 4、职位长度应该小于等于smallMaxLength
     * 5、简介不能为空，长度应该小于等于middleMaxLength
     */
    private boolean validateForm(String name, String affiliation,
                                 String position, String summary) {
        // Every check runs without returning early, so all bad fields get their error at once. For
        // example, an empty name plus a summary longer than middle_max_length marks both layouts
        // and returns false. Types are checked through selectedWriterTypesStr rather than a
        // parameter, and affiliation and position may be empty.
        boolean check = true;

        if (name.isEmpty()
                || name.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            nameTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            check = false;
        }

        if (selectedWriterTypesStr.isEmpty()) {
            typesTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            check = false;
        }

        if (affiliation.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            affiliationTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            check = false;
        }

        if (position.length() > getContext().getResources().getInteger(R.integer.small_max_length)) {
            positionTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            check = false;
        }

        if (summary.isEmpty()
                || summary.length() > getContext().getResources().getInteger(R.integer.middle_max_length)) {
            summaryTextInputLayout.setError(getContext().getResources().getString(R.string.invalid_input));
            check = false;
        }

        return check;
    }

    /**
     * 注意四个fragment共享myWriter这个数据，只要以保存到服务器中的数据为准，即myWriter
     */
    private void onOkayBtnClicked() {
        // Focus is cleared before validation. Clearing it fires the focus listeners, which wipe
        // all errors, so doing it afterwards would erase the messages validateForm is about to
        // set.
        dismissKeyboard();
        clearFocusOfTextEdits();

        String name = nameTextInputEditText.getText().toString();
        String types = selectedWriterTypesStr;
        String affiliation = affiliationTextInputEditText.getText().toString();
        String position = positionTextInputEditText.getText().toString();
        String summary = summaryTextInputEditText.getText().toString();

        if (!validateForm(name, affiliation, position, summary)) {
            // On failure nothing is sent, and the errors set by validateForm stay visible.
            return;
        }
        // Only the five edited fields come from the form. The id and media URLs are copied from
        // myWriter, so this screen never changes them.
        editWriterBasicInfoViewModel.editMyWriter(myWriter.getWid(),
                name,
                types,
                affiliation,
                position,
                summary,
                myWriter.getAvatarUrl(),
                myWriter.getVideoUrl(),
                myWriter.getVideoThumbnailUrl());
    }

    /**
     * 监听从服务器返回的已修改好的编剧
     * 监听选好的编剧类型result
     */
    private void startObserver() {
        // Observing with the view lifecycle owner removes this observer when the view is
        // destroyed. Any value the view model publishes triggers the pop; the returned Writer
        // itself is not read here.
        editWriterBasicInfoViewModel.getEditWriterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
            @Override
            public void onChanged(Writer writer) {
                popBackToEditWriterPreview();
            }
        });
        // This is the back-stack entry of this destination, so a value stored in its saved state
        // handle under EDIT_TYPES_STRING reaches the observer below.
        NavBackStackEntry navBackStackEntry = NavHostFragment.findNavController(this).getCurrentBackStackEntry();
        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();
        savedStateHandle.<String>getLiveData("EDIT_TYPES_STRING").observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String types) {
                // The picked string replaces the coded types used for validation and saving, and
                // the box is refreshed with its converted text.
                selectedWriterTypesStr = types;
                String typesText = TypeListManager.convertWriterTypesFromNumsToString(selectedWriterTypesStr);
                typesTextInputEditText.setText(typesText);
            }
        });
    }

    private void navigateToSelectWriterTypes() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The current coded types go to the picker under "types", so it opens with the present
        // selection. Its result comes back through the EDIT_TYPES_STRING observer.
        bundle.putSerializable("types", selectedWriterTypesStr);
        navController.navigate(R.id.action_global_select_writer_types, bundle);
    }

    private void popBackToEditWriterPreview() {
        NavController navController = Navigation.findNavController(getView());
        // Passing false keeps the preview destination and removes everything above it, including
        // this screen.
        navController.popBackStack(R.id.edit_writer_preview, false);
    }

    private void popBackToPrevious() {
        NavController navController = Navigation.findNavController(getView());
        navController.popBackStack(R.id.edit_writer_basic_info, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever this screen pauses, for example when it navigates to the
        // types picker or back to the preview.
        dismissKeyboard();
    }
}
