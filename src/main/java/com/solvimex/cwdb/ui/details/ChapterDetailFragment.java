/*
 * Shows one chapter's text with reader controls for color scheme, text size and screen brightness.
 * onCreate reads the chapter from the "chapter" argument and has ChapterDetailViewModel load its
 * content, and the observer set up in onCreateView puts that content into the text view. Color
 * scheme and text size start from ReadingPrefsManager and are written back in onPause from
 * curColorType and curTextSize. Brightness is set on the window only and is not saved. The menu
 * item toggles the adjustment panel, and tapping the text hides the panel when it is open.
 */
package com.solvimex.cwdb.ui.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.chapter.Chapter;
import com.solvimex.cwdb.global.ReadingPrefsManager;
import com.solvimex.cwdb.util.Constant;

public class ChapterDetailFragment extends Fragment {

    /**
     * Read from the fragment arguments as a Serializable under the key "chapter". Its title
     * becomes the action bar title.
     */
    private Chapter chapter;

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment. onCreate gives it
     * the context and chapter and starts the fetch each time it runs.
     */
    private ChapterDetailViewModel chapterDetailViewModel;

    private TextView contentTextView;

    private ConstraintLayout fontAdjustConstraintLayout;

    private SeekBar fontSizeSeekBar;

    private SeekBar brightnessSeekBar;

    private ImageButton whiteFontButton;

    private ImageButton eggshellFontButton;

    private ImageButton nightowlFontButton;

    /**
     * Last size passed to setTextSize, which treats the number as sp. It is saved in onPause.
     */
    private int curTextSize;

    /**
     * 1, 2 or 3 as chosen by the three buttons, or whatever the stored preference held. It is
     * saved in onPause.
     */
    private int curColorType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the font menu item never
        // appears.
        setHasOptionsMenu(true);
        chapter = (Chapter) getArguments().getSerializable("chapter");
        chapterDetailViewModel = new ViewModelProvider(this).get(ChapterDetailViewModel.class);
        chapterDetailViewModel.setContext(getContext());
        chapterDetailViewModel.setChapter(chapter);
        chapterDetailViewModel.fetchInitialData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_detail_chapter_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int itemId = item.getItemId();
        if (itemId == R.id.item_change_font) {
            toggleFontAdjustView();
            return true;
        } else {
            // Returning false for other items leaves them to other handlers.
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_chapter, container, false);

        contentTextView = root.findViewById(R.id.content_text_view);
        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap closes the panel only when it is showing; otherwise it does nothing.
                if (fontAdjustConstraintLayout.getVisibility() == View.VISIBLE) {
                    hideFontAdjustView();
                }
            }
        });

        fontAdjustConstraintLayout = root.findViewById(R.id.font_adjust_constraint_layout);
        fontAdjustConstraintLayout.setVisibility(View.INVISIBLE);

        whiteFontButton = root.findViewById(R.id.white_font_image_button);
        eggshellFontButton = root.findViewById(R.id.eggshell_font_image_button);
        nightowlFontButton = root.findViewById(R.id.nightowl_font_image_button);

        whiteFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColorType(1);
            }
        });

        eggshellFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColorType(2);
            }
        });

        nightowlFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeColorType(3);
            }
        });

        fontSizeSeekBar = root.findViewById(R.id.font_size_seek_bar);
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Turns progress into a size offset in steps of ten. Progress 50 gives 0 (the
                // default size), 70 gives +2 and 0 gives -5. Integer division means 50 through 59
                // all give 0.
                int increment = i / 10 - 5;
                int textSize = Constant.defaultTextSize + increment;
                changeTextSize(textSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        brightnessSeekBar = root.findViewById(R.id.brightness_seek_bar);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                WindowManager.LayoutParams window = getActivity().getWindow().getAttributes();
                // Turns progress into the window's 0-1 brightness: 255 gives 1.0 and 128 about
                // 0.5. Writing the params back with setAttributes is what makes the window apply
                // the value.
                window.screenBrightness = i / 255f;
                getActivity().getWindow().setAttributes(window);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(chapter.getTitle());
        // These run after every view has been found. initReadingTextSize moves fontSizeSeekBar,
        // and the chapter observer is registered last.
        initReadingColorType();
        initReadingTextSize();
        initChapterDetail();

        return root;
    }

    private void initReadingColorType() {
        ReadingPrefsManager readingPrefsManager = ReadingPrefsManager.getInstance(getContext());
        int colorType = readingPrefsManager.getReadingColorType();
        changeColorType(colorType);
    }

    private void initReadingTextSize() {
        ReadingPrefsManager readingPrefsManager = ReadingPrefsManager.getInstance(getContext());
        int textSize = readingPrefsManager.getReadingTextSize();
        changeTextSize(textSize);
        // Reverses the seek bar mapping, so a stored size of default+2 gives progress 70. When
        // setProgress changes the progress it fires onProgressChanged, which applies the same size
        // again.
        fontSizeSeekBar.setProgress((textSize - Constant.defaultTextSize) * 10 + 50);
    }

    private void toggleFontAdjustView() {
        if (fontAdjustConstraintLayout.getVisibility() == View.VISIBLE) {
            hideFontAdjustView();
        } else {
            showFontAdjustView();
        }
    }

    private void hideFontAdjustView() {
        fontAdjustConstraintLayout.setVisibility(View.INVISIBLE);
    }

    private void showFontAdjustView() {
        fontAdjustConstraintLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A value outside 1 to 3 matches no case, so the colors stay as they were, but curColorType
     * still takes that value and is saved on pause.
     */
    private void changeColorType(int colorType) {
        switch (colorType) {
            case 1:
                contentTextView.setBackgroundColor(getContext().getResources().getColor(R.color.font_background_1));
                contentTextView.setTextColor(getContext().getResources().getColor(R.color.font_text_1));
                break;
            case 2:
                contentTextView.setBackgroundColor(getContext().getResources().getColor(R.color.font_background_2));
                contentTextView.setTextColor(getContext().getResources().getColor(R.color.font_text_2));
                break;
            case 3:
                contentTextView.setBackgroundColor(getContext().getResources().getColor(R.color.font_background_3));
                contentTextView.setTextColor(getContext().getResources().getColor(R.color.font_text_3));
                break;
        }
        curColorType = colorType;
    }

    private void changeTextSize(int textSize) {
        contentTextView.setTextSize(textSize);
        curTextSize = textSize;
    }

    private void initChapterDetail() {
        chapterDetailViewModel.getChapterLiveData().observe(getViewLifecycleOwner(), new Observer<Chapter>() {
            @Override
            public void onChanged(Chapter chapterInfo) {
                // Replaces the whole text with the chapter content each time the LiveData changes.
                contentTextView.setText(chapterInfo.getContent());
            }
        });
    }

    @Override
    public void onStart() {
        // On every start the action bar is shown and the bottom navigation is hidden.
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Saving on each pause means the next chapter opened starts with the same colors and size.
        super.onPause();
        ReadingPrefsManager readingPrefsManager = ReadingPrefsManager.getInstance(getContext());
        readingPrefsManager.setReadingColorType(curColorType);
        readingPrefsManager.setReadingTextSize(curTextSize);
    }
}
