/*
 * Shows one event passed in the fragment arguments under the key "event". onCreateView inflates
 * the layout and keeps references to its views. onActivityCreated then fills those views from the
 * Event, loads the cover image and stores the event's web link. The link button reads that stored
 * link, so a tap does nothing until an event with a link has been applied. Each time the fragment
 * starts, it shows the activity's action bar and hides the bottom navigation.
 */
package com.solvimex.cwdb.ui.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.event.Event;
import com.squareup.picasso.Picasso;

public class EventDetailFragment extends Fragment {

    private ImageView coverImageView;
    private TextView titleTextView;
    private TextView placeTextView;
    private TextView timeTextView;
    private TextView detailsTextView;
    private Button externalLinkButton;
    /**
     * Set in onActivityCreated from the event's web link; while it is null the link button has no
     * effect.
     */
    String externalLinkUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detail_event, container, false);

        coverImageView = rootView.findViewById(R.id.cover_image_view);
        titleTextView = rootView.findViewById(R.id.title_label);
        placeTextView = rootView.findViewById(R.id.place_label);
        timeTextView = rootView.findViewById(R.id.time_label);
        detailsTextView = rootView.findViewById(R.id.details_label);

        externalLinkButton = rootView.findViewById(R.id.external_link_button);
        externalLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExternalLink();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Display event details
        if (this.getArguments() != null) {
            // Reached only when arguments exist; otherwise every view keeps its layout default and
            // no link is stored.
            Event event = (Event) this.getArguments().getSerializable("event");

            // Set title in action bar
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(event.getTitle());

            titleTextView.setText(event.getTitle());
            placeTextView.setText(event.getPlace());
            timeTextView.setText(event.getTime());
            detailsTextView.setText(event.getDetails());

            externalLinkUrl = event.getWebLink();

            String avatarUrl = event.getAvatarUrl();
            if (avatarUrl != null && !avatarUrl.equals("")) {
                // A value starting with "http" (which also covers "https") is used as is; anything
                // else is treated as a path on the fixed media host, so "img/a.jpg" becomes that
                // prefix followed by "img/a.jpg".
                Uri coverUri = avatarUrl.startsWith("http") ?
                        Uri.parse(avatarUrl): Uri.parse("http://media.example/" + avatarUrl);

                // Picasso shows the progress drawable while the image loads and the empty 16:9
                // cover if the load fails.
                Picasso.get().load(coverUri).placeholder(R.drawable.progress_animation)
                        .error(R.drawable.empty_cover_16to9).into(coverImageView);
            }
            else {
                // A null or empty avatar URL skips the network load and shows the empty cover at
                // once.
                coverImageView.setImageResource(R.drawable.empty_cover_16to9);
            }
        }
    }

    private void openExternalLink() {

        // A tap before any link is stored, or with an event whose link is null, starts nothing.
        if (externalLinkUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            startActivity(intent.setData(Uri.parse(externalLinkUrl)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the action bar and hide the bottom navigation
        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
