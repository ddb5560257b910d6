/*
 * Shows featured writers as numbered cards whose background cycles through four colors. Each card
 * has the writer's name, type names built by TypeListManager, affiliation, a video thumbnail and
 * an avatar, and Picasso loads both images. The caller supplies the list through setWriterList and
 * registers the click listener, and onBindViewHolder fills each recycled holder. A play icon over
 * the thumbnail appears only after the thumbnail has loaded.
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
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeaturedWritersAdapter extends RecyclerView.Adapter<FeaturedWritersAdapter.ViewHolder> {

  private Context context;
  /**
   * Null until setWriterList is called; getItemCount returns zero then.
   */
  private List<Writer> featuredWriterList;
  private ItemOnClickListener itemOnClickListener;

  public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
    this.itemOnClickListener = itemOnClickListener;
  }

  public FeaturedWritersAdapter(Context context) {
    this.context = context;
  }

  public void setWriterList(List<Writer> featuredWriterList) {
    this.featuredWriterList = featuredWriterList;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.item_feature_writer, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    int colorId;
    // i % 4 + 1 maps positions onto 1 to 4 in a repeating cycle: position 0 gets the first color,
    // position 3 the fourth, and position 5 gets 5 % 4 + 1 = 2. For non-negative positions the
    // default branch is never reached.
    switch (i % 4 + 1) {
      case 1:
        colorId = R.color.app_featured_1;
        break;
      case 2:
        colorId = R.color.app_featured_2;
        break;
      case 3:
        colorId = R.color.app_featured_3;
        break;
      case 4:
        colorId = R.color.app_featured_4;
        break;
      default:
        colorId = R.color.app_featured_1;
    }
    viewHolder.cardView.setBackgroundColor(context.getResources().getColor(colorId));

    Writer writer = featuredWriterList.get(i);
    viewHolder.titleLabel.setText(writer.getName());
    // Turns the writer's numeric type codes into the text shown as the subtitle.
    String strTypes = TypeListManager.convertWriterTypesFromNumsToString(writer.getTypes());
    viewHolder.subtitleLabel.setText(strTypes);
    viewHolder.extraLabel.setText(writer.getAffiliation());
    viewHolder.numLabel.setText(String.valueOf(i + 1));
    // The listener must be registered before any card is tapped, because the lambda calls it
    // directly.
    viewHolder.cardView.setOnClickListener(v -> itemOnClickListener.onClick(writer));
    // Reset on every bind because holders are reused; without it a writer with no thumbnail could
    // keep the icon left by a previous writer.
    viewHolder.playVideoImageView.setVisibility(View.INVISIBLE);
    String videoCoverUrl = writer.getVideoThumbnailUrl();
    if (videoCoverUrl == null || videoCoverUrl.equals("")) {
      // Cancels any load still pending from this holder's earlier writer, so it cannot overwrite
      // the empty thumbnail.
      Picasso.get().cancelRequest(viewHolder.coverImageView);
      viewHolder.coverImageView.setImageResource(R.drawable.empty_cover_16to9);
    } else {
      // Values starting with "http" are used as full URLs; any other value is appended to the
      // fixed media host base as a path.
      Uri coverUri = videoCoverUrl.startsWith("http") ? Uri.parse(videoCoverUrl)
              : Uri.parse("http://media-host.example/" + videoCoverUrl);
      Picasso.get()
              .load(coverUri)
              .placeholder(R.drawable.progress_animation)
              .error(R.drawable.empty_cover_16to9)
              .into(viewHolder.coverImageView, new Callback() {
                @Override
                public void onSuccess() {
                  viewHolder.playVideoImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                  viewHolder.playVideoImageView.setVisibility(View.INVISIBLE);
                }
              });
    }
    // The avatar loads on its own, independent of the thumbnail, and uses square (1:1) placeholder
    // images instead of the 16:9 ones.
    String avatarUrl = writer.getAvatarUrl();
    if (avatarUrl == null || avatarUrl.equals("")) {
      Picasso.get().cancelRequest(viewHolder.avatarImageView);
      viewHolder.avatarImageView.setImageResource(R.drawable.empty_cover_1to1);
    } else {
      Uri avatarUri = avatarUrl.startsWith("http") ? Uri.parse(avatarUrl)
              : Uri.parse("http://media-host.example/" + avatarUrl);
      Picasso.get()
              .load(avatarUri)
              .placeholder(R.drawable.progress_animation)
              .error(R.drawable.empty_cover_1to1)
              .into(viewHolder.avatarImageView);
    }
  }

  @Override
  public int getItemCount() {
    return featuredWriterList == null ? 0 : featuredWriterList.size();
  }

  public interface ItemOnClickListener {
    void onClick(Writer writer);
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    MaterialCardView cardView;
    ImageView coverImageView;
    ImageView avatarImageView;
    TextView titleLabel;
    TextView subtitleLabel;
    TextView extraLabel;
    TextView numLabel;
    /**
     * Play icon drawn over the thumbnail; only the load callback makes it visible.
     */
    ImageView playVideoImageView;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      coverImageView = itemView.findViewById(R.id.cover_image_view);
      playVideoImageView = itemView.findViewById(R.id.play_video_image_view);
      avatarImageView = itemView.findViewById(R.id.avatar_image_view);
      titleLabel = itemView.findViewById(R.id.title_label);
      subtitleLabel = itemView.findViewById(R.id.subtitle_label);
      extraLabel = itemView.findViewById(R.id.extra_label);
      numLabel = itemView.findViewById(R.id.num_label);
    }
  }
}
