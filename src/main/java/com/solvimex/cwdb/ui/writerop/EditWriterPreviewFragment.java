/*
 * Shows a preview of the writer that EditWriterPreviewViewModel fetches: name, types, affiliation,
 * position, summary, avatar and an optional looping video. It also offers a share action and an
 * edit menu item. onCreate creates the view model and hands it the context. onCreateView binds the
 * views, registers the LiveData observer and then starts the fetch. The observer stores each
 * delivered writer in myWriter, and the share, play and edit handlers all need that field, so each
 * of them returns early while it is still null. The edit action hands the loaded writer to the
 * next destination as a serialized argument.
 */
package com.solvimex.cwdb.ui.writerop;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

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
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

public class EditWriterPreviewFragment extends Fragment {

    private EditWriterPreviewViewModel editWriterPreviewViewModel;
    /**
     * Holds the last writer delivered by the observer. It stays null until the first successful
     * fetch result arrives.
     */
    private Writer myWriter;

    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView extraTextView;
    private TextView extra2TextView;
    private TextView summaryTextView;
    private ImageView coverImageView;
    private ImageButton shareImageButton;
    private FrameLayout videoFrameLayout;
    private ImageView thumbnailImageView;
    private ImageView playVideoImageView;
    private VideoView writerVideoView;

    private MediaController mediaController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the edit item would not appear.
        setHasOptionsMenu(true);
        // The view model is scoped to this fragment. setContext must run before fetchMyWriter,
        // because setContext is what builds the API service and the progress dialog.
        editWriterPreviewViewModel = new ViewModelProvider(this).get(EditWriterPreviewViewModel.class);
        editWriterPreviewViewModel.setContext(getContext());
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_writer_preview, container, false);

        titleTextView = view.findViewById(R.id.title_label);
        subtitleTextView = view.findViewById(R.id.subtitle_label);
        extraTextView = view.findViewById(R.id.extra_label);
        extra2TextView = view.findViewById(R.id.extra2_label);
        summaryTextView = view.findViewById(R.id.summary_label);
        coverImageView = view.findViewById(R.id.cover_image_view);

        //share button
        shareImageButton = view.findViewById(R.id.share_image_button);
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to share until the writer has loaded.
                if (myWriter == null) {
                    return;
                }
                //use Android built in share function
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the prefix string, the writer's name and the suffix string
                // joined with no separator, so any spacing has to come from the string resources.
                String prefix = getContext().getResources().getString(R.string.share_writer_prefix);
                String suffix = getContext().getResources().getString(R.string.share_writer_suffix);
                sendIntent.putExtra(Intent.EXTRA_TEXT, prefix + myWriter.getName() + suffix);
                sendIntent.setType("text/plain");
                // A null title makes the system chooser use its default heading.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        //prepare video
        videoFrameLayout = view.findViewById(R.id.video_frame_layout);
        thumbnailImageView = view.findViewById(R.id.video_thumbnail_image_view);

        //play video button
        playVideoImageView = view.findViewById(R.id.play_video_image_view);
        playVideoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo();
            }
        });
        writerVideoView = view.findViewById(R.id.video_view);
        writerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping can only be set here, because the MediaPlayer only exists once the
                // VideoView has prepared the source.
                mediaPlayer.setLooping(true);
            }
        });
        //rewind to the start when playback completes
        writerVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                writerVideoView.seekTo(0);
            }
        });

        // The controller is linked both ways: it drives the VideoView, and it is anchored to it so
        // its play bar is placed over the video.
        mediaController = new MediaController(getContext());
        mediaController.setMediaPlayer(writerVideoView);
        mediaController.setAnchorView(writerVideoView);
        writerVideoView.setMediaController(mediaController);


        //titleBarTitle
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar supportActionBar = mainActivity.getSupportActionBar();
        supportActionBar.setTitle(R.string.my_writer_preview);

        //live data
        startObserver();
        //start network request
        editWriterPreviewViewModel.fetchMyWriter();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_edit_writer_preview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the edit item is handled; every other item returns false and is left to other
        // handlers.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.item_edit) {
            navigateToEditWriterMain();
            return true;
        }
        return false;
    }


    private void startObserver() {
        editWriterPreviewViewModel.getMyWriterResultLiveData().observe(getViewLifecycleOwner(), new Observer<Writer>() {
            @Override
            public void onChanged(Writer writer) {
                // The writer is kept so the share, play and edit handlers can read it later.
                myWriter = writer;

                //prepare video
                String videoUrlString = writer.getVideoUrl();
                // A null or empty video URL hides the whole video frame. The thumbnail is loaded
                // only when a video exists, and an empty thumbnail URL leaves the layout's default
                // image.
                if (videoUrlString != null && !videoUrlString.equals("")) {
                    //load thumbnail
                    String urlString = writer.getVideoThumbnailUrl();
                    if (urlString != null && !urlString.equals("")) {
                        Uri uri;
                        // Any URL starting with "http", which includes "https", is used as is.
                        // Anything else is treated as a relative path and appended to a fixed
                        // image host prefix, so "a/b.jpg" becomes that prefix followed by
                        // "a/b.jpg".
                        if (urlString.startsWith("http")) {
                            uri = Uri.parse(urlString);
                        } else {
                            uri = Uri.parse("http://img.example/" + urlString);
                        }
                        // Picasso shows the progress animation while loading and the 16:9 empty
                        // cover if the load fails.
                        Picasso.get()
                                .load(uri)
                                .placeholder(R.drawable.progress_animation)
                                .error(R.drawable.empty_cover_16to9)
                                .into(thumbnailImageView);
                    }
                } else {
                    //hide video option
                    videoFrameLayout.setVisibility(View.GONE);
                }

                titleTextView.setText(writer.getName());
                //subtitle
                String newSubtitle = TypeListManager.convertWriterTypesFromNumsToString(writer.getTypes());
                subtitleTextView.setText(newSubtitle);
                extraTextView.setText(writer.getAffiliation());
                extra2TextView.setText(writer.getPosition());
                summaryTextView.setText(writer.getSummary());

                String urlString = writer.getAvatarUrl();
                if (urlString != null && !urlString.equals("")) {
                    Uri uri;
                    if (urlString.startsWith("http")) {
                        uri = Uri.parse(urlString);
                    } else {
                        uri = Uri.parse("http://img.example/" + urlString);
                    }
                    Picasso.get()
                            .load(uri)
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.empty_cover_1to1)
                            .into(coverImageView);
                } else {
                    // With no avatar URL the default writer icon is set, which also replaces any
                    // image from an earlier delivery.
                    coverImageView.setImageResource(R.drawable.icon_avatar_writer);
                }
            }
        });
    }

    /**
     * Resolves the video URL with the same "http" rule as the images, hides the play button and
     * thumbnail, and starts playback in the VideoView.
     */
    private void playVideo() {
        // The play button shows before the writer has loaded, and then there is nothing to play.
        if (myWriter == null) {
            return;
        }
        String urlString = myWriter.getVideoUrl();
        Uri uri;
        if (urlString.startsWith("http")) {
            uri = Uri.parse(urlString);
        } else {
            uri = Uri.parse("http://img.example/" + urlString);
        }
        writerVideoView.setVideoURI(uri);
        writerVideoView.requestFocus();
        // INVISIBLE rather than GONE keeps the space of these two views in the layout.
        playVideoImageView.setVisibility(View.INVISIBLE);
        thumbnailImageView.setVisibility(View.INVISIBLE);
        writerVideoView.start();
    }

    private void navigateToEditWriterMain() {
        // The edit screens read the writer's fields, so there is nothing to edit until it has
        // loaded.
        if (myWriter == null) {
            return;
        }
        // getView is non-null here because this runs from a menu click while the view exists.
        NavController navController = Navigation.findNavController(getView());
        //send data to edit writer main
        Bundle bundle = new Bundle();
        // The key "myWriter" is the one the edit screens read, as EditWriterProfilePhotoFragment
        // does in onCreate. Passing the writer this way requires Writer to be Serializable.
        bundle.putSerializable("myWriter", myWriter);
        navController.navigate(R.id.action_edit_writer_preview_to_edit_writer_main, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        // This runs on every start, so coming back from another screen shows the action bar and
        // hides the bottom navigation again.
        mainActivity.getSupportActionBar().show();
        mainActivity.getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        //pause only on versions before Android 7.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            writerVideoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // stopPlayback releases the VideoView's media player each time the fragment stops.
        writerVideoView.stopPlayback();
    }

}
