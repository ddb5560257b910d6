package com.solvimex.cwdb.ui.writerop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the writer pick a profile video and upload it, then returns to the preview on success.
 */
public class EditWriterProfileVideoFragment extends Fragment {

    private static final int PICK_VIDEO_REQUEST_CODE = 301;

    private EditWriterProfileVideoViewModel editWriterProfileVideoViewModel;
    private Writer myWriter;

    private Button pickVideoButton;
    private TextView videoNameTextView;
    private Button uploadButton;

    // A file:// Uri of the copy in the cache dir, because the view model reads uri.getPath() as a
    // local file.
    private Uri videoUri;
    private String videoName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editWriterProfileVideoViewModel = new ViewModelProvider(this).get(EditWriterProfileVideoViewModel.class);
        editWriterProfileVideoViewModel.setContext(getContext());

        // The same object goes to the view model, which writes the new video URLs into it.
        myWriter = (Writer) getArguments().getSerializable("myWriter");
        editWriterProfileVideoViewModel.setMyWriter(myWriter);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_writer_profile_video, container, false);

        //pick video button
        pickVideoButton = view.findViewById(R.id.pick_video_button);
        pickVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("video/*");
                startActivityForResult(pickIntent, PICK_VIDEO_REQUEST_CODE);
            }
        });
        videoNameTextView = view.findViewById(R.id.video_name_label);
        if (videoName != null) {
            videoNameTextView.setText(videoName);
        }

        //upload button
        uploadButton = view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUploadBtnClicked();
            }
        });

        //setup titleBarTitle
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar supportActionBar = mainActivity.getSupportActionBar();
        supportActionBar.setTitle(R.string.edit_writer);

        startObserver();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PICK_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && intent != null && intent.getData() != null) {
            // On cancel the earlier choice is kept.
            Uri pickedUri = intent.getData();
            String name = queryDisplayName(pickedUri);
            try {
                videoUri = copyToCacheDir(pickedUri, name);
                videoName = name;
                videoNameTextView.setText(videoName);
            } catch (IOException e) {
                Log.e("copy picked video", e.toString());
                Toast.makeText(getContext(), R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The name shown to the user: the provider's display name, or else the last path segment.
     */
    private String queryDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // Some providers (and file:// Uris) cannot be queried. The path segment is used then.
            Log.e("query video name", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "video.mp4";
        }
        return name;
    }

    /**
     * Copies the picked content into the cache dir and returns a file:// Uri of the copy. The copy
     * keeps the picked name (cleaned for the file system), which is also the upload's file name.
     */
    private Uri copyToCacheDir(Uri sourceUri, String name) throws IOException {
        String fileName = "video_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getContext().getCacheDir(), fileName);
        InputStream in = getContext().getContentResolver().openInputStream(sourceUri);
        if (in == null) {
            throw new IOException("cannot open " + sourceUri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return Uri.fromFile(file);
    }

    //region network requests
    private void onUploadBtnClicked() {
        // videoUri is only set by a successful pick and copy.
        if (videoUri == null) {
            Toast.makeText(getContext(), R.string.video_tap_hint, Toast.LENGTH_SHORT).show();
        } else {
            editWriterProfileVideoViewModel.uploadVideo(videoUri);
        }
    }

    private void startObserver() {
        // Any published writer counts as success. Its value is not used.
        editWriterProfileVideoViewModel.getEditWriterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
            @Override
            public void onChanged(Writer writer) {
                popBackToEditWriterPreview();
            }
        });
    }
    //endregion

    private void popBackToEditWriterPreview() {
        NavController navController = Navigation.findNavController(getView());
        // inclusive false keeps the preview on the stack, so its view is rebuilt and it fetches
        // the writer again.
        navController.popBackStack(R.id.edit_writer_preview, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().show();
        // Done in onStart so the bottom bar stays hidden whenever this screen returns.
        mainActivity.getBottomNavigationView().setVisibility(View.GONE);
    }
}
