/*
 * Shows one writer passed in the arguments under the key "writer". onCreate hands the writer to a
 * WriterDetailViewModel and starts its initial fetch. onCreateView binds the views, fills in the
 * basic info and subscribes, through the view lifecycle, to the view model's LiveData for owned
 * books, similar writers and favorite state. Favorite toggling depends on a stored token: without
 * one, a join dialog leads to the account prompt; with one, the button stays disabled until the
 * view model reports a result. The horizontal lists ask for further pages when scrolled to their
 * end, and the optional video replaces its thumbnail when played and loops until the fragment
 * stops.
 */
package com.solvimex.cwdb.ui.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.BooksAdapter;
import com.solvimex.cwdb.adapter.WritersAdapter;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WriterDetailFragment extends Fragment {

    /**
     * Read once in onCreate from the arguments. It is passed to the view model and read by every
     * init method and by the share and video handlers.
     */
    private Writer writer;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView extraTextView;
    private TextView extra2TextView;
    private TextView summaryTextView;
    private ImageView coverImageView;
    private ImageButton shareImageButton;
    private ImageButton favoriteImageButton;

    private FrameLayout videoFrameLayout;
    private VideoView writerVideoView;
    /**
     * The thumbnail and the play icon are both hidden by playVideo and are not shown again by this
     * class.
     */
    private ImageView thumbnailImageView;
    private ImageView playVideoImageView;

    private RecyclerView ownedBooksRecyclerView;
    private RecyclerView similarWritersRecyclerView;

    private BooksAdapter ownedBooksAdapter;
    private WritersAdapter similarWritersAdapter;

    private WriterDetailViewModel writerDetailViewModel;
    /**
     * Holds the last favorite state set by one of the three observers. toggleFavorite uses it to
     * choose between undo and do, so it has to be set before a signed-in tap reaches that check.
     */
    private Boolean flagIsFavorite;
    private Button backToHomeBtn;
    /**
     * Created anew with each view and anchored to the video view, so its playback controls appear
     * over the video.
     */
    private MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a writer. The view model is scoped to this fragment, so
        // ViewModelProvider returns the same instance across configuration changes. It receives
        // the context and the writer, then starts its initial fetch.
        writer = (Writer) this.getArguments().getSerializable("writer");

        writerDetailViewModel = new ViewModelProvider(this).get(WriterDetailViewModel.class);
        writerDetailViewModel.setContext(getContext());
        writerDetailViewModel.setWriter(writer);
        writerDetailViewModel.fetchInitialData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detail_writer, container, false);

        titleTextView = rootView.findViewById(R.id.title_label);
        subtitleTextView = rootView.findViewById(R.id.subtitle_label);
        extraTextView = rootView.findViewById(R.id.extra_label);
        extra2TextView = rootView.findViewById(R.id.extra2_label);
        summaryTextView = rootView.findViewById(R.id.summary_label);

        coverImageView = rootView.findViewById(R.id.cover_image_view);
        shareImageButton = rootView.findViewById(R.id.share_image_button);
        favoriteImageButton = rootView.findViewById(R.id.favorite_image_button);
        // Builds a plain-text message from the prefix string, the writer's name and the suffix
        // string, and offers it through a system chooser with no title.
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                String sharePrefix = getContext().getResources().getString(R.string.share_writer_prefix);
                String shareSubfix = getContext().getResources().getString(R.string.share_writer_suffix);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharePrefix + writer.getName() + shareSubfix);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });
        favoriteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        videoFrameLayout = rootView.findViewById(R.id.video_frame_layout);
        thumbnailImageView = rootView.findViewById(R.id.video_thumbnail_image_view);
        playVideoImageView = rootView.findViewById(R.id.play_video_image_view);
        playVideoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo();
            }
        });
        // Keep looping the video until the user leaves the page
        writerVideoView = rootView.findViewById(R.id.video_view);
        // Looping is turned on each time a video is prepared, so playback restarts by itself. The
        // completion handler also rewinds to the start.
        writerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        writerVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                writerVideoView.seekTo(0);
            }
        });

        // Media controls for the video playback
        mediaController = new MediaController(getContext());
        mediaController.setMediaPlayer(writerVideoView);
        mediaController.setAnchorView(writerVideoView);
        writerVideoView.setMediaController(mediaController);

        ownedBooksRecyclerView = rootView.findViewById(R.id.owned_books_recycler_view);

        similarWritersRecyclerView = rootView.findViewById(R.id.similar_writers_recycler_view);

        backToHomeBtn = rootView.findViewById(R.id.back_to_home_image_button);
        backToHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToHome();
            }
        });


        ((MainActivity) getActivity()).getSupportActionBar().setTitle(writer.getName());

        // These calls read the view fields bound above, so they must stay after the findViewById
        // calls. Each one registers its observers on the view lifecycle.
        initWriterBasicInfo();
        initOwnedBooks();
        initSimilarWriters();

        fetchIsFavorite();

        return rootView;
    }

    // Get writer's basic info to the page
    private void initWriterBasicInfo() {

        // Get video url and video thumbnail
        String videoUrl = writer.getVideoUrl();
        // Without a video URL the whole video frame is hidden. With a video URL but no thumbnail
        // URL, the frame stays visible and the thumbnail keeps its layout default.
        if (videoUrl == null || videoUrl.equals("")) {
            videoFrameLayout.setVisibility(View.GONE);
        }
        else {
            String thumbnailUrl = writer.getVideoThumbnailUrl();

            if (thumbnailUrl != null && !thumbnailUrl.equals("")) {


                // Same rule as for the avatar: values starting with "http" are kept, and any other
                // value is appended to the fixed media host prefix.
                Uri thumbnailUri = thumbnailUrl.startsWith("http") ?
                        Uri.parse(thumbnailUrl): Uri.parse("http://media.example/" + thumbnailUrl);

                Picasso.get().load(thumbnailUri).placeholder(R.drawable.progress_animation).
                        error(R.drawable.empty_cover_16to9).into(thumbnailImageView);
            }
        }

        titleTextView.setText(writer.getName());

        // TypeListManager formats the writer's type list into the subtitle text.
        String typesText = TypeListManager.convertWriterTypesFromNumsToString(writer.getTypes());
        subtitleTextView.setText(typesText);
        extraTextView.setText(writer.getAffiliation());
        extra2TextView.setText(writer.getPosition());
        summaryTextView.setText(writer.getSummary());

        String avatarUrl = writer.getAvatarUrl();

        // A missing avatar shows the writer placeholder icon, while a failed load shows the square
        // empty cover instead.
        if (avatarUrl == null || avatarUrl.equals("")) {
            coverImageView.setImageResource(R.drawable.icon_avatar_writer);
        }
        else {
            Uri avatarUri = avatarUrl.startsWith("http") ?
                    Uri.parse(avatarUrl): Uri.parse("http://media.example/" + avatarUrl);

            Picasso.get().load(avatarUri).placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_1to1).into(coverImageView);
        }
    }

    // Fetch whether the writer has been saved as favorite
    private void fetchIsFavorite() {

        // Signed out, the button shows the not-favorite icon at once and no request is made.
        // Signed in, the button is hidden until the view model's answer arrives, which keeps it
        // from being tapped before flagIsFavorite is set.
        if (TokenManager.getInstance(getContext()).getToken() == null) {

            favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
            favoriteImageButton.setVisibility(View.VISIBLE);
        }
        else {
            favoriteImageButton.setVisibility(View.INVISIBLE);
            writerDetailViewModel.fetchIsFavorite();
        }

        // Registered in both cases. Each value it receives makes the button visible and sets both
        // the icon and flagIsFavorite.
        writerDetailViewModel.getIsFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFavorite) {

                favoriteImageButton.setVisibility(View.VISIBLE);
                if (isFavorite) {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_yes);
                    flagIsFavorite = true;
                }
                else {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
                    flagIsFavorite = false;
                }
            }
        });
    }

    private void toggleFavorite() {

        // A signed-out user gets the join dialog instead of a request. Signed in, the button is
        // disabled here and re-enabled by the do or undo observer once a non-null result arrives,
        // so a second tap cannot start an overlapping request.
        if (TokenManager.getInstance(getContext()).getToken() == null) {
           openJoinAlertDialog();
        }
        else {
            favoriteImageButton.setEnabled(false);

            if (flagIsFavorite) {
                undoFavorite();
            }
            else {
                doFavorite();
            }
        }
    }

    private void openJoinAlertDialog() {

        // Tapping outside the dialog or Cancel closes it; OK navigates to the account prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.welcome_join_cctss);
        builder.setMessage(R.string.join_content);
        builder.setCancelable(true);

        builder.setPositiveButton(
                R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        navigateToAccountPrompt();
                    }
                });

        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Save writer as favorite
    private void doFavorite() {

        writerDetailViewModel.doFavorite();

        // On failure the icon and flag keep their old state and a toast is shown. The button is
        // re-enabled either way. Only the latest tap's observer is kept.
        writerDetailViewModel.getDoFavoriteLiveData().removeObservers(getViewLifecycleOwner());
        writerDetailViewModel.getDoFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFavorite) {
                // Null until this tap's result arrives
                if (isFavorite == null) return;

                favoriteImageButton.setEnabled(true);
                // For example, with the writer not yet a favorite, a true result gives the filled
                // icon and sets flagIsFavorite to true. A false result leaves the empty icon and
                // shows the error toast.
                if (isFavorite) {
                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_yes);
                    flagIsFavorite = true;
                }
                else {
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.unexpected_error_occurs),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Undo saving writer as favorite
    private void undoFavorite() {

        writerDetailViewModel.undoFavorite();

        // Only the latest tap's observer is kept.
        writerDetailViewModel.getUndoFavoriteLiveData().removeObservers(getViewLifecycleOwner());
        writerDetailViewModel.getUndoFavoriteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isFavorite) {
                // Null until this tap's result arrives
                if (isFavorite == null) return;

                favoriteImageButton.setEnabled(true);
                // Here success is reported as false, meaning the favorite was removed. True means
                // it is still saved and is handled as an error.
                if (!isFavorite) {

                    favoriteImageButton.setImageResource(R.drawable.icon_favorite_no);
                    flagIsFavorite = false;
                }
                else {

                    Toast.makeText(getContext(),
                            getContext().getResources().getString(R.string.unexpected_error_occurs),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Get data and refresh the data displayed in owned books recycler view
    private void initOwnedBooks() {

        // PREVENT_WHEN_EMPTY holds back restoring the list's saved scroll position until the
        // adapter has items, so a position saved before recreation is applied once books arrive.
        ownedBooksAdapter = new BooksAdapter(getContext());
        ownedBooksAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        ownedBooksRecyclerView.setAdapter(ownedBooksAdapter);
        // Display books horizontally
        LinearLayoutManager ownedBooksLayoutManager = new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false);
        ownedBooksRecyclerView.setLayoutManager(ownedBooksLayoutManager);

        // Add listener to the item in the recycler view
        ownedBooksAdapter.setItemOnClickListener(book -> {
            // Opens the book detail screen for the tapped book.
            navigateToBookDetail(book);
        });

        // To listen for a scroll callback with the function added to the recyclerview
        ownedBooksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                recyclerView.canScrollHorizontally(1);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // horizontal direction : >0 right,  <0 left
                // vertical direction : >0 down,      <0 up
                if (dx > 0) { // to right (end)

                    // Last item is completely visible
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

                    // Fires when the last item is fully on screen. With 10 loaded books, the last
                    // position 9 plus 1 equals the count of 10, so the next page is requested. The
                    // dx > 0 check limits this to scrolls toward the end.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 ==
                            layoutManager.getItemCount()) {

                        appendNextPage();
                    }
                }
            }

            public void appendNextPage() {
                // Fetching and merging the next page is left to the view model; the list updates
                // through the owned books observer below.
                writerDetailViewModel.appendNextPageOfOwnedBooks();
            }
        });

        // Refresh loaded books of the writer
        writerDetailViewModel.getOwnedBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<Book>>() {
            @Override
            public void onChanged(List<Book> books) {

                // Each list emitted by the view model is passed to the adapter.
                ownedBooksAdapter.setBookList(books);
            }
        });
    }

    // Get data and refresh the data displayed in similar writers recycler view
    private void initSimilarWriters() {

        // Set up like the owned books list, but paging calls appendNextPageOfSimilarWriters and a
        // tap opens another writer detail screen.
        similarWritersAdapter = new WritersAdapter(getContext());
        similarWritersAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        similarWritersRecyclerView.setAdapter(similarWritersAdapter);
        // Display writers horizontally
        LinearLayoutManager similarWritersLayoutManager = new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false);
        similarWritersRecyclerView.setLayoutManager(similarWritersLayoutManager);

        // Add listener to the item in the recycler view
        similarWritersAdapter.setItemOnClickListener(writer -> {

            // The lambda's writer parameter shadows the field, so the tapped writer, not the one
            // shown here, is navigated to.
            navigateToWriterDetail(writer);
        });

        // To listen for a scroll callback with the function added to the recyclerview
        similarWritersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                recyclerView.canScrollHorizontally(1);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // horizontal direction : >0 right,  <0 left
                // vertical direction : >0 down,      <0 up
                if (dx > 0) { // to right (end)

                    // Last item is completely visible
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

                    // Same end-of-list check as for owned books: the next page is requested once
                    // the last loaded writer is fully visible while scrolling right.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 ==
                            layoutManager.getItemCount()) {

                        appendNextPage();
                    }
                }
            }

            public void appendNextPage() {
                writerDetailViewModel.appendNextPageOfSimilarWriters();
            }
        });

        // Refresh loaded similar writers of the writer
        writerDetailViewModel.getSimilarWritersLiveData().observe(getViewLifecycleOwner(), new Observer<List<Writer>>() {
            @Override
            public void onChanged(List<Writer> writers) {

                similarWritersAdapter.setWriterList(writers);
            }
        });
    }

    // Play the writer's video in place of the thumbnail
    private void playVideo() {

        // The video URL is resolved by the same http-or-prefix rule as the images.
        String videoUrl = writer.getVideoUrl();
        Uri videoUri = videoUrl.startsWith("http") ?
                Uri.parse(videoUrl): Uri.parse("http://media.example/" + videoUrl);

        writerVideoView.setVideoURI(videoUri);
        writerVideoView.requestFocus();
        // The play icon and thumbnail are made invisible before start() begins playback in the
        // video view.
        playVideoImageView.setVisibility(View.INVISIBLE);
        thumbnailImageView.setVisibility(View.INVISIBLE);
        writerVideoView.start();
    }

    private void navigateToWriterDetail(Writer writer) {

        // The bundle key "writer" matches what onCreate reads, so the new detail screen receives
        // the tapped writer.
        NavController navController= Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        bundle.putSerializable("writer", writer);

        navController.navigate(R.id.action_global_writer_detail, bundle);
    }

    private void navigateToBookDetail(Book book) {

        NavController navController= Navigation.findNavController(getView());

        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);

        navController.navigate(R.id.action_global_book_detail, bundle);
    }

    private void navigateToHome() {

        NavController navController= Navigation.findNavController(getView());
        // Pops back to the home destination and keeps it, since inclusive is false. Every screen
        // above home, including this one, is removed. If home is not on the back stack, nothing is
        // popped.
        navController.popBackStack(R.id.navigation_home, false);
    }

    private void navigateToAccountPrompt() {

        NavController navController= Navigation.findNavController(getView());
        navController.navigate(R.id.action_global_account_prompt);
    }

    @Override
    public void onStart() {
        // Runs on each start, so returning here from another screen again shows the action bar and
        // hides the bottom navigation.
        super.onStart();

        // Show the action bar and hide the bottom navigation
        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Below API level N the video is paused here. From N on it keeps playing until onStop,
        // which matters in multi-window mode, where a paused screen can still be visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            writerVideoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Playback is stopped and the player released every time the fragment stops, whatever the
        // API level.
        writerVideoView.stopPlayback();
    }
}
