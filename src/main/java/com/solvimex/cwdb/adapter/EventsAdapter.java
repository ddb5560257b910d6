/*
 * Shows events as numbered cards in a RecyclerView, each with title, time, place, summary and a
 * cover image loaded through Picasso. The caller builds the adapter with a Context, hands it a
 * list through setEventList and registers an ItemOnClickListener. RecyclerView then calls
 * onCreateViewHolder to inflate the item layout and onBindViewHolder to fill a recycled holder for
 * each position. Tapping a card passes the bound Event to the listener.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.event.Event;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

  /**
   * Used to inflate the item layout for each new holder.
   */
  private Context context;
  /**
   * Null until setEventList is first called; getItemCount reports zero in that case, so binding
   * never reads it.
   */
  private List<Event> eventList;
  private ItemOnClickListener itemOnClickListener;

  public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
    this.itemOnClickListener = itemOnClickListener;
  }

  public EventsAdapter(Context context) {
    this.context = context;
  }

  public void setEventList(List<Event> eventList) {
    this.eventList = eventList;
    // Refreshes the whole list so every visible row is rebound after the list is swapped.
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.item_event, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    Event event = eventList.get(i);
    viewHolder.titleLabel.setText(event.getTitle());
    viewHolder.subtitleLabel.setText(event.getTime());
    viewHolder.extraLabel.setText(event.getPlace());
    viewHolder.summaryLabel.setText(event.getSummary());
    // Positions are zero-based, so the first row shows "1".
    viewHolder.numLabel.setText(String.valueOf(i + 1));
    // The listener must be registered before any card is tapped, because the lambda calls it
    // directly.
    viewHolder.cardView.setOnClickListener(v -> itemOnClickListener.onClick(event));
    String coverUrl = event.getAvatarUrl();
    if (coverUrl == null || coverUrl.equals("")) {
      // A recycled holder may still have a load pending from its earlier event; cancelling it
      // keeps that load from replacing the empty-cover image.
      Picasso.get().cancelRequest(viewHolder.coverImageView);
      viewHolder.coverImageView.setImageResource(R.drawable.empty_cover_16to9);
    } else {
      // Values starting with "http" are used as full URLs; any other value is treated as a path
      // and appended to the fixed media host base, so "a.jpg" becomes that base followed by
      // "a.jpg".
      Uri coverUri = coverUrl.startsWith("http") ? Uri.parse(coverUrl)
              : Uri.parse("http://media-host.example/" + coverUrl);
      Picasso.get()
              .load(coverUri)
              .placeholder(R.drawable.progress_animation)
              .error(R.drawable.empty_cover_16to9)
              .into(viewHolder.coverImageView);
    }
  }

  @Override
  public int getItemCount() {
    // Zero rows until a list has been set.
    return eventList == null ? 0 : eventList.size();
  }

  public interface ItemOnClickListener {
    void onClick(Event event);
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    MaterialCardView cardView;
    ImageView coverImageView;
    TextView titleLabel;
    TextView subtitleLabel;
    TextView extraLabel;
    TextView summaryLabel;
    TextView numLabel;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      coverImageView = itemView.findViewById(R.id.cover_image_view);
      titleLabel = itemView.findViewById(R.id.title_label);
      subtitleLabel = itemView.findViewById(R.id.subtitle_label);
      extraLabel = itemView.findViewById(R.id.extra_label);
      summaryLabel = itemView.findViewById(R.id.summary_label);
      numLabel = itemView.findViewById(R.id.num_label);
    }
  }
}
