/*
 * Hub screen for editing a writer. It reads the Writer passed under "myWriter" and offers three
 * image buttons. Each button navigates along its own graph action and puts that same writer into a
 * new bundle under the same key. The argument has to be present by onCreate, since every
 * navigation helper reads myWriter. onStart shows the action bar and hides the bottom navigation.
 */
package com.solvimex.cwdb.ui.writerop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;

/**
 * 修改编剧信息主fragment，用于跳转到：
 * （1）EditWriterBasicInfoFragment
 *  (2）EditWriterProfilePhotoFragment
 *  (3) EditWriterProfileVideoFragment
 */
public class EditWriterMainFragment extends Fragment {

    /**
     * Set once in onCreate. This screen never changes it and only forwards it to the sub-screens.
     */
    private Writer myWriter;

    private ImageButton basicInfoImageButton;
    private ImageButton profilePhotoImageButton;
    private ImageButton profileVideoImageButton;

    public EditWriterMainFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here. A missing "myWriter" key leaves the field null, and the
        // sub-screens would then receive null.
        myWriter = (Writer) getArguments().getSerializable("myWriter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_writer_main, container, false);

        basicInfoImageButton = view.findViewById(R.id.edit_writer_main_profile_basic_image_button);
        basicInfoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToEditWriterBasicInfo();
            }
        });
        profilePhotoImageButton = view.findViewById(R.id.edit_writer_main_profile_photo_image_button);
        profilePhotoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToEditWriterProfilePhoto();
            }
        });
        profileVideoImageButton = view.findViewById(R.id.edit_writer_main_profile_video_image_button);
        profileVideoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToEditWriterProfileVideo();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_writer);

        return view;
    }

    private void navigateToEditWriterBasicInfo() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The key must stay "myWriter" because the basic-info screen reads exactly that key from
        // its arguments in onCreate.
        bundle.putSerializable("myWriter", myWriter);
        navController.navigate(R.id.action_edit_writer_main_to_edit_writer_basic_info, bundle);
    }

    private void navigateToEditWriterProfilePhoto() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myWriter", myWriter);
        // The photo and video screens receive the writer under the same "myWriter" key as the
        // basic-info screen.
        navController.navigate(R.id.action_edit_writer_main_to_edit_writer_profile_photo, bundle);
    }

    private void navigateToEditWriterProfileVideo() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myWriter", myWriter);
        navController.navigate(R.id.action_edit_writer_main_to_edit_writer_profile_video, bundle);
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
    }
}
